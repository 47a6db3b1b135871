// Stand-in for the game client's CaveTileData: only what the mod uses.
package com.torrodex.client.renderer.cave;

import com.torrodex.client.game.World;

/** Builds the cave walls, floor and ceiling of the tiles around the player. */
public class CaveTileData {
	protected final World world;

	public CaveTileData(World world) {
		this.world = world;
	}
}
