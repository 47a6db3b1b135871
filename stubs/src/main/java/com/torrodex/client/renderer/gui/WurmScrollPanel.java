// Stand-in for the game client's WurmScrollPanel: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmScrollPanel extends WurmComponent {
	public static class VScrollBar {
	}
}
