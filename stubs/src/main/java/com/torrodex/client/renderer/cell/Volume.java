// Stand-in for the game client's Volume: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class Volume {
}
