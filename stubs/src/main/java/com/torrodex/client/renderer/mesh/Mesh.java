// Stand-in for the game client's Mesh: only what the mod uses.
package com.torrodex.client.renderer.mesh;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;

/** Static geometry (structure parts) with levels of detail. */
public class Mesh {
	public static enum LODLevel {
		NONE, LOD1, LOD2, LOD3;
	}

	public void render(Queue queue, Matrix model, Color color, Color secondaryColor, RenderState state, ModelRenderMode mode, int pass, float alpha, LODLevel lod) {
	}

	public void renderSoftShadow(Queue queue) {
	}
}
