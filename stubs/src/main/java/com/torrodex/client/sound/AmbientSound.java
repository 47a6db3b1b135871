// Stand-in for the game client's AmbientSound: only what the mod uses.
package com.torrodex.client.sound;

// The background sound set, chosen again when the player's surroundings change.
public class AmbientSound {
	private boolean needsUpdate;

	// changed: pick the sounds now; layerChanged: pick them on the next update.
	public void update(boolean changed, boolean layerChanged) {
		if (changed) {
			needsUpdate = false;
		} else if (layerChanged) {
			needsUpdate = true;
		}
	}
}
