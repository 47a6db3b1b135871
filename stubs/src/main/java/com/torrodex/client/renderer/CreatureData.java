// Stand-in for the game client's CreatureData: only what the mod uses.
package com.torrodex.client.renderer;

public class CreatureData {
	private final String name;
	private final boolean floating;

	public CreatureData(String name, boolean floating) {
		this.name = name;
		this.floating = floating;
	}

	public String getName() {
		return name;
	}

	public boolean isFloating() {
		return floating;
	}
}
