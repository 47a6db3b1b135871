// Stand-in for the game client's Planet: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.renderer.RenderVector;

/** A sun or moon: its angle above the horizon, the direction towards it, its apparent size and tint. */
public class Planet {
	private final float size;
	private final float r;
	private final float g;
	private final float b;
	private float theta;

	public Planet() {
		this(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/** size: apparent size in the sky; r, g, b: the tint the planet is drawn with. */
	public Planet(float size, float r, float g, float b) {
		this.size = size;
		this.r = r;
		this.g = g;
		this.b = b;
	}

	/** theta: angle from the horizon in radians, 0 at sunrise, pi/2 at noon. */
	public void setTheta(float theta) {
		this.theta = theta;
	}

	public float getTheta() {
		return theta;
	}

	public RenderVector getVector() {
		return new RenderVector((float) Math.cos(theta), (float) Math.sin(theta), 0.0f);
	}

	public float getSize() {
		return size;
	}

	public float getR() {
		return r;
	}

	public float getG() {
		return g;
	}

	public float getB() {
		return b;
	}
}
