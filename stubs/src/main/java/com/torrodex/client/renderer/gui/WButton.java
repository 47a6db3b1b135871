// Stand-in for the game client's WButton: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WButton extends FlexComponent {
	public String label;
	public float rText = 1.0f;
	public float gText = 1.0f;
	public float bText = 1.0f;
	protected boolean isClosing;
	protected boolean isCloseHovered;

	public WButton(String label) {
		super(label);
		this.label = label;
	}

	@Override
	protected void leftReleased(int xMouse, int yMouse) {
		isClosing = false;
		isCloseHovered = false;
	}
}
