// Stand-in for the game client's InventoryWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class InventoryWindow extends WWindow {
	private final InventoryListComponent inventoryListComponent;

	public InventoryWindow(String name) {
		super(name);
		inventoryListComponent = new InventoryListComponent("inventory " + name);
		setComponent(inventoryListComponent);
	}

	public InventoryListComponent getInventoryListComponent() {
		return inventoryListComponent;
	}
}
