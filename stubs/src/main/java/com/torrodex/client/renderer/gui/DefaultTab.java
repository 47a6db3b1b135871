// Stand-in for the game client's DefaultTab: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class DefaultTab extends AbstractTab {
	public DefaultTab(String name, ChatPanelComponent owner) {
		super(name, owner);
	}
}
