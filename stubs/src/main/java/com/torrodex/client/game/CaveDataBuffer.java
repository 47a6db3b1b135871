// Stand-in for the game client's CaveDataBuffer: only what the mod uses.
package com.torrodex.client.game;

import com.torrodex.mesh.Tiles;

// The cave layer around the player: a 64 x 64 window of tiles, floors and ceilings in decimetres.
public class CaveDataBuffer {
	private static final int WINDOW = 64;
	private static final short NO_HEIGHT = -100;

	public interface CaveListener {
		void caveChanged(int x0, int y0, int x1, int y1, boolean heightsChanged);
	}

	// Seven per-tile arrays, made in the one constructor.
	private final byte[] types;
	private final byte[] tempTypes;
	private final boolean[] tempTypesChanged;
	private final short[] floors;
	private final short[] ceilings;
	private final byte[] extras;
	private final short[] waterHeights;
	private CaveListener[] listeners = new CaveListener[0];
	// The window of tiles held, inclusive; empty until the first strip.
	private short minx = 0;
	private short maxx = -1;
	private short miny = 0;
	private short maxy = -1;

	public CaveDataBuffer() {
		types = new byte[WINDOW * WINDOW];
		tempTypes = new byte[WINDOW * WINDOW];
		tempTypesChanged = new boolean[WINDOW * WINDOW];
		floors = new short[WINDOW * WINDOW];
		ceilings = new short[WINDOW * WINDOW];
		extras = new byte[WINDOW * WINDOW];
		waterHeights = new short[WINDOW * WINDOW];
		clear();
	}

	public void addListener(CaveListener listener) {
		CaveListener[] l = java.util.Arrays.copyOf(listeners, listeners.length + 1);
		l[listeners.length] = listener;
		listeners = l;
	}

	public void clear() {
		for (int i = 0; i < types.length; ++i) {
			types[i] = Tiles.Tile.TILE_CAVE_WALL.id;
			tempTypes[i] = (byte) -1;
			tempTypesChanged[i] = false;
			floors[i] = NO_HEIGHT;
			ceilings[i] = NO_HEIGHT;
		}
		minx = 0;
		maxx = -1;
		miny = 0;
		maxy = -1;
	}

	private int getOffset(int x, int y) {
		return x & (WINDOW - 1) | (y & (WINDOW - 1)) << 6;
	}

	private boolean outside(int x, int y) {
		return x > maxx || x < minx || y > maxy || y < miny;
	}

	// The data byte of a cave tile is its headroom in decimetres.
	private boolean putHeights(int o, short floor, byte data) {
		short ceiling = (short) (floor + (data & 0xFF));
		boolean changed = floors[o] != floor || ceilings[o] != ceiling;
		floors[o] = floor;
		ceilings[o] = ceiling;
		return changed;
	}

	private void putWaterHeight(int x, int y, short height) {
		waterHeights[getOffset(x, y)] = height;
	}

	// The stand-in keeps no cave collision meshes, so there is nothing to rebuild.
	private void refreshCollision(int x, int y, int width, int height) {
	}

	// A strip from the server: packed tiles (see Tiles.decode*), water heights and extra bytes,
	// all indexed [x - xStart][y - yStart]. The window slides to cover it.
	public void tileStrip(short xStart, short yStart, int width, int height, int[][] tiles, short[][] water,
			byte[][] extra) {
		int g = WINDOW;
		if (xStart + width - 1 > maxx) {
			maxx = (short) (xStart + width - 1);
			minx = (short) (xStart + width - g);
		} else if (xStart < minx) {
			minx = xStart;
			maxx = (short) (xStart + g - 1);
		}
		if (yStart + height - 1 > maxy) {
			maxy = (short) (yStart + height - 1);
			miny = (short) (yStart + height - g);
		} else if (yStart < miny) {
			miny = yStart;
			maxy = (short) (yStart + g - 1);
		}
		boolean heightsChanged = false;
		for (int x = xStart; x < xStart + width; ++x) {
			for (int y = yStart; y < yStart + height; ++y) {
				int tile = tiles[x - xStart][y - yStart];
				int o = getOffset(x, y);
				if (putHeights(o, Tiles.decodeHeight(tile), Tiles.decodeData(tile)))
					heightsChanged = true;
				types[o] = Tiles.decodeType(tile);
				extras[o] = extra[x - xStart][y - yStart];
				putWaterHeight(x, y, water[x - xStart][y - yStart]);
			}
		}
		refreshCollision(xStart, yStart, width, height);
		for (int i = 0; i < listeners.length; ++i)
			listeners[i].caveChanged(xStart, yStart, xStart + width, yStart + height, heightsChanged);
	}

