// Stand-in for the game client's movement checker (the type of PlayerObj.movementChecker).
package com.torrodex.client.game;

public class MovementChecker {
	// Sea level everywhere in the stand-in world.
	public float getWaterLevel(float x, float y) {
		return 0.0f;
	}
}
