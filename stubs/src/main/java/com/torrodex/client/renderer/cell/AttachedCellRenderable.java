// Stand-in for the game client's AttachedCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.backend.Queue;

/** An item held or worn by a creature, drawn at its owner's position. */
public class AttachedCellRenderable extends CellRenderable {
	protected final String itemName;
	protected Color color;
	protected Color secondaryColor;

	public AttachedCellRenderable(String itemName, Color color, Color secondaryColor) {
		this.itemName = itemName;
		this.color = color;
		this.secondaryColor = secondaryColor;
	}

	public String getItemName() {
		return itemName;
	}

	public void render(Queue queue) {
	}

	public void renderTransparent(Queue queue) {
	}

	public void renderEquipment(Queue queue) {
	}
}
