// Stand-in for the game client's StaticComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class StaticComponent extends WurmComponent {
	public StaticComponent(String name, int x, int y, int width, int height) {
		super(name);
		setLocation(x, y, width, height);
	}

	@Override
	public StaticComponent getComponentAt(int xMouse, int yMouse) {
		return contains(xMouse, yMouse) ? this : null;
	}
}
