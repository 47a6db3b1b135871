// Stand-in for the game client's ModelDataBounds: only what the mod uses.
package com.torrodex.client.renderer.model;

/** A model's axis-aligned bounds: x and y across, h up. */
public class ModelDataBounds {
	private final float x0, x1, y0, y1, h0, h1;

	public ModelDataBounds(float x0, float x1, float y0, float y1, float h0, float h1) {
		this.x0 = x0;
		this.x1 = x1;
		this.y0 = y0;
		this.y1 = y1;
		this.h0 = h0;
		this.h1 = h1;
	}

	public float getX0() {
		return x0;
	}

	public float getX1() {
		return x1;
	}

	public float getY0() {
		return y0;
	}

	public float getY1() {
		return y1;
	}

	public float getH0() {
		return h0;
	}

	public float getH1() {
		return h1;
	}

	/** The bounds of this box's eight corners transformed by a column-major 4x4 matrix (x, h, y order). */
	public ModelDataBounds rotate(float[] m) {
		float nx0 = Float.MAX_VALUE, nx1 = -Float.MAX_VALUE, ny0 = Float.MAX_VALUE, ny1 = -Float.MAX_VALUE, nh0 = Float.MAX_VALUE, nh1 = -Float.MAX_VALUE;
		for (int i = 0; i < 8; i++) {
			float x = (i & 1) == 0 ? x0 : x1;
			float h = (i & 2) == 0 ? h0 : h1;
			float y = (i & 4) == 0 ? y0 : y1;
			float tx = m[0] * x + m[4] * h + m[8] * y + m[12];
			float th = m[1] * x + m[5] * h + m[9] * y + m[13];
			float ty = m[2] * x + m[6] * h + m[10] * y + m[14];
			nx0 = Math.min(nx0, tx);
			nx1 = Math.max(nx1, tx);
			nh0 = Math.min(nh0, th);
			nh1 = Math.max(nh1, th);
			ny0 = Math.min(ny0, ty);
			ny1 = Math.max(ny1, ty);
		}
		return new ModelDataBounds(nx0, nx1, ny0, ny1, nh0, nh1);
	}
}
