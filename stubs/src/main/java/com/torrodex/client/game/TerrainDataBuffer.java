// Stand-in for the game client's TerrainDataBuffer: only what the mod uses.
package com.torrodex.client.game;

public class TerrainDataBuffer {
}
