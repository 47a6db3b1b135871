// Stand-in for the game client's ItemPlacer: only what the mod uses.
package com.torrodex.client.renderer;

public class ItemPlacer {
	private boolean active;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
