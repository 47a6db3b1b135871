// Stand-in for the game client's ProjectileCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class ProjectileCellRenderable {
}
