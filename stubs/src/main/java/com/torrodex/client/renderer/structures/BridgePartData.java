// Stand-in for the game client's BridgePartData: only what the mod uses.
package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.shared.constants.StructureConstants;

/** One tile of a bridge. */
public class BridgePartData extends StructureData {
	protected final byte roadType;
	private final float slope;
	private final StructureConstants.FloorState state;

	public BridgePartData(long id, int tileX, int tileY, int layer, float hPos, byte roadType, float slope, StructureConstants.FloorState state) {
		super(id, tileX, tileY, layer, hPos);
		this.roadType = roadType;
		this.slope = slope;
		this.state = state;
	}

	public float getSlope() {
		return slope;
	}

	public boolean isCompleted() {
		return state == StructureConstants.FloorState.COMPLETED;
	}

	public void render(Queue queue) {
		if (isCompleted()) {
			renderPaving(queue);
		}
	}

	protected void renderPaving(Queue queue) {
	}
}
