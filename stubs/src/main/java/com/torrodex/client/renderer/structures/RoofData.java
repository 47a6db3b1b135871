// Stand-in for the game client's RoofData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class RoofData extends StructureData {
}
