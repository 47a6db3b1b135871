// Stand-in for the game client's SeasonManager: only what the mod uses.
package com.torrodex.client.game;

public class SeasonManager {
	public static enum Season {
	}
}
