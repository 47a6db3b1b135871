// Stand-in for the game client's Quaternion (collada maths): only what the mod uses.
package com.torrodex.client.renderer.model.collada.math;

import com.torrodex.math.Vector3f;

public class Quaternion {
	public float x, y, z, w = 1;

	public Quaternion() {
	}

	/** Sets this to the rotation of a 3x3 rotation matrix given row by row. */
	public Quaternion fromRotationMatrix(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
		float t = m00 + m11 + m22;
		if (t >= 0) {
			float s = (float) Math.sqrt(t + 1);
			w = 0.5f * s;
			s = 0.5f / s;
			x = (m21 - m12) * s;
			y = (m02 - m20) * s;
			z = (m10 - m01) * s;
		} else if (m00 > m11 && m00 > m22) {
			float s = (float) Math.sqrt(1.0f + m00 - m11 - m22);
			x = s * 0.5f;
			s = 0.5f / s;
			y = (m10 + m01) * s;
			z = (m02 + m20) * s;
			w = (m21 - m12) * s;
		} else if (m11 > m22) {
			float s = (float) Math.sqrt(1.0f + m11 - m00 - m22);
			y = s * 0.5f;
			s = 0.5f / s;
			x = (m10 + m01) * s;
			z = (m21 + m12) * s;
			w = (m02 - m20) * s;
		} else {
			float s = (float) Math.sqrt(1.0f + m22 - m00 - m11);
			z = s * 0.5f;
			s = 0.5f / s;
			x = (m02 + m20) * s;
			y = (m21 + m12) * s;
			w = (m10 - m01) * s;
		}
		return this;
	}

	/** res = this * q; res may be this or q. */
	public Quaternion mult(Quaternion q, Quaternion res) {
		float rx = w * q.x + x * q.w + y * q.z - z * q.y;
		float ry = w * q.y - x * q.z + y * q.w + z * q.x;
		float rz = w * q.z + x * q.y - y * q.x + z * q.w;
		float rw = w * q.w - x * q.x - y * q.y - z * q.z;
		res.x = rx;
		res.y = ry;
		res.z = rz;
		res.w = rw;
		return res;
	}

	/** store = v rotated by this; store may be v. */
	public Vector3f mult(Vector3f v, Vector3f store) {
		float ix = w * v.x + y * v.z - z * v.y;
		float iy = w * v.y + z * v.x - x * v.z;
		float iz = w * v.z + x * v.y - y * v.x;
		float iw = -x * v.x - y * v.y - z * v.z;
		return store.set(ix * w + iw * -x + iy * -z - iz * -y,
				iy * w + iw * -y + iz * -x - ix * -z,
				iz * w + iw * -z + ix * -y - iy * -x);
	}
}
