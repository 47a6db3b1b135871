// Stand-in for the game client's TerrainTexture: only what the mod uses.
package com.torrodex.client.renderer.terrain;

public class TerrainTexture {
}
