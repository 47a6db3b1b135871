// Stand-in for the game client's PostProcessRenderer: only what the mod uses.
package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;

// Screen effects drawn over the world, such as the red tint when the player is hurt or dead.
public class PostProcessRenderer {
	private final World world;

	public PostProcessRenderer(World world) {
		this.world = world;
	}

	// strength 0..1: how far the screen is tinted.
	public void renderDeadEffect(Queue queue, float strength) {
		if (strength <= 0.0f) {
			return;
		}
		Primitive p = Primitive.createColoredSquare2D(new Color(0.5f, 0.0f, 0.0f, Math.min(1.0f, strength)));
		p.setBlendMode(Primitive.BlendMode.ALPHABLEND);
		queue.queue(p, null);
	}
}
