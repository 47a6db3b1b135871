// Stand-in for the game client's Matrix: only what the mod uses.
package com.torrodex.client.renderer;

import java.nio.FloatBuffer;

import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Transform;

// A 4x4 matrix stored column-major, as GL takes it: m[col * 4 + row]. It is a RenderState so that
// Queue.queue(p, null) keeps meaning the matrix form while the mod can also pass a RenderState.
public class Matrix extends RenderState {
	public static final Matrix identityMatrix = createIdentity();

	private final float[] m = new float[16];
	private final FloatBuffer buffer = BufferUtil.newFloatBuffer(16);

	public Matrix() {
		identity();
	}

	public Matrix(float[] values) {
		set(values);
	}

	public static Matrix createIdentity() {
		return new Matrix();
	}

	public Matrix identity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1.0f : 0.0f;
		}
		return this;
	}

	public Matrix setTranslation(float x, float y, float z) {
		m[12] = x;
		m[13] = y;
		m[14] = z;
		return this;
	}

	public void set(Matrix other) {
		System.arraycopy(other.m, 0, m, 0, 16);
	}

	public void set(float[] values) {
		System.arraycopy(values, 0, m, 0, 16);
	}

	public void get(float[] out) {
		System.arraycopy(m, 0, out, 0, 16);
	}

	public FloatBuffer getBuffer() {
		buffer.clear();
		buffer.put(m);
		buffer.flip();
		return buffer;
	}

	// _mCR is column C, row R: _m30 is the x of the translation.
	private float at(int col, int row) {
		return m[col * 4 + row];
	}

	public float _m00() { return at(0, 0); }
	public float _m01() { return at(0, 1); }
	public float _m02() { return at(0, 2); }
	public float _m03() { return at(0, 3); }
	public float _m10() { return at(1, 0); }
	public float _m11() { return at(1, 1); }
	public float _m12() { return at(1, 2); }
	public float _m13() { return at(1, 3); }
	public float _m20() { return at(2, 0); }
	public float _m21() { return at(2, 1); }
	public float _m22() { return at(2, 2); }
	public float _m23() { return at(2, 3); }
	public float _m30() { return at(3, 0); }
	public float _m31() { return at(3, 1); }
	public float _m32() { return at(3, 2); }
	public float _m33() { return at(3, 3); }

	// dest = a * b; dest may be a or b.
	public static void mult(Matrix a, Matrix b, Matrix dest) {
		float[] r = new float[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				float s = 0.0f;
				for (int k = 0; k < 4; k++) {
					s += a.m[k * 4 + row] * b.m[col * 4 + k];
				}
				r[col * 4 + row] = s;
			}
		}
		dest.set(r);
	}

	// dest = this * other.
	public void mult(Matrix other, Matrix dest) {
		mult(this, other, dest);
	}

	// Writes the inverse of this matrix into dest (identity when this one is singular).
	public void invert(Matrix dest) {
		float[] a = m;
		float[] inv = new float[16];
		inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
		inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
		inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
		inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
		inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
		inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
		inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
		inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
		inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
		inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
		inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
		inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
		inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
		inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
		inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
		inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
		float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
		if (det == 0.0f) {
			dest.identity();
			return;
		}
		for (int i = 0; i < 16; i++) {
			inv[i] /= det;
		}
		dest.set(inv);
	}

	public void orthoProjection(float left, float right, float bottom, float top, float near, float far) {
		identity();
		m[0] = 2.0f / (right - left);
		m[5] = 2.0f / (top - bottom);
		m[10] = -2.0f / (far - near);
		m[12] = -(right + left) / (right - left);
		m[13] = -(top + bottom) / (top - bottom);
		m[14] = -(far + near) / (far - near);
	}

	// fovy in degrees, as gluPerspective takes it.
	public void perspectiveProjection(float fovy, float aspect, float near, float far) {
		float f = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
		for (int i = 0; i < 16; i++) {
			m[i] = 0.0f;
		}
		m[0] = f / aspect;
		m[5] = f;
		m[10] = (far + near) / (near - far);
		m[11] = -1.0f;
		m[14] = 2.0f * far * near / (near - far);
	}

	// Maps a screen rectangle onto the unit square: scale by the size, move to the corner.
	public void scaleAndTranslate2D(int x, int y, int width, int height) {
		identity();
		m[0] = width;
		m[5] = height;
		m[12] = x;
		m[13] = y;
	}

	public void fromTranslationAndNonUniformScale(float x, float y, float z, float sx, float sy, float sz) {
		identity();
		m[0] = sx;
		m[5] = sy;
		m[10] = sz;
		m[12] = x;
		m[13] = y;
		m[14] = z;
	}

	// A rotation about x, then y, then z; angles in radians.
	public void fromRotation(float rx, float ry, float rz) {
		identity();
		setRotation(rx, ry, rz);
	}

	// Scale, then rotate (about x, y, z; radians), then move.
	public void fromTranslationRotationAndNonUniformScale(float x, float y, float z, float rx, float ry, float rz,
			float sx, float sy, float sz) {
		identity();
		setRotation(rx, ry, rz);
		for (int row = 0; row < 3; row++) {
			m[row] *= sx;
			m[4 + row] *= sy;
			m[8 + row] *= sz;
		}
		m[12] = x;
		m[13] = y;
		m[14] = z;
	}

	// Writes Rz * Ry * Rx into the upper 3x3.
	private void setRotation(float rx, float ry, float rz) {
		float cx = (float) Math.cos(rx), sx = (float) Math.sin(rx);
		float cy = (float) Math.cos(ry), sy = (float) Math.sin(ry);
		float cz = (float) Math.cos(rz), sz = (float) Math.sin(rz);
		m[0] = cy * cz;
		m[1] = cy * sz;
		m[2] = -sy;
		m[4] = sx * sy * cz - cx * sz;
		m[5] = sx * sy * sz + cx * cz;
		m[6] = sx * cy;
		m[8] = cx * sy * cz + sx * sz;
		m[9] = cx * sy * sz - sx * cz;
		m[10] = cx * cy;
	}

	public void fromTransformAndScale(Transform transform, float scale) {
		// Only a uniform scale goes on the diagonal: the transform argument is never read, so the
		// result has no translation or rotation from it. For example, a scale of 2 gives diag(2,
		// 2, 2, 1) whatever the transform holds.
		identity();
		m[0] = scale;
		m[5] = scale;
		m[10] = scale;
	}
}
