// Stand-in for the game client's CaveCorner: only what the mod uses.
package com.torrodex.client.renderer.cave;

public class CaveCorner {
}
