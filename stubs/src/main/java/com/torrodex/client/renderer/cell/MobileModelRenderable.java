// Stand-in for the game client's MobileModelRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class MobileModelRenderable extends CreatureCellRenderable {
}
