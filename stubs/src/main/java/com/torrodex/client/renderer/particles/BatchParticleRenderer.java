// Stand-in for the game client's BatchParticleRenderer: only what the mod uses.
package com.torrodex.client.renderer.particles;

import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.weather.Weather;

/** Draws the blended particles in batches; the stand-in only walks them. */
public class BatchParticleRenderer {
	protected final World world;
	protected final List<AlphaParticle> alphaParticles = new ArrayList<AlphaParticle>();
	protected final List<CustomParticle> customParticles = new ArrayList<CustomParticle>();
	private float alpha;

	public BatchParticleRenderer(World world) {
		this.world = world;
	}

	/** queues: a Queue[] of the pass; [0] takes the blended particles, [1] the custom ones. */
	public void execute(Object queues) {
		Queue[] pass = (Queue[]) queues;
		// Clouds thin out the light the particles are lit by.
		float light = 1.0f - 0.3f * Weather.getInstance().getCloudiness();
		if (light > 0.0f) {
			renderAlphaParticles(pass[0]);
		}
		renderCustomParticles(pass[1]);
	}

	private void renderCustomParticles(Queue queue) {
		for (CustomParticle p : customParticles) {
			if (p.isAlive() && p.isVisible()) {
				Primitive prim = queue.reservePrimitive();
				prim.texture[0] = p.getTexture();
				prim.setColor(p.getR(), p.getG(), p.getB(), p.getA());
				queue.queue(prim, p.getMatrix());
			}
		}
	}

	protected void renderAlphaParticles(Queue queue) {
		for (AlphaParticle p : alphaParticles) {
			p.isVisible(null, alpha);
		}
	}
}
