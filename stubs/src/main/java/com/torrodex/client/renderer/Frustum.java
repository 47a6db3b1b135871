// Stand-in for the game client's Frustum: only what the mod uses.
package com.torrodex.client.renderer;

public class Frustum {
	public static Frustum mainFrustum = new Frustum(true, false, false);
	public static Frustum reflectionFrustum = new Frustum(false, true, false);

	// The last view matrix the frustum was built from, column-major.
	public final float[] modelviewMatrix = new float[16];
	public boolean surfaceVisible = true;

	// Six planes a, b, c, d with inward normals; all zero means "accept everything".
	private final float[][] planes = new float[6][4];

	public Frustum(boolean main, boolean reflection, boolean shadow) {
		new Matrix().get(modelviewMatrix);
	}

	public void updateFrustum(Matrix projection, Matrix view) {
		view.get(modelviewMatrix);
		Matrix clip = new Matrix();
		Matrix.mult(projection, view, clip);
		float[] c = new float[16];
		clip.get(c);
		for (int i = 0; i < 3; i++) {
			for (int s = 0; s < 2; s++) {
				float[] p = planes[i * 2 + s];
				float sign = s == 0 ? 1.0f : -1.0f;
				for (int k = 0; k < 4; k++) {
					p[k] = c[k * 4 + 3] + sign * c[k * 4 + i];
				}
				float len = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
				if (len > 0.0f) {
					for (int k = 0; k < 4; k++) {
						p[k] /= len;
					}
				}
			}
		}
	}

	// 0 = outside, 1 = intersecting, 2 = fully inside.
	public int sphereInFrustum(float x, float y, float z, float radius) {
		int result = 2;
		for (float[] p : planes) {
			float d = p[0] * x + p[1] * y + p[2] * z + p[3];
			if (d < -radius) {
				return 0;
			}
			if (d < radius) {
				result = 1;
			}
		}
		return result;
	}
}
