// Stand-in for the game client's GameCrashedException: only what the mod uses.
package com.torrodex.client;

// Ends the game with a message for the player.
public class GameCrashedException extends RuntimeException {
	private GameCrashedException(String message) {
		super(message);
	}

	public static GameCrashedException forCrash(String message) {
		return new GameCrashedException(message);
	}
}
