// Stand-in for the game client's per-tick interpolated value (CreatureCellRenderable.interTickPos): only what the mod uses.
package com.torrodex.client.renderer.cell;

/** A value that moves from its last tick's value to the current one over a frame. */
public class InterpolatedValue {
	private float previous;
	private float value;

	public void set(float value) {
		this.previous = this.value;
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	/** How far the value moved in the last tick. */
	public float getDelta() {
		return value - previous;
	}

	public float getValue(float alpha) {
		return previous + (value - previous) * alpha;
	}
}
