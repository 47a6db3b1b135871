// Stand-in for the game client's MovementSound: only what the mod uses.
package com.torrodex.client.sound;

public class MovementSound {
	public static enum MovementType {
		WALK;
	}
}
