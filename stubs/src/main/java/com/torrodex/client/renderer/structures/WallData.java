// Stand-in for the game client's WallData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class WallData {
}
