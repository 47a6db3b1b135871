// Stand-in for the game client's WurmClientBase: only what the mod uses.
package com.torrodex.client;

import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.World;
import com.torrodex.client.resources.ResourceManager;
import com.torrodex.client.resources.textures.ComputedTextureLoader;
import com.torrodex.client.settings.ProfileManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class WurmClientBase {
	private static final Logger logger = Logger.getLogger(WurmClientBase.class.getName());
	private static final int MAX_TICKS_PER_FRAME = 4;
	private static final long TICK_NANOS = 50_000_000L;

	private static final ComputedTextureLoader textureLoader = new ComputedTextureLoader();
	private static final ResourceManager resourceManager = new ResourceManager();
	private static final ProfileManager profileManager = new ProfileManager(new File("profiles", "default"));
	// Set while the startup window must be made again before the game runs.
	private static boolean windowDirty = true;

	protected final LwjglClient client;
	protected final WurmConsole console = new WurmConsole(System.out);
	protected final ServerConnectionListenerClass connectionListener = new ServerConnectionListenerClass();
	protected World world;
	private boolean firstFrame = true;
	private long lastTick = System.nanoTime();
	private int xMouse;
	private int yMouse;

	public WurmClientBase(LwjglClient client) {
		this.client = client;
	}

	// The client's start: window, game start-up, then the console on standard input.
	public static void main(String[] args) throws IOException {
		WurmClientBase base = new WurmClientBase(new LwjglClient(1280, 720));
		base.client.initWindow();
		try {
			base.runGame();
		} catch (GameCrashedException e) {
			logger.severe("The game crashed: " + e.getMessage());
			System.exit(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			base.console.handleInput(line, false);
		}
	}

	public static ComputedTextureLoader getTextureLoader() {
		return textureLoader;
	}

	public static ResourceManager getResourceManager() {
		return resourceManager;
	}

	public static ProfileManager getProfileManager() {
		return profileManager;
	}

	public static void setWindowDirty(boolean dirty) {
		windowDirty = dirty;
	}

	// Start-up after the window: loading, then the first frame.
	public void runGame() {
		textureLoader.sync();
		if (windowDirty) {
			// the startup window is replaced by a new one for the game
			client.initWindow();
			windowDirty = false;
		}
		renderFrame();
	}

	protected void firstRender() {
		checkSupportLevels();
	}

	private void checkSupportLevels() {
		logger.info("Graphics support levels checked");
	}

	// Runs the world ticks that fell due since the last frame.
	protected void tickFrame() {
		long now = System.nanoTime();
		int ticks = clampTicks((int) ((now - lastTick) / TICK_NANOS));
		lastTick += ticks * TICK_NANOS;
		for (int i = 0; i < ticks; i++) {
			if (world != null) {
				world.tick();
			}
		}
		if (ticks == MAX_TICKS_PER_FRAME) {
			lastTick = now;
		}
	}

	private static int clampTicks(int ticks) {
		return Math.max(0, Math.min(MAX_TICKS_PER_FRAME, ticks));
	}

	protected void renderFrame() {
		if (firstFrame) {
			firstFrame = false;
			firstRender();
		}
		tickFrame();
		textureLoader.sync();
		client.update();
	}

	// Saves the current frame as a PNG in the profile's screenshot folder.
	public void screenshot() {
		int width = client.getWidth();
		int height = client.getHeight();
		FloatBuffer pixels = FloatBuffer.allocate(width * height * 3);
		glReadPixels(0, 0, width, height, 0x1907, 0x1406, pixels);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = ((height - 1 - y) * width + x) * 3;
				int r = (int) (pixels.get(i) * 255f);
				int g = (int) (pixels.get(i + 1) * 255f);
				int b = (int) (pixels.get(i + 2) * 255f);
				image.setRGB(x, y, r << 16 | g << 8 | b);
			}
		}
		File file = profileManager.getScreenshotFile();
		try {
			ImageIO.write(image, "png", file);
			console.consoleOutput("Screenshot saved to " + file);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not save screenshot " + file, e);
		}
	}

	// Reads the frame's pixels; the stand-in draws nothing, so the frame is black.
	private static void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) {
		for (int i = 0; i < width * height * 3 && pixels.hasRemaining(); i++) {
			pixels.put(0f);
		}
		pixels.rewind();
	}

	public ServerConnectionListenerClass getConnectionListener() {
		return connectionListener;
	}

	public int getXMouse() {
		return xMouse;
	}

	public int getYMouse() {
		return yMouse;
	}

	// No mouse is attached to the stand-in.
	public boolean isMouseUnavailable() {
		return true;
	}

	public int getWidth() {
		return client.getWidth();
	}

	public int getHeight() {
		return client.getHeight();
	}
}
