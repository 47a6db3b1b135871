// Stand-in for the game client's AttachedCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class AttachedCellRenderable {
}
