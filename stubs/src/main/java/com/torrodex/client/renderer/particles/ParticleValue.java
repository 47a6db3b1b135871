// Stand-in for the game client's interpolated particle value (AlphaParticle.getA() and the like): only what the mod uses.
package com.torrodex.client.renderer.particles;

/** A value kept for the last two ticks, read in between with an alpha from 0 to 1. */
public class ParticleValue {
	private float previous;
	private float value;

	public ParticleValue(float value) {
		this.previous = value;
		this.value = value;
	}

	public void setValue(float value) {
		this.previous = this.value;
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	public float getValue(float alpha) {
		return previous + (value - previous) * alpha;
	}
}
