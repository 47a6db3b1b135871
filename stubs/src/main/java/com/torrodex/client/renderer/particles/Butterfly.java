// Stand-in for the game client's Butterfly: only what the mod uses.
package com.torrodex.client.renderer.particles;

import java.util.Random;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.light.MasterLightManager;

/** Ambient fauna: wanders at random around where it was made. */
public class Butterfly extends Particle {
	protected final MasterLightManager lightManager;
	protected final Random random;
	protected final ParticleValue rot = new ParticleValue(0.0f);
	protected final ParticleValue flapRot = new ParticleValue(0.0f);

	public Butterfly(World world, MasterLightManager lightManager, float x, float y, float h) {
		this(world, lightManager, x, y, h, new Random());
	}

	public Butterfly(World world, MasterLightManager lightManager, float x, float y, float h, Random random) {
		super(world, x, y, h);
		this.lightManager = lightManager;
		this.random = random;
		this.lifeTime = 600 + random.nextInt(600);
	}

	@Override
	public boolean gameTick() {
		xa += (random.nextFloat() - 0.5f) * 0.02f;
		ya += (random.nextFloat() - 0.5f) * 0.02f;
		rot.setValue((float) Math.toDegrees(Math.atan2(ya, xa)));
		flapRot.setValue((flapRot.getValue() + 30.0f) % 360.0f);
		return super.gameTick();
	}

	@Override
	public void render(Queue queue, float alpha) {
	}
}
