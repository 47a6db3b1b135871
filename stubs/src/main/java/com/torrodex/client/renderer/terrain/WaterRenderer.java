// Stand-in for the game client's WaterRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.shaders.Program;

/** The water plane around the player: one flat quad at sea level, drawn with the plain water program. */
public class WaterRenderer {
	private static final Program waterProgram = Program.load("program.water");

	protected final World world;

	public WaterRenderer(World world) {
		this.world = world;
	}

	public void render(Queue queue) {
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.type = Primitive.Type.QUADS;
		p.program = waterProgram;
		p.num = 1;
		queue.queue(p, null);
	}
}
