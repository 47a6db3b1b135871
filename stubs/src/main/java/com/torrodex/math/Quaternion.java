// Stand-in for the game client's Quaternion (the type of Transform.rotation): only what the mod uses.
package com.torrodex.math;

public class Quaternion {
	public float x;
	public float y;
	public float z;
	public float w = 1.0f;

	public Quaternion identity() {
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
		w = 1.0f;
		return this;
	}

	// Angles in radians about x, y and z, applied in the order y, z, x.
	public Quaternion fromAngles(float xAngle, float yAngle, float zAngle) {
		float sx = (float) Math.sin(xAngle * 0.5f), cx = (float) Math.cos(xAngle * 0.5f);
		float sy = (float) Math.sin(yAngle * 0.5f), cy = (float) Math.cos(yAngle * 0.5f);
		float sz = (float) Math.sin(zAngle * 0.5f), cz = (float) Math.cos(zAngle * 0.5f);
		w = cy * cz * cx - sy * sz * sx;
		x = sy * sz * cx + cy * cz * sx;
		y = sy * cz * cx + cy * sz * sx;
		z = cy * sz * cx - sy * cz * sx;
		return this;
	}

	public Quaternion fromAxisAngle(Vector3f axis, float angle) {
		float s = (float) Math.sin(angle * 0.5f);
		x = axis.x * s;
		y = axis.y * s;
		z = axis.z * s;
		w = (float) Math.cos(angle * 0.5f);
		return this;
	}
}
