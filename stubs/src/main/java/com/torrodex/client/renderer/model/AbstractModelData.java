// Stand-in for the game client's AbstractModelData: only what the mod uses.
package com.torrodex.client.renderer.model;

/** Loaded model data; init runs on the render thread once the file is read. */
public abstract class AbstractModelData {
	protected boolean initialized;
	protected ModelDataBounds bounds = new ModelDataBounds(-0.5f, 0.5f, -0.5f, 0.5f, 0.0f, 1.0f);

	public void init() {
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public ModelDataBounds getBounds() {
		return bounds;
	}
}
