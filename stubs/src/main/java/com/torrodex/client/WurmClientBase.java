// Stand-in for the game client's WurmClientBase: only what the mod uses.
package com.torrodex.client;

import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.wom.WOMDataLoader;
import com.torrodex.client.resources.ResourceManager;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ComputedTextureLoader;
import com.torrodex.client.settings.Profile;
import com.torrodex.client.settings.ProfileManager;
import com.torrodex.client.startup.ServerBrowserFX;
import com.torrodex.client.startup.splash.StartupRenderer;
import com.torrodex.shared.constants.PlayerAction;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import javafx.application.Platform;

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
	private final InputDevices input = new InputDevices(this, System.out);
	private int xMouse;
	private int yMouse;

	public WurmClientBase(LwjglClient client) {
		this.client = client;
	}

	// The client's start: options, the launcher (the server browser, where the player picks a
	// server and a name), the window, game start-up, login into a world, the HUD, then the game
	// loop. The first argument, if any, is the player's name.
	// Standard input is the player's console: each line is typed into it; its output goes to
	// standard output. The game ends with the input, and the profile is saved.
	public static void main(String[] args) {
		Options.checkOptionsVersion();
		WurmClientBase base = new WurmClientBase(new LwjglClient(1280, 720));
		String[] server = {"Stand-in server", args.length > 0 ? args[0] : "Player"};
		if (startLauncher()) {
			server = chooseServer(server[1]);
			if (server == null) {
				logger.info("The server browser was closed, leaving the game");
				System.exit(0);
			}
		}
		base.client.initWindow();
		try {
			base.runGame();
		} catch (GameCrashedException e) {
			logger.severe("The game crashed: " + e.getMessage());
			System.exit(1);
		}
		base.login(server[1], server[0]);
		base.startHud();
		base.gameLoop(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		logger.info("Input ended, leaving the game");
		Profile.saveSettings();
		System.exit(0);
	}

	// The launcher's screens are JavaFX windows, up before the game and kept up while it runs.
	// Without a display they can't open: the game then goes straight on.
	private static boolean startLauncher() {
		if (GraphicsEnvironment.isHeadless()) {
			logger.info("No display: the launcher screens (server browser, settings) are skipped");
			return false;
		}
		try {
			Platform.setImplicitExit(false);
			Platform.startup(() -> {
			});
			return true;
		} catch (RuntimeException | LinkageError e) {
			logger.warning("JavaFX can't start (" + e + "): the launcher screens (server browser, settings) are skipped");
			return false;
		}
	}

	// Opens the server browser and waits until the player connects: the server's name and the
	// player's, or null when the browser was closed.
	private static String[] chooseServer(String lastName) {
		CompletableFuture<ServerBrowserFX> opened = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				ServerBrowserFX browser = new ServerBrowserFX(lastName);
				browser.show();
				opened.complete(browser);
			} catch (RuntimeException | Error e) {
				opened.completeExceptionally(e);
			}
		});
		return opened.join().getConnection().join();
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
		// The loading screen, in the start-up window.
		StartupRenderer loading = new StartupRenderer();
		loading.setProgress("Loading", 0.0f);
		loading.render(getWidth(), getHeight());
		client.update();
		textureLoader.sync();
		loading.setProgress("Starting the game", 1.0f);
		loading.render(getWidth(), getHeight());
		client.update();
		if (windowDirty) {
			// the startup window is replaced by a new one for the game
			client.initWindow();
			windowDirty = false;
		}
		firstFrame = false;
		firstRender();
	}

	// Logs the player in: the player's profile and key bindings, a connection to the server, the login, then the
	// world the server puts the player in.
	protected void login(String playerName, String serverName) {
		Profile.loadPlayer(playerName);
		console.loadKeyBindings();
		SimpleServerConnectionClass connection = new SimpleServerConnectionClass(connectionListener);
		connection.login(playerName, "", false);
		world = new World(this, connection, serverName, playerName);
		receiveSurroundings(connection);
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
			hudFrame();
			if (line == end) {
				return;
			}
			if (line != null) {
				if (InputDevices.isDeviceLine(line)) {
					input.handle(line, hud);
				} else {
					console.handleInput(line, false);
				}
			}
		}
	}

	// A frame without drawing: the ticks that fell due, the models read meanwhile, the world's
	// preparation for the frame, then the HUD's.
	void hudFrame() {
		tickFrame();
		WOMDataLoader.getInstance().synch();
		if (world != null) {
			world.getWorldRenderer().prepareFrame(getWidth(), getHeight());
		}
		if (hud != null) {
			hud.beginRender();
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
		return false;
	}

	void moveMouse(int x, int y) {
		xMouse = x;
		yMouse = y;
	}

	// What the server sends after the login: the player's inventory, and the creatures standing a
	// few metres ahead of the player with what it offers to do with each.
	private void receiveSurroundings(SimpleServerConnectionClass connection) {
		InventoryMetaItem inventory = world.getInventoryManager().getPlayerInventory().getRootItem();
		InventoryMetaItem backpack = new InventoryMetaItem(item(1), (short) 1, "backpack", 40f);
		backpack.getChildren().add(new InventoryMetaItem(item(2), (short) 2, "iron lump", 23f));
		backpack.getChildren().add(new InventoryMetaItem(item(3), (short) 3, "rope", 35f));
		inventory.getChildren().add(backpack);
		inventory.getChildren().add(new InventoryMetaItem(item(4), (short) 4, "shovel", 50f));
		inventory.getChildren().add(new InventoryMetaItem(item(5), (short) 5, "hatchet", 45f));
		inventory.getChildren().add(new InventoryMetaItem(item(6), (short) 6, "iron lump", 17f));
		inventory.getChildren().add(new InventoryMetaItem(item(7), (short) 7, "cooked meat", 30f));

		PlayerAction examine = new PlayerAction((short) 1, 0, "Examine", true);
		PlayerAction lead = new PlayerAction((short) 106, 0, "Lead", true);
		PlayerAction groom = new PlayerAction((short) 398, 0, "Groom", false);
		PlayerAction milk = new PlayerAction((short) 345, 0, "Milk", false);
		PlayerAction embark = new PlayerAction((short) 331, 0, "Embark", false);
		float x = world.getPlayerPosX();
		float y = world.getPlayerPosY();
		float h = world.getPlayerPosH();
		meet(connection, creature(1), "Horse", "horse", x - 2f, y + 8f, h, 80f, Arrays.asList(examine, lead, groom, embark));
		meet(connection, creature(2), "Cow", "cow", x + 3f, y + 10f, h, 55f, Arrays.asList(examine, lead, milk, groom));
	}

	private void meet(SimpleServerConnectionClass connection, long id, String name, String breed, float x, float y,
			float h, float health, List<PlayerAction> actions) {
		ResourceUrl model = new ResourceUrl(new File("model.creature.quadraped." + breed + ".wom"));
		MobileModelRenderable creature = new MobileModelRenderable(id, new CreatureData(name, false), model, x, y, h,
				0f, 0);
		creature.setRenderPos(1f);
		// The game's models aren't here: a plain box stands in for each, made ready by a frame's model sync.
		ModelResourceWrapper wrapper = creature.getModelWrapper();
		if (wrapper.getModelData() == null) {
			AbstractModelData box = new AbstractModelData() {
			};
			wrapper.setModelData(box);
			WOMDataLoader.getInstance().queueForSynch(box);
		}
		creature.setPercentHealth(health);
		connectionListener.getCreatures().put(id, creature);
		connection.offer(id, actions);
	}

	// Object ids carry their kind in the lowest byte: 1 for creatures, 2 for items.
	private static long creature(int n) {
		return (long) n << 8 | 1;
	}

	private static long item(int n) {
		return (long) n << 8 | 2;
	}

	public int getWidth() {
		return client.getWidth();
	}

	public int getHeight() {
		return client.getHeight();
	}
}
