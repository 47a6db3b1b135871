// Stand-in for the game client's MineDoorData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class MineDoorData {
}
