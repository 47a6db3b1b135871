// Stand-in for the game client's InventoryListComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class InventoryListComponent extends FlexComponent {
	public final WurmTreeList<TreeListItem> itemList;

	public InventoryListComponent(String name) {
		super(name);
		this.itemList = new WurmTreeList<>(name);
		this.itemList.parent = this;
	}

	@Override
	public void setLocation(int x, int y, int width, int height) {
		super.setLocation(x, y, width, height);
		itemList.setLocation(x, y, width, height);
	}

	@Override
	public java.util.List<WurmComponent> getParts() {
		return java.util.Collections.<WurmComponent>singletonList(itemList);
	}

	@Override
	public WurmComponent getComponentAt(int xMouse, int yMouse) {
		return contains(xMouse, yMouse) ? itemList.getComponentAt(xMouse, yMouse) : null;
	}
}
