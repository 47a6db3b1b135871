// Stand-in for the game client's TreePosition: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class TreePosition {
}
