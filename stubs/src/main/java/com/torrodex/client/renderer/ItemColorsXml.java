// Stand-in for the game client's ItemColorsXml: only what the mod uses.
package com.torrodex.client.renderer;

public class ItemColorsXml {
}
