// Stand-in for the game client's FenceData: only what the mod uses.
package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;

public class FenceData extends StructureData {
	protected Color fenceColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);

	public FenceData(long id, int tileX, int tileY, int layer, float hPos) {
		super(id, tileX, tileY, layer, hPos);
	}

	public void render(Queue queue, ModelRenderMode mode) {
		renderClose(queue, 0, fenceColor, mode);
	}

	/** Queues the close-up model in the given colour; the stand-in draws nothing. */
	protected void renderClose(Queue queue, int lod, Color color, ModelRenderMode mode) {
	}
}
