// Stand-in for the game client's WallData: only what the mod uses.
package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;

public class WallData extends StructureData {
	protected Color wallColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);

	public WallData(long id, int tileX, int tileY, int layer, float hPos) {
		super(id, tileX, tileY, layer, hPos);
	}

	public void render(Queue queue, ModelRenderMode mode) {
		renderClose(queue, 0, wallColor, mode);
	}

	/** Queues the close-up model in the given colour; the stand-in draws nothing. */
	protected void renderClose(Queue queue, int lod, Color color, ModelRenderMode mode) {
	}
}
