// Stand-in for the game client's SimpleTextFont: only what the mod uses.
package com.torrodex.client.renderer.gui.text;

public class SimpleTextFont extends TextFont {
}
