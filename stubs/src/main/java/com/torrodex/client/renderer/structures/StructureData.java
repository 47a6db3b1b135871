// Stand-in for the game client's StructureData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class StructureData {
}
