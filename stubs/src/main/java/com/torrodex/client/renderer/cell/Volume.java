// Stand-in for the game client's Volume: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Frustum;

/** An axis-aligned box used for culling. */
public class Volume {
	private float x0, y0, z0, x1, y1, z1;

	public Volume() {
	}

	public void set(float x0, float y0, float z0, float x1, float y1, float z1) {
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
	}

	/** Tests the box's bounding sphere against the frustum. */
	public boolean isVisible(Frustum frustum) {
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		float radius = 0.5f * (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		return frustum.sphereInFrustum((x0 + x1) * 0.5f, (y0 + y1) * 0.5f, (z0 + z1) * 0.5f, radius) > 0;
	}
}
