// Stand-in for the game client's CaveTileData: only what the mod uses.
package com.torrodex.client.renderer.cave;

public class CaveTileData {
}
