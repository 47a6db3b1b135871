// Stand-in for the game client's NearTerrainDataBuffer: only what the mod uses.
package com.torrodex.client.game;

public class NearTerrainDataBuffer extends TerrainDataBuffer {
}
