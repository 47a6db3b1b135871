// Stand-in for the game client's FlexComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class FlexComponent extends WurmComponent {
	public FlexComponent(String name) {
		super(name);
	}
}
