// Stand-in for the game client's AbstractTab: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class AbstractTab {
}
