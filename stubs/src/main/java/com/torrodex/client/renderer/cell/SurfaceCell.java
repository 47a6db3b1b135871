// Stand-in for the game client's SurfaceCell: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class SurfaceCell {
}
