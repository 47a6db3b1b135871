// Stand-in for the game client's GroundItemCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class GroundItemCellRenderable extends CellRenderable {
}
