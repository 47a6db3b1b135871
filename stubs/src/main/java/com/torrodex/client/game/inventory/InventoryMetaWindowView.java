// Stand-in for the game client's InventoryMetaWindowView: only what the mod uses.
package com.torrodex.client.game.inventory;

// One inventory window's contents: a tree below its root item.
public class InventoryMetaWindowView {
	private final InventoryMetaItem rootItem;

	public InventoryMetaWindowView(InventoryMetaItem rootItem) {
		this.rootItem = rootItem;
	}

	public InventoryMetaItem getRootItem() {
		return rootItem;
	}
}
