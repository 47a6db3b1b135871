// Stand-in for the game client's CreatureCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class CreatureCellRenderable extends CellRenderable {
}
