// Stand-in for the game client's CaveCorner: only what the mod uses.
package com.torrodex.client.renderer.cave;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** A vertex shared by the cave triangles around it: position, summed normal and colour. */
public class CaveCorner {
	public final Point3f point;
	public final Vector3f normal = new Vector3f();
	public final Vector3f color = new Vector3f(1.0f, 1.0f, 1.0f);

	public CaveCorner(float x, float y, float h) {
		this.point = new Point3f(x, y, h);
	}

	/** Turns the summed face normals into a unit normal. */
	public void normalize() {
		if (normal.lengthSquared() > 0.0f) {
			normal.normalize();
		} else {
			normal.set(0.0f, 0.0f, 1.0f);
		}
	}
}
