// Stand-in for the game client's Tiles: only what the mod uses.
package com.torrodex.mesh;

public class Tiles {
	public static enum Tile {
	}
}
