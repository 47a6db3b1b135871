// Stand-in for the game client's Planet: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.renderer.RenderVector;

/** A sun or moon: its angle above the horizon and the direction towards it. */
public class Planet {
	private float theta;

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
}
