// Stand-in for the game client's ItemListWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class ItemListWindow extends WWindow {
	public ItemListWindow(String name) {
		super(name);
		setComponent(new InventoryListComponent("item list " + name));
	}
}
