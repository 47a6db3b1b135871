// Stand-in for the game client's SupportTab: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class SupportTab extends AbstractTab {
	public SupportTab(String name, ChatPanelComponent owner) {
		super(name, owner);
	}

	@Override
	public boolean isCloseable() {
		return false;
	}

	public void toggleFloat() {
		floating = !floating;
	}
}
