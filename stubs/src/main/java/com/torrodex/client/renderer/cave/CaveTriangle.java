// Stand-in for the game client's CaveTriangle: only what the mod uses.
package com.torrodex.client.renderer.cave;

import javax.vecmath.Point2f;
import javax.vecmath.Vector3f;

/** One triangle of cave rock: three shared corners, their normals and texture coordinates. */
public class CaveTriangle {
	public final CaveCorner corner0;
	public final CaveCorner corner1;
	public final CaveCorner corner2;
	public final Vector3f normal0 = new Vector3f();
	public final Vector3f normal1 = new Vector3f();
	public final Vector3f normal2 = new Vector3f();
	public final Point2f texCoords0;
	public final Point2f texCoords1;
	public final Point2f texCoords2;
	public final String texture;
	private final Vector3f faceNormal = new Vector3f();

	public CaveTriangle(String texture, CaveCorner c0, CaveCorner c1, CaveCorner c2, Point2f t0, Point2f t1, Point2f t2) {
		this.texture = texture;
		this.corner0 = c0;
		this.corner1 = c1;
		this.corner2 = c2;
		this.texCoords0 = t0;
		this.texCoords1 = t1;
		this.texCoords2 = t2;
		Vector3f a = new Vector3f(c1.point.x - c0.point.x, c1.point.y - c0.point.y, c1.point.z - c0.point.z);
		Vector3f b = new Vector3f(c2.point.x - c0.point.x, c2.point.y - c0.point.y, c2.point.z - c0.point.z);
		faceNormal.cross(a, b);
		if (faceNormal.lengthSquared() > 0.0f) {
			faceNormal.normalize();
		}
		c0.normal.add(faceNormal);
		c1.normal.add(faceNormal);
		c2.normal.add(faceNormal);
	}

	/** Takes the corners' smoothed normals, once the corners are normalized. */
	public void normalize() {
		normal0.set(corner0.normal);
		normal1.set(corner1.normal);
		normal2.set(corner2.normal);
	}
}
