// Stand-in for the game client's NearTerrainDataBuffer: only what the mod uses.
package com.torrodex.client.game;

import com.torrodex.mesh.Tiles;

// The terrain around the player, one cell a tile, with each tile's data byte.
public class NearTerrainDataBuffer extends TerrainDataBuffer {
	private final byte[] datas = new byte[SIZE * SIZE];

	// A strip from the server: packed tiles (see Tiles.decode*), heights in decimetres.
	public void tileStrip(short xStart, short yStart, int width, int height, int[][] tiles) {
		boolean heightsChanged = false;
		for (int x = xStart; x < xStart + width; ++x) {
			for (int y = yStart; y < yStart + height; ++y) {
				int tile = tiles[x - xStart][y - yStart];
				if (put(x, y, Tiles.decodeHeight(tile) / 10.0f, Tiles.decodeType(tile)))
					heightsChanged = true;
				datas[index(x, y)] = Tiles.decodeData(tile);
			}
		}
		stripDone(xStart, yStart, width, height, heightsChanged);
	}

	public void tileChanged(int x, int y) {
		stripDone(x, y, 1, 1, false);
	}

	public byte getData(int x, int y) {
		return datas[index(x, y)];
	}

	public byte getRawType(int x, int y) {
		return getRawTypeAt(x, y);
	}

	public int getStepSize() {
		return 1;
	}

	public long getRandomSeed(int x, int y) {
		return seed(x, y);
	}

	// World coordinates, four units a tile.
	public boolean isValid(float x, float y) {
		return contains((int) Math.floor(x / 4.0f), (int) Math.floor(y / 4.0f));
	}

	public float getInterpolatedHeight(float x, float y) {
		return interpolate(x / 4.0f, y / 4.0f);
	}

	// The unit normal of the ground at (x, y), y up.
	public void getRealNormal(float x, float y, float[] out) {
		float e = 0.5f;
		float dx = getInterpolatedHeight(x + e, y) - getInterpolatedHeight(x - e, y);
		float dy = getInterpolatedHeight(x, y + e) - getInterpolatedHeight(x, y - e);
		float nx = -dx, ny = 2.0f * e, nz = -dy;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		out[0] = nx / len;
		out[1] = ny / len;
		out[2] = nz / len;
	}
}
