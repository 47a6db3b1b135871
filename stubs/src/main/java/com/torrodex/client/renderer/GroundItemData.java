// Stand-in for the game client's GroundItemData: only what the mod uses.
package com.torrodex.client.renderer;

public class GroundItemData {
}
