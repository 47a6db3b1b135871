// Stand-in for the game client's TerrainDataBuffer: only what the mod uses.
package com.torrodex.client.game;

import java.util.ArrayList;
import java.util.List;

import com.torrodex.mesh.Tiles;

// A 512 x 512 ring of corner heights and tile types: cell (x, y) lives at (x & 511) | (y & 511) << 9.
public class TerrainDataBuffer {
	static final int SIZE = 512;

	// Told which cells changed, and whether heights changed with them.
	public interface Listener {
		void terrainChanged(int x, int y, int width, int height, boolean heightsChanged);
	}

	private final float[] heights = new float[SIZE * SIZE];
	private final byte[] types = new byte[SIZE * SIZE];
	private final byte[] tempTypes = new byte[SIZE * SIZE];
	private final List<Listener> listeners = new ArrayList<>();
	// Bounds of the cells received so far, inclusive.
	int minX = Integer.MAX_VALUE;
	int minY = Integer.MAX_VALUE;
	int maxX = Integer.MIN_VALUE;
	int maxY = Integer.MIN_VALUE;

	public TerrainDataBuffer() {
		java.util.Arrays.fill(tempTypes, (byte) -1);
	}

	// Heights of cells not received yet.
	TerrainDataBuffer(float noData) {
		this();
		java.util.Arrays.fill(heights, noData);
	}

	static int index(int x, int y) {
		return x & (SIZE - 1) | (y & (SIZE - 1)) << 9;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	private void updateListeners(int x, int y, int width, int height, boolean heightsChanged) {
		for (Listener l : listeners)
			l.terrainChanged(x, y, width, height, heightsChanged);
	}

	// Stores one cell; the caller tells the listeners once the strip is in.
	boolean put(int x, int y, float height, byte type) {
		int i = index(x, y);
		boolean changed = heights[i] != height;
		heights[i] = height;
		types[i] = type;
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
		return changed;
	}

	void stripDone(int x, int y, int width, int height, boolean heightsChanged) {
		updateListeners(x, y, width, height, heightsChanged);
	}

	boolean contains(int x, int y) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	public float getHeight(int x, int y) {
		return heights[index(x, y)];
	}

	public Tiles.Tile getTileType(int x, int y) {
		return Tiles.getTile(types[index(x, y)]);
	}

	byte getRawTypeAt(int x, int y) {
		return types[index(x, y)];
	}

	// The ground under a tree, bush or road.
	public Tiles.Tile getSecondaryType(int x, int y) {
		Tiles.Tile t = getTileType(x, y);
		if (t == null)
			return null;
		if (t.isRoad())
			return Tiles.Tile.TILE_DIRT;
		if (t.isTree() || t.isBush())
			return t.isMycelium() ? Tiles.Tile.TILE_MYCELIUM : t.isTundra() ? Tiles.Tile.TILE_TUNDRA
					: Tiles.Tile.TILE_GRASS;
		return t;
	}

	public boolean hasTempType(int x, int y) {
		return tempTypes[index(x, y)] != -1;
	}

	public Tiles.Tile getTempTileType(int x, int y) {
		byte t = tempTypes[index(x, y)];
		return t == -1 ? getTileType(x, y) : Tiles.getTile(t);
	}

	// Bilinear height between the four corners around (fx, fy), in cell units.
	float interpolate(float fx, float fy) {
		int x = (int) Math.floor(fx);
		int y = (int) Math.floor(fy);
		float dx = fx - x;
		float dy = fy - y;
		float a = getHeight(x, y);
		float b = getHeight(x + 1, y);
		float c = getHeight(x, y + 1);
		float d = getHeight(x + 1, y + 1);
		return (a * (1.0f - dx) + b * dx) * (1.0f - dy) + (c * (1.0f - dx) + d * dx) * dy;
	}

	static long seed(int x, int y) {
		long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL;
		return h ^ h >>> 29;
	}
}
