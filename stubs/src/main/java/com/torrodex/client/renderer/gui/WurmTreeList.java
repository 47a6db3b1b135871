// Stand-in for the game client's WurmTreeList: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmTreeList<T> extends FlexComponent {
	public static class TreeListPanel {
	}
}
