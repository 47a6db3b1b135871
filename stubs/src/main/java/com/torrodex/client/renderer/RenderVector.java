// Stand-in for the game client's RenderVector: only what the mod uses.
package com.torrodex.client.renderer;

public class RenderVector {
	private float x;
	private float y;
	private float z;

	public RenderVector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}
}
