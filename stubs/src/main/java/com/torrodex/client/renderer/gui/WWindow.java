// Stand-in for the game client's WWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WWindow {
	public static class Middle {
	}
	public static class SideBar {
	}
	public static class SouthBar {
	}
}
