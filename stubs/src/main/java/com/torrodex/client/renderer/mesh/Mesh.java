// Stand-in for the game client's Mesh: only what the mod uses.
package com.torrodex.client.renderer.mesh;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;

/** Static geometry (structure parts) with levels of detail; queues one primitive per draw, draws nothing. */
public class Mesh {
	public static enum LODLevel {
		NONE, LOD1, LOD2, LOD3;
	}

	public void render(Queue queue, Matrix model, Color color, Color secondaryColor, RenderState state, ModelRenderMode mode, int pass, float alpha, LODLevel lod) {
		Primitive p = queue.reservePrimitive();
		p.type = Primitive.Type.TRIANGLES;
		if (state != null) {
			p.copyStateFrom(state);
		}
		p.setColor(color);
		p.a *= alpha;
		p.secondaryColor = secondaryColor;
		p.nolight = mode == ModelRenderMode.RENDER_SHADOW;
		queue.queue(p, model);
	}

	/** Queues the mesh into a shadow map pass. */
	public void renderSoftShadow(Queue queue) {
		render(queue, null, Color.WHITE, null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_SHADOW, 0, 1.0f, LODLevel.NONE);
	}
}
