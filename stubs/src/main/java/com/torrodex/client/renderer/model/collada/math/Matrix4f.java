// Stand-in for the game client's Matrix4f (collada maths): only what the mod uses.
package com.torrodex.client.renderer.model.collada.math;

import com.torrodex.math.Vector3f;

/** A 4x4 row-major matrix: mRC is row R, column C; the translation is in m03, m13, m23. */
public class Matrix4f {
	public float m00 = 1, m01, m02, m03;
	public float m10, m11 = 1, m12, m13;
	public float m20, m21, m22 = 1, m23;
	public float m30, m31, m32, m33 = 1;

	public Matrix4f() {
	}

	public void set(Matrix4f o) {
		m00 = o.m00; m01 = o.m01; m02 = o.m02; m03 = o.m03;
		m10 = o.m10; m11 = o.m11; m12 = o.m12; m13 = o.m13;
		m20 = o.m20; m21 = o.m21; m22 = o.m22; m23 = o.m23;
		m30 = o.m30; m31 = o.m31; m32 = o.m32; m33 = o.m33;
	}

	public void setIdentity() {
		set(new Matrix4f());
	}

	public boolean isIdentity() {
		return m00 == 1 && m01 == 0 && m02 == 0 && m03 == 0
				&& m10 == 0 && m11 == 1 && m12 == 0 && m13 == 0
				&& m20 == 0 && m21 == 0 && m22 == 1 && m23 == 0
				&& m30 == 0 && m31 == 0 && m32 == 0 && m33 == 1;
	}

	/** store = this * in; store may be this or in. */
	public Matrix4f mult(Matrix4f in, Matrix4f store) {
		float[] a = toArray(this), b = toArray(in), r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				float s = 0;
				for (int k = 0; k < 4; k++) {
					s += a[i * 4 + k] * b[k * 4 + j];
				}
				r[i * 4 + j] = s;
			}
		}
		store.m00 = r[0]; store.m01 = r[1]; store.m02 = r[2]; store.m03 = r[3];
		store.m10 = r[4]; store.m11 = r[5]; store.m12 = r[6]; store.m13 = r[7];
		store.m20 = r[8]; store.m21 = r[9]; store.m22 = r[10]; store.m23 = r[11];
		store.m30 = r[12]; store.m31 = r[13]; store.m32 = r[14]; store.m33 = r[15];
		return store;
	}

	/** store = this * (v, 1); store may be v. */
	public Vector3f mult(Vector3f v, Vector3f store) {
		float x = m00 * v.x + m01 * v.y + m02 * v.z + m03;
		float y = m10 * v.x + m11 * v.y + m12 * v.z + m13;
		float z = m20 * v.x + m21 * v.y + m22 * v.z + m23;
		return store.set(x, y, z);
	}

	private static float[] toArray(Matrix4f m) {
		return new float[] { m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33 };
	}
}
