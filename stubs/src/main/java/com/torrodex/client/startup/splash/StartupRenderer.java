// Stand-in for the game client's StartupRenderer: only what the mod uses.
package com.torrodex.client.startup.splash;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ImageTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.resources.textures.TextureLoader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

// The loading screen: splash image, progress bar, loading messages and a quote.
public class StartupRenderer {
	private static final Logger logger = Logger.getLogger(StartupRenderer.class.getName());
	private static final String[] possibleMotds = {"Welcome.", "The world is being prepared."};

	protected final Queue queue = new Queue(64, false);
	protected final TextFont text;
	protected final TextFont motdText;
	protected final Primitive progressBarOutline = new Primitive();
	private final Primitive progressBar = new Primitive();
	protected String[] messageLines = new String[0];
	protected String[] quoteLines;
	protected int splashWidth;
	protected int splashHeight;
	private Texture splash;
	private float progress;

	public StartupRenderer() {
		text = TextFont.getText();
		motdText = TextFont.getItalicText();
		String[] motds = possibleMotds;
		quoteLines = new String[] {motds[new Random().nextInt(motds.length)]};
		assignSplash(getResourceAsImage("img.splash"));
	}

	private static BufferedImage getResourceAsImage(String name) {
		ResourceUrl url = WurmClientBase.getResourceManager().getResource(name);
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			return ImageIO.read(in);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not read " + name, e);
			return null;
		}
	}

	private void assignSplash(BufferedImage image) {
		if (image == null) {
			return;
		}
		splash = loadLinearMegaTexture(image);
		splashWidth = image.getWidth();
		splashHeight = image.getHeight();
	}

	private static Texture loadLinearMegaTexture(BufferedImage image) {
		return new ImageTexture(0, TextureLoader.preprocessImage(image, false));
	}

	public void setProgress(String message, float progress) {
		this.messageLines = message.split("\n");
		this.progress = progress;
	}

	// Queues the loading screen for a window of the given size.
	public void render(int width, int height) {
		queue.clear();
		queue.queue(progressBarOutline, null);
		if (progress > 0) {
			queue.queue(progressBar, null);
		}
	}
}
