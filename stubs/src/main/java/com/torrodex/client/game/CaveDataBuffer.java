// Stand-in for the game client's CaveDataBuffer: only what the mod uses.
package com.torrodex.client.game;

public class CaveDataBuffer {
}
