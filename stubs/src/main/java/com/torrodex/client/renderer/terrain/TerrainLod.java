// Stand-in for the game client's TerrainLod: only what the mod uses.
package com.torrodex.client.renderer.terrain;

public class TerrainLod {
}