	public short getRawFloor(int x, int y) {
		if (outside(x, y))
			return NO_HEIGHT;
		return floors[getOffset(x, y)];
	}

	public short getRawCeiling(int x, int y) {
		if (outside(x, y))
			return NO_HEIGHT;
		return ceilings[getOffset(x, y)];
	}

	public byte getRawType(int x, int y) {
		if (outside(x, y))
			return Tiles.Tile.TILE_CAVE_WALL.id;
		return types[getOffset(x, y)];
	}

	public Tiles.Tile getTileType(int x, int y) {
		return Tiles.getTile(getRawType(x, y));
	}

	public float getAdjustedFloor(int x, int y) {
		return getRawFloor(x, y) / 10.0f;
	}

	public float getAdjustedCeiling(int x, int y) {
		return getRawCeiling(x, y) / 10.0f;
	}

	// World coordinates from here on, four units a tile.
	public boolean isValid(float x, float y) {
		return !outside((int) Math.floor(x / 4.0f), (int) Math.floor(y / 4.0f));
	}

	public boolean isFloor(float x, float y) {
		return !Tiles.isSolidCave(getTileType((int) Math.floor(x / 4.0f), (int) Math.floor(y / 4.0f)));
	}

	public boolean isOnExitBorder(int x, int y) {
		for (int dx = -1; dx <= 1; ++dx)
			for (int dy = -1; dy <= 1; ++dy)
				if (getTileType(x + dx, y + dy) == Tiles.Tile.TILE_CAVE_EXIT)
					return true;
		return false;
	}

	public float getInterpolatedFloor(float x, float y) {
		return interpolate(x / 4.0f, y / 4.0f, false);
	}

	public float getInterpolatedCeiling(float x, float y) {
		return interpolate(x / 4.0f, y / 4.0f, true);
	}

	private float interpolate(float fx, float fy, boolean ceiling) {
		int x = (int) Math.floor(fx);
		int y = (int) Math.floor(fy);
		float dx = fx - x;
		float dy = fy - y;
		float a = ceiling ? getAdjustedCeiling(x, y) : getAdjustedFloor(x, y);
		float b = ceiling ? getAdjustedCeiling(x + 1, y) : getAdjustedFloor(x + 1, y);
		float c = ceiling ? getAdjustedCeiling(x, y + 1) : getAdjustedFloor(x, y + 1);
		float d = ceiling ? getAdjustedCeiling(x + 1, y + 1) : getAdjustedFloor(x + 1, y + 1);
		return (a * (1.0f - dx) + b * dx) * (1.0f - dy) + (c * (1.0f - dx) + d * dx) * dy;
	}

	// The unit normal of the cave floor at (x, y), y up.
	public void getNormal(float x, float y, float[] out) {
		float e = 0.5f;
		float dx = getInterpolatedFloor(x + e, y) - getInterpolatedFloor(x - e, y);
		float dy = getInterpolatedFloor(x, y + e) - getInterpolatedFloor(x, y - e);
		float nx = -dx, ny = 2.0f * e, nz = -dy;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		out[0] = nx / len;
		out[1] = ny / len;
		out[2] = nz / len;
	}
}
