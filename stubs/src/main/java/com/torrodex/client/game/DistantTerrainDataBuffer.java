// Stand-in for the game client's DistantTerrainDataBuffer: only what the mod uses.
package com.torrodex.client.game;

public class DistantTerrainDataBuffer extends TerrainDataBuffer {
}
