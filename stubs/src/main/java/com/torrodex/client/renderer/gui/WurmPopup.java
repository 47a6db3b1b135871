// Stand-in for the game client's WurmPopup: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmPopup {
	public static class WPopupAbstractButton extends FlexComponent {
	}
	public static class WPopupActionButton extends WurmPopup.WPopupAbstractButton {
	}
	public static class WPopupLiveButton {
	}
}
