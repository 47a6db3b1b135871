// Stand-in for the game client's TreeListItem: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class TreeListItem {
	private final String name;
	private boolean rendered;

	public TreeListItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	// Marks the item as shown, so its details get fetched.
	public void isBeingRenderered() {
		rendered = true;
	}
}
