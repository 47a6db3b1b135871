// Stand-in for the game client's InventoryContainerWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class InventoryContainerWindow extends WWindow {
	public InventoryContainerWindow(String name) {
		super(name);
		setComponent(new WurmTreeList<TreeListItem>("container " + name));
	}
}
