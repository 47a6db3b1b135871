// Stand-in for the game client's DraggableComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.resources.textures.Texture;

// Something held on the mouse while dragging, such as an inventory item.
public class DraggableComponent {
	private final String name;
	private final Texture icon;

	public DraggableComponent(String name, Texture icon) {
		this.name = name;
		this.icon = icon;
	}

	public Texture getIcon() {
		return icon;
	}

	public void getHoverDescription(PickData pickData) {
		pickData.addText(name);
	}
}
