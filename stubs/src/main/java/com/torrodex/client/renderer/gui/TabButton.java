// Stand-in for the game client's TabButton: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public class TabButton extends WButton {
	public final AbstractTab tab;
	public boolean isDown;

	public TabButton(String label, AbstractTab tab) {
		super(label);
		this.tab = tab;
		setSize(label.length() * 7 + 12, 18);
	}

	public void setLabel(String label) {
		this.label = label;
		setSize(label.length() * 7 + 12, height);
	}

	public void setDown(boolean down) {
		this.isDown = down;
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		float shade = isDown ? 0.35f : 0.2f;
		fillRect(queue, shade, shade, shade, alpha, x, y, width, height);
	}

	// Right click opens the tab's menu.
	@Override
	protected void rightPressed(int xMouse, int yMouse, int clickCount) {
		if (hud == null || tab == null) {
			return;
		}
		WurmPopup popup = new WurmPopup("tab menu " + tab.name, tab.name, xMouse, yMouse, false);
		hud.showPopupComponent(popup);
	}
}
