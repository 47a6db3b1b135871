// Stand-in for the game client's PickableUnit: only what the mod uses.
package com.torrodex.client.renderer;

public class PickableUnit {
	public long getId() {
		return -1L;
	}

	public String getHoverName() {
		return "";
	}

	public void getHoverDescription(PickData pickData) {
	}
}
