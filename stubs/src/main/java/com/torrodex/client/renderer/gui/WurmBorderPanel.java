// Stand-in for the game client's WurmBorderPanel: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmBorderPanel extends FlexComponent {
}
