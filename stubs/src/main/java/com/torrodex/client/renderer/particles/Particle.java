// Stand-in for the game client's Particle: only what the mod uses.
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

/** A moving point with a velocity (xa, ya, ha), ticked until gameTick returns false. */
public class Particle {
	protected final World world;
	protected final ParticleValue x;
	protected final ParticleValue y;
	protected final ParticleValue h;
	protected float xa;
	protected float ya;
	protected float ha;
	protected int age;
	protected int lifeTime = 100;

	public Particle(World world, float x, float y, float h) {
		this.world = world;
		this.x = new ParticleValue(x);
		this.y = new ParticleValue(y);
		this.h = new ParticleValue(h);
	}

	public boolean gameTick() {
		x.setValue(x.getValue() + xa);
		y.setValue(y.getValue() + ya);
		h.setValue(h.getValue() + ha);
		return ++age < lifeTime;
	}

	public void render(Queue queue, float alpha) {
	}

	public void delete() {
	}

	public float getXValue() {
		return x.getValue();
	}

	public float getYValue() {
		return y.getValue();
	}

	public float getHValue() {
		return h.getValue();
	}

	public float getXValue(float alpha) {
		return x.getValue(alpha);
	}

	public float getYValue(float alpha) {
		return y.getValue(alpha);
	}

	public float getHValue(float alpha) {
		return h.getValue(alpha);
	}
}
