// Stand-in for the game client's HouseData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class HouseData extends StructureData {
}
