// Stand-in for the game client's collision Transform: only what the mod uses.
package com.torrodex.client.collision.advanced;

import javax.vecmath.Vector3f;

// Where a collision shape sits; shapes here are spheres, so only the origin matters.
public class Transform {
	public final Vector3f origin = new Vector3f();

	public void setIdentity() {
		origin.set(0.0f, 0.0f, 0.0f);
	}
}
