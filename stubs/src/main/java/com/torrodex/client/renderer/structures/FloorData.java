// Stand-in for the game client's FloorData: only what the mod uses.
package com.torrodex.client.renderer.structures;

import com.torrodex.shared.constants.StructureConstants;

public class FloorData extends StructureData {
	private final StructureConstants.FloorType type;
	private final StructureConstants.FloorState state;

	public FloorData(long id, int tileX, int tileY, int layer, float hPos, StructureConstants.FloorType type, StructureConstants.FloorState state) {
		super(id, tileX, tileY, layer, hPos);
		this.type = type;
		this.state = state;
	}

	public StructureConstants.FloorType getType() {
		return type;
	}

	public boolean isCompleted() {
		return state == StructureConstants.FloorState.COMPLETED;
	}
}
