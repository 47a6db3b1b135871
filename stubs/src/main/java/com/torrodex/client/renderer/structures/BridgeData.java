// Stand-in for the game client's BridgeData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class BridgeData extends StructureData {
}
