// Stand-in for the game client's TextFont: only what the mod uses.
package com.torrodex.client.renderer.gui.text;

public class TextFont {
}
