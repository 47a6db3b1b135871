// Stand-in for the game client's TerrainUtilities: only what the mod uses.
package com.torrodex.shared.util;

public class TerrainUtilities {
	// A fixed hash of the tile, so a tile always gets the same tree placement.
	private static int hash(int x, int y, int salt) {
		int h = x * 73856093 ^ y * 19349663 ^ salt * 83492791;
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		return h ^ h >>> 15;
	}

	// Offset of the tree inside its tile, 0.2..0.8 of the tile.
	public static float getTreePosX(int tileX, int tileY) {
		return 0.2f + 0.6f * ((hash(tileX, tileY, 1) & 0xFFFF) / 65535.0f);
	}

	public static float getTreePosY(int tileX, int tileY) {
		return 0.2f + 0.6f * ((hash(tileX, tileY, 2) & 0xFFFF) / 65535.0f);
	}

	// Rotation of the tree in degrees.
	public static float getTreeRotation(int tileX, int tileY) {
		return 360.0f * ((hash(tileX, tileY, 3) & 0xFFFF) / 65536.0f);
	}
}
