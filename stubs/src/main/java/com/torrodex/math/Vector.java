// Stand-in for the game client's Vector: only what the mod uses.
package com.torrodex.math;

public class Vector {
	private float x;
	private float y;
	private float z;

	public Vector() {
	}

	public Vector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float z() {
		return z;
	}

	public Vector set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector set(Vector v) {
		return set(v.x, v.y, v.z);
	}

	public float dot(Vector v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public Vector cross(Vector v) {
		return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public Vector negate() {
		return set(-x, -y, -z);
	}

	public Vector scale(float s) {
		return set(x * s, y * s, z * s);
	}

	public Vector normalize() {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		return len > 0.0f ? scale(1.0f / len) : this;
	}
}
