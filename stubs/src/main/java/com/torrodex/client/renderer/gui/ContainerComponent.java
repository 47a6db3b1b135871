// Stand-in for the game client's ContainerComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.gui.text.TextFont;

public class ContainerComponent extends FlexComponent {
	public int sizeFlags;
	public final TextFont text = TextFont.getText();

	public ContainerComponent(String name) {
		super(name);
	}

	@Override
	public FlexComponent getComponentAt(int xMouse, int yMouse) {
		return contains(xMouse, yMouse) ? this : null;
	}
}
