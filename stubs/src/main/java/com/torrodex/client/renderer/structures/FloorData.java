// Stand-in for the game client's FloorData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class FloorData extends StructureData {
}
