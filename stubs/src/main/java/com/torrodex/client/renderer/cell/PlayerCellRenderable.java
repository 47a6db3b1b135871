// Stand-in for the game client's PlayerCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class PlayerCellRenderable {
}
