// Stand-in for the game client's TerrainRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain;

public class TerrainRenderer {
}
