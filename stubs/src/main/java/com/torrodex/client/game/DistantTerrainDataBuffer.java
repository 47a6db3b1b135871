// Stand-in for the game client's DistantTerrainDataBuffer: only what the mod uses.
package com.torrodex.client.game;

import com.torrodex.mesh.Tiles;

// The far terrain, one cell every STEP tiles.
public class DistantTerrainDataBuffer extends TerrainDataBuffer {
	static final int STEP = 16;
	// The height of cells not received yet.
	static final float NO_DATA = -3001.0f;

	public DistantTerrainDataBuffer() {
		super(NO_DATA);
	}

	public int getStepSize() {
		return STEP;
	}

	// Tile coordinates.
	@Override
	public Tiles.Tile getTileType(int tileX, int tileY) {
		return super.getTileType(Math.floorDiv(tileX, STEP), Math.floorDiv(tileY, STEP));
	}

	public long getRandomSeed(int tileX, int tileY) {
		return seed(tileX, tileY);
	}

	// World coordinates, four units a tile.
	public float getInterpolatedHeight(float x, float y) {
		return interpolate(x / 4.0f / STEP, y / 4.0f / STEP);
	}
}
