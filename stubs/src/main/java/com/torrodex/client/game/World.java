// Stand-in for the game client's World: only what the mod uses.
package com.torrodex.client.game;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.collision.CollisionManager;
import com.torrodex.client.collision.advanced.CollisionManagerAdvanced;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.inventory.InventoryMetaWindowManager;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.sound.SoundEngine;
import com.torrodex.mesh.Tiles;

// The world the player is logged into: a flat grass plain with the player standing on it, a
// clock and a season. Positions are in world units, four to a tile.
public class World {
	private static final int WORLD_SIZE = 2048;
	// Ground height in decimetres; sea level is 0.
	private static final short GROUND_DM = 50;
	// Grass of medium growth, no flowers (see GrassData).
	private static final byte GRASS_DATA = 0x40;
	private static final int NEAR_TILES = 256;
	// 24 ticks a second; game time runs 8 game seconds a real second.
	private static final int TICKS_PER_SECOND = 24;
	private static final long START_WURM_TIME = 86400L + 10 * 3600L;

	private final WurmClientBase client;
	private final SimpleServerConnectionClass serverConnection;
	private final String serverName;
	private final NearTerrainDataBuffer nearTerrainBuffer = new NearTerrainDataBuffer();
	private final DistantTerrainDataBuffer distantTerrainBuffer = new DistantTerrainDataBuffer();
	private final CaveDataBuffer caveBuffer = new CaveDataBuffer();
	private final SeasonManager seasonManager = new SeasonManager();
	private final CollisionManager collisionManager = new CollisionManagerAdvanced();
	private final WorldRender worldRenderer = new WorldRender(this);
	private final CellRenderer cellRenderer = new CellRenderer();
	private final Sky sky;
	private final MasterLightManager surfaceLightManager = new MasterLightManager();
	private final MasterLightManager caveLightManager = new MasterLightManager();
	private final InventoryMetaWindowManager inventoryManager = new InventoryMetaWindowManager();
	private final SoundEngine soundEngine = new SoundEngine();
	private final PlayerObj player;
	private PickableUnit currentHoveredObject;
	private float playerRotX;
	private float playerRotY;
	private float renderOriginX;
	private float renderOriginY;
	private int timeTicks;
	private float tickFraction;
	private float secondsPlayed;
	private long wurmTimeOffset;
	private int screenshotSeries;
	private boolean screenShotRequired;

	public World(WurmClientBase client, SimpleServerConnectionClass serverConnection, String serverName,
			String playerName) {
		this.client = client;
		this.serverConnection = serverConnection;
		this.serverName = serverName;
		this.sky = new Sky(this);
		// The weather reads the sky of the world the player is in.
		Weather.getInstance().sky = sky;
		// Renderables reach the world the player is in through this static.
		CellRenderable.world = this;
		int spawn = WORLD_SIZE / 2;
		this.player = new PlayerObj(this, playerName, spawn * 4.0f + 2.0f, spawn * 4.0f + 2.0f);
		receiveTerrain(spawn, spawn);
		// Facing south (+y): a rotation of 0 faces north (-y).
		player.teleportTo(spawn * 4.0f + 2.0f, GROUND_DM / 10.0f, spawn * 4.0f + 2.0f, 180.0f, false, 0, false, -10L,
				true);
	}

	// What the server sends on login: the near tiles, the distant cells and the cave rock around
	// the spawn.
	private void receiveTerrain(int tileX, int tileY) {
		int grass = pack(GROUND_DM, Tiles.Tile.TILE_GRASS.id, GRASS_DATA);
		int[][] near = new int[NEAR_TILES][NEAR_TILES];
		for (int[] row : near)
			java.util.Arrays.fill(row, grass);
		nearTerrainBuffer.tileStrip((short) (tileX - NEAR_TILES / 2), (short) (tileY - NEAR_TILES / 2), NEAR_TILES,
				NEAR_TILES, near);

		int cells = WORLD_SIZE / DistantTerrainDataBuffer.STEP;
		for (int x = 0; x <= cells; ++x)
			for (int y = 0; y <= cells; ++y)
				distantTerrainBuffer.put(x, y, GROUND_DM / 10.0f, Tiles.Tile.TILE_GRASS.id);

		int caveTiles = 64;
		int rock = pack((short) (GROUND_DM - 30), Tiles.Tile.TILE_CAVE_WALL.id, (byte) 0);
		int[][] cave = new int[caveTiles][caveTiles];
		short[][] water = new short[caveTiles][caveTiles];
		byte[][] extra = new byte[caveTiles][caveTiles];
		for (int[] row : cave)
			java.util.Arrays.fill(row, rock);
		caveBuffer.clear();
		caveBuffer.tileStrip((short) (tileX - caveTiles / 2), (short) (tileY - caveTiles / 2), caveTiles, caveTiles,
				cave, water, extra);
	}

