// Stand-in for the game client's LwjglClient: only what the mod uses.
package com.torrodex.client;

import com.torrodex.client.util.GLHelper;

import java.util.logging.Logger;

// The game window. No display is opened (no GL here): it keeps the window size and counts frames.
public class LwjglClient {
	private static final Logger logger = Logger.getLogger(LwjglClient.class.getName());

	private int width;
	private int height;
	private int windows;
	private long frames;

	public LwjglClient(int width, int height) {
		this.width = width;
		this.height = height;
	}

	// Sets the window up, then the render path that the options and the driver allow.
	public void initWindow() {
		windows++;
		logger.info("Game window " + windows + " set up, " + width + "x" + height);
		GLHelper.initialize();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	// Shows the finished frame.
	public void update() {
		frames++;
	}
}
