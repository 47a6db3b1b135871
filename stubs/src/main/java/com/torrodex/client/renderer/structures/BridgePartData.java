// Stand-in for the game client's BridgePartData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class BridgePartData extends StructureData {
}
