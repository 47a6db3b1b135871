// Stand-in for the game client's ItemPlacer: only what the mod uses.
package com.torrodex.client.renderer;

public class ItemPlacer {
}
