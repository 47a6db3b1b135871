// Stand-in for the game client's CollisionView: only what the mod uses.
package com.torrodex.client.collision.advanced;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3f;

// The collision objects of the world by tile id, and those near the player.
public class CollisionView {
	// A placed shape.
	public static class CollisionObject {
		final Shape shape;
		final Transform transform;

		public CollisionObject(Shape shape, Transform transform) {
			this.shape = shape;
			this.transform = transform;
		}
	}

	private final Map<Long, List<CollisionObject>> allObjects = new HashMap<>();
	private final ArrayList<CollisionObject> currentObjects = new ArrayList<>();

	// Sweeps shape from tr along v through the current objects and returns the free fraction of
	// the movement, at least minLimit; 1 when nothing is hit. Point and normal of the hit are
	// written when given.
	public float calcImpact(Shape shape, Transform tr, Vector3f v, Vector3f hitPoint, Vector3f hitNormal,
			float minLimit, boolean sameLayerOnly) {
		if (!(shape instanceof Sphere))
			return 1.0f;
		float r = ((Sphere) shape).radius;
		float best = 1.0f;
		CollisionObject hit = null;
		for (CollisionObject o : currentObjects) {
			if (!(o.shape instanceof Sphere) || sameLayerOnly && o.shape.layer != shape.layer)
				continue;
			float t = sweep(tr.origin, v, o.transform.origin, r + ((Sphere) o.shape).radius);
			if (t < best) {
				best = t;
				hit = o;
			}
		}
		if (hit != null && hitPoint != null)
			hitPoint.scaleAdd(best, v, tr.origin);
		if (hit != null && hitNormal != null) {
			hitNormal.scaleAdd(best, v, tr.origin);
			hitNormal.sub(hit.transform.origin);
			hitNormal.normalize();
		}
		return Math.max(minLimit, best);
	}

	// First t in [0, 1] where p + t v comes within reach of c, or 1.
	private static float sweep(Vector3f p, Vector3f v, Vector3f c, float reach) {
		Vector3f d = new Vector3f(p);
		d.sub(c);
		float a = v.dot(v);
		float b = 2.0f * d.dot(v);
		float k = d.dot(d) - reach * reach;
		if (k <= 0.0f)
			return 0.0f;
		if (a == 0.0f)
			return 1.0f;
		float disc = b * b - 4.0f * a * k;
		if (disc < 0.0f)
			return 1.0f;
		float t = (-b - (float) Math.sqrt(disc)) / (2.0f * a);
		return t >= 0.0f && t < 1.0f ? t : 1.0f;
	}
}
