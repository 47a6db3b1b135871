// Stand-in for the game client's CaveTriangle: only what the mod uses.
package com.torrodex.client.renderer.cave;

public class CaveTriangle {
}
