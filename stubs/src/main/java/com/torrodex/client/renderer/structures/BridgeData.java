// Stand-in for the game client's BridgeData: only what the mod uses.
package com.torrodex.client.renderer.structures;

import java.util.HashMap;
import java.util.Map;

/** A bridge: its parts by id. */
public class BridgeData extends StructureData {
	private final Map<Long, BridgePartData> bridgeParts = new HashMap<Long, BridgePartData>();

	public BridgeData(long id, int tileX, int tileY, int layer, float hPos) {
		super(id, tileX, tileY, layer, hPos);
	}

	public void addBridgePart(BridgePartData part) {
		bridgeParts.put(part.getId(), part);
	}

	public Map<Long, BridgePartData> getBridgeParts() {
		return bridgeParts;
	}
}
