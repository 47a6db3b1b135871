// Stand-in for the game client's ParticleRenderer: only what the mod uses.
package com.torrodex.client.renderer.particles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.torrodex.client.renderer.backend.Queue;

/** Keeps the live particles, ticks them and removes those that are done. */
public class ParticleRenderer {
	protected final List<Particle> particles = new ArrayList<Particle>();
	protected final List<AlphaParticle> alphaParticles = new ArrayList<AlphaParticle>();
	private float alpha;

	public void addParticle(Particle particle) {
		if (particle instanceof AlphaParticle) {
			alphaParticles.add((AlphaParticle) particle);
		} else {
			particles.add(particle);
		}
	}

	public void tick() {
		tick(particles);
		tick(alphaParticles);
	}

	private static void tick(List<? extends Particle> list) {
		for (Iterator<? extends Particle> it = list.iterator(); it.hasNext();) {
			Particle p = it.next();
			if (!p.gameTick()) {
				p.delete();
				it.remove();
			}
		}
	}

	/** alpha: the part of a tick passed since the last one, for the particles' positions. */
	public void render(Queue queue, Queue waterQueue, float alpha) {
		this.alpha = alpha;
		renderSolidParticles(queue, waterQueue);
	}

	/** Particles under the water line (height below 0) go to the water queue. */
	public void renderSolidParticles(Queue queue, Queue waterQueue) {
		for (Particle p : particles) {
			p.render(p.getHValue(alpha) < 0.0f ? waterQueue : queue, alpha);
		}
	}
}
