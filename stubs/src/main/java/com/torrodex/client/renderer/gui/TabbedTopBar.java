// Stand-in for the game client's TabbedTopBar: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class TabbedTopBar {
}
