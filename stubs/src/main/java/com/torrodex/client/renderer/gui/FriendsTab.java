// Stand-in for the game client's FriendsTab: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class FriendsTab extends AbstractTab {
	public FriendsTab(String name, ChatPanelComponent owner) {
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