	// A tile packed the way Tiles.decodeType, decodeData and decodeHeight read it.
	private static int pack(short height, byte type, byte data) {
		return (type & 0xFF) << 24 | (data & 0xFF) << 16 | height & 0xFFFF;
	}

	// Ground under (x, y) on a layer: the cave floor below ground, the terrain above.
	float groundHeight(float x, float y, int layer) {
		if (layer < 0)
			return caveBuffer.getInterpolatedFloor(x, y);
		return nearTerrainBuffer.getInterpolatedHeight(x, y);
	}

	// The player entered another tile: the render origin (world units) follows in steps of 32 tiles.
	public void signalTileChange(int tileX, int tileY) {
		renderOriginX = Math.floorDiv(tileX, 32) * 32 * 4;
		renderOriginY = Math.floorDiv(tileY, 32) * 32 * 4;
	}

	void setPlayerRotX(float rotX) {
		playerRotX = rotX;
	}

	// One game tick.
	public void tick() {
		++timeTicks;
		player.gametick();
	}

	// Called each frame with the part of a tick that has passed since the last one.
	public void setSecondsPlayed(float tickFraction) {
		this.tickFraction = tickFraction;
		this.secondsPlayed = (timeTicks + tickFraction) / TICKS_PER_SECOND;
		sky.setTimeOfDay(Math.floorMod(getWurmTime(), 86400L) / 86400.0f);
	}

	public float getSecondsPlayed() {
		return secondsPlayed;
	}

	public float getTickFraction() {
		return tickFraction;
	}

	// Game seconds since the world began.
	public long getWurmTime() {
		return START_WURM_TIME + (long) (secondsPlayed * 8.0f) + wurmTimeOffset;
	}

	public long getWurmTimeOffset() {
		return wurmTimeOffset;
	}

	public void setWurmTimeOffset(long wurmTimeOffset) {
		this.wurmTimeOffset = wurmTimeOffset;
	}

	public WurmClientBase getClient() {
		return client;
	}

	public SimpleServerConnectionClass getServerConnection() {
		return serverConnection;
	}

	public String getServerName() {
		return serverName;
	}

	public int getWorldSize() {
		return WORLD_SIZE;
	}

	public PlayerObj getPlayer() {
		return player;
	}

	public float getPlayerPosX() {
		return player.getPos().getX();
	}

	public float getPlayerPosY() {
		return player.getPos().getY();
	}

	public float getPlayerPosH() {
		return player.getPos().getH();
	}

	public int getPlayerCurrentTileX() {
		return player.getPos().getTileX();
	}

	public int getPlayerCurrentTileY() {
		return player.getPos().getTileY();
	}

	public int getPlayerLayer() {
		return player.getLayer();
	}

	// Degrees: the turn about the vertical axis, and the pitch.
	public float getPlayerRotX() {
		return playerRotX;
	}

	public float getPlayerRotY() {
		return playerRotY;
	}

	public float getRenderOriginX() {
		return renderOriginX;
	}

	public float getRenderOriginY() {
		return renderOriginY;
	}

	public NearTerrainDataBuffer getNearTerrainBuffer() {
		return nearTerrainBuffer;
	}

	public DistantTerrainDataBuffer getDistantTerrainBuffer() {
		return distantTerrainBuffer;
	}

	public CaveDataBuffer getCaveBuffer() {
		return caveBuffer;
	}

	public SeasonManager getSeasonManager() {
		return seasonManager;
	}

	public CollisionManager getCollisionManager() {
		return collisionManager;
	}

	public WorldRender getWorldRenderer() {
		return worldRenderer;
	}

	public CellRenderer getCellRenderer() {
		return cellRenderer;
	}

	public Sky getSky() {
		return sky;
	}

	public MasterLightManager getLightManager(int layer) {
		return layer < 0 ? caveLightManager : surfaceLightManager;
	}

	public InventoryMetaWindowManager getInventoryManager() {
		return inventoryManager;
	}

	public SoundEngine getSoundEngine() {
		return soundEngine;
	}

	public PickableUnit getCurrentHoveredObject() {
		return currentHoveredObject;
	}

	// Set by the client's picking each frame.
	public void setCurrentHoveredObject(PickableUnit hovered) {
		currentHoveredObject = hovered;
	}

	// A screenshot asked for by key or console; series counts the shots of a running series.
	public void setScreenShotRequired(boolean required, int series) {
		screenShotRequired = required;
		screenshotSeries = series;
	}

	public int getScreenshotSeries() {
		return screenshotSeries;
	}

	public boolean isScreenShotRequired() {
		return screenShotRequired;
	}
}
