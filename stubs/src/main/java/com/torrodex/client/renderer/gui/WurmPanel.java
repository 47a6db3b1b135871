// Stand-in for the game client's WurmPanel: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmPanel extends FlexComponent {
	public WurmPanel(String name) {
		super(name);
	}
}
