// Stand-in for the game client's ProjectileCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.model.ModelResourceWrapper;

/** A flying model (arrow, boulder) placed and turned directly. */
public class ProjectileCellRenderable extends CellRenderable {
	protected float xScale = 1.0f, yScale = 1.0f, hScale = 1.0f;
	protected float yaw;
	protected float pitch;

	public ProjectileCellRenderable(ModelResourceWrapper model) {
		this.modelWrapper = model;
	}

	public void setPosition(float x, float y, float h) {
		this.x = x;
		this.y = y;
		this.h = h;
	}

	public void setScale(float xScale, float yScale, float hScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.hScale = hScale;
	}

	public void setYawRotation(float yaw) {
		this.yaw = yaw;
	}

	public void setPitchRotation(float pitch) {
		this.pitch = pitch;
	}
}
