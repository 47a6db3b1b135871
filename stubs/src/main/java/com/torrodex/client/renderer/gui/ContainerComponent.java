// Stand-in for the game client's ContainerComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.gui.text.TextFont;

public class ContainerComponent extends FlexComponent {
	public int sizeFlags;
	public final TextFont text = TextFont.getText();

	public ContainerComponent(String name) {
		super(name);
	}

	// A new place or size lays the content out again.
	@Override
	public void setLocation(int x, int y, int width, int height) {
		super.setLocation(x, y, width, height);
		performLayout();
	}

	void performLayout() {
	}

	@Override
	public FlexComponent getComponentAt(int xMouse, int yMouse) {
		return contains(xMouse, yMouse) ? this : null;
	}
}
