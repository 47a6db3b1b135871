// Stand-in for the game client's AbstractTab: only what the mod uses.
package com.torrodex.client.renderer.gui;

public abstract class AbstractTab {
	public final String name;
	public ChatPanelComponent owner;
	public final TabButton tabButton;
	protected boolean hasNewMessages;
	protected boolean opened;
	protected boolean hidden;
	protected boolean floating;

	protected AbstractTab(String name, ChatPanelComponent owner) {
		this.name = name;
		this.owner = owner;
		this.tabButton = new TabButton(name, this);
	}

	public boolean isCloseable() {
		return true;
	}

	public boolean isFloating() {
		return floating;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isOpened() {
		return opened;
	}

	public void select() {
		hasNewMessages = false;
		if (owner != null) {
			owner.setActiveTab(this);
		}
	}
}
