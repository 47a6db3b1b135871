// Stand-in for the game client's InventoryListComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class InventoryListComponent extends FlexComponent {
	public final WurmTreeList<TreeListItem> itemList;

	public InventoryListComponent(String name) {
		super(name);
		this.itemList = new WurmTreeList<>(name);
		this.itemList.parent = this;
	}
}
