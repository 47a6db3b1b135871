// Stand-in for the game client's WurmClientBase: only what the mod uses.
package com.torrodex.client;

import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.resources.ResourceManager;
import com.torrodex.client.resources.textures.ComputedTextureLoader;
import com.torrodex.client.settings.Profile;
import com.torrodex.client.settings.ProfileManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class WurmClientBase {
	private static final Logger logger = Logger.getLogger(WurmClientBase.class.getName());
	private static final int MAX_TICKS_PER_FRAME = 4;
	// The world runs 24 ticks a second.
	private static final long TICK_NANOS = 1_000_000_000L / 24;

	private static final ComputedTextureLoader textureLoader = new ComputedTextureLoader();
	private static final ResourceManager resourceManager = new ResourceManager();
	private static final ProfileManager profileManager = new ProfileManager(new File("profiles", "default"));
	// Set while the startup window must be made again before the game runs.
	private static boolean windowDirty = true;

	protected final LwjglClient client;
	protected final WurmConsole console = new WurmConsole(System.out);
	protected final ServerConnectionListenerClass connectionListener = new ServerConnectionListenerClass();
	protected World world;
	protected HeadsUpDisplay hud;
	private boolean firstFrame = true;
	private long lastTick = System.nanoTime();
	private int xMouse;
	private int yMouse;

	public WurmClientBase(LwjglClient client) {
		this.client = client;
	}

	// The client's start: options, window, game start-up, login into a world, the HUD, then the
	// game loop. The first argument, if any, is the player's name.
	// Standard input is the player's console: each line is typed into it; its output goes to
	// standard output. The game ends with the input.
	public static void main(String[] args) {
		Options.checkOptionsVersion();
		WurmClientBase base = new WurmClientBase(new LwjglClient(1280, 720));
		base.client.initWindow();
		try {
			base.runGame();
		} catch (GameCrashedException e) {
			logger.severe("The game crashed: " + e.getMessage());
			System.exit(1);
		}
		base.login(args.length > 0 ? args[0] : "Player", "Stand-in server");
		base.startHud();
		base.gameLoop(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		logger.info("Input ended, leaving the game");
		System.exit(0);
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

	// Start-up after the window: loading, then the checks of the first frame. The stand-in renders
	// no frame here: renderFrame's patched update() reaches the mod's own GL code (the version
	// label), which fails without a GL context.
	public void runGame() {
		textureLoader.sync();
		if (windowDirty) {
			// the startup window is replaced by a new one for the game
			client.initWindow();
			windowDirty = false;
		}
		firstFrame = false;
		firstRender();
	}

	// Logs the player in: the player's profile, a connection to the server, the login, then the
	// world the server puts the player in.
	protected void login(String playerName, String serverName) {
		Profile.loadPlayer(playerName);
		SimpleServerConnectionClass connection = new SimpleServerConnectionClass(connectionListener);
		connection.login(playerName, "", false);
		world = new World(this, connection, serverName, playerName);
		logger.info(playerName + " entered the world on " + serverName);
	}

	protected void startHud() {
		hud = new HeadsUpDisplay(world, console, getWidth(), getHeight());
		hud.init();
	}

	// The game loop without drawing (no GL here): the ticks that fell due, then the console lines
	// typed meanwhile. A reader thread hands the lines over, so the game runs on while none come.
	private void gameLoop(BufferedReader in) {
		BlockingQueue<String> typed = new LinkedBlockingQueue<>();
		// Marks the end of the input; told apart from a typed line by identity.
		String end = new String("end of input");
		Thread reader = new Thread(() -> {
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					typed.add(line);
				}
			} catch (IOException e) {
				logger.log(Level.WARNING, "Console input failed", e);
			}
			typed.add(end);
		}, "Console input");
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line;
			try {
				line = typed.poll(TICK_NANOS, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			tickFrame();
			if (line == end) {
				return;
			}
			if (line != null) {
				console.handleInput(line, false);
			}
		}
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
			if (hud != null) {
				hud.gameTick();
			}
		}
		if (ticks == MAX_TICKS_PER_FRAME) {
			lastTick = now;
		}
		if (world != null) {
			world.setSecondsPlayed(Math.min(1.0f, (float) (now - lastTick) / TICK_NANOS));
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
