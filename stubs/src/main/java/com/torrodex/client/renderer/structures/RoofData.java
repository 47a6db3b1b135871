// Stand-in for the game client's RoofData: only what the mod uses.
package com.torrodex.client.renderer.structures;

import com.torrodex.shared.constants.StructureConstants;

public class RoofData extends StructureData {
	public StructureConstants.FloorState roofState;

	public RoofData(long id, int tileX, int tileY, int layer, float hPos, StructureConstants.FloorState roofState) {
		super(id, tileX, tileY, layer, hPos);
		this.roofState = roofState;
	}
}
