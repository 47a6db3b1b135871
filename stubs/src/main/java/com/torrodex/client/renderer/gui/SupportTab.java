// Stand-in for the game client's SupportTab: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class SupportTab {
}
