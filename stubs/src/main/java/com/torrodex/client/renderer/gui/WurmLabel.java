// Stand-in for the game client's WurmLabel: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmLabel extends FlexComponent {
	public WurmLabel(String text) {
		super(text);
	}
}
