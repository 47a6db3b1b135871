// Stand-in for the game client's WButton: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WButton {
}
