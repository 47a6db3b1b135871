// Stand-in for the game client's Firefly: only what the mod uses.
package com.torrodex.client.renderer.particles;

import java.util.Random;

import com.torrodex.client.game.World;

/** A glowing insect drifting at random. */
public class Firefly extends Particle {
	private final Random random = new Random();

	public Firefly(World world, float x, float y, float h) {
		super(world, x, y, h);
		this.lifeTime = 400 + random.nextInt(400);
	}

	@Override
	public boolean gameTick() {
		xa = (random.nextFloat() - 0.5f) * 0.05f;
		ya = (random.nextFloat() - 0.5f) * 0.05f;
		ha = (random.nextFloat() - 0.5f) * 0.02f;
		return super.gameTick();
	}
}
