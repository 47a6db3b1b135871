// Stand-in for the game client's WurmTabPanel: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmTabPanel {
}
