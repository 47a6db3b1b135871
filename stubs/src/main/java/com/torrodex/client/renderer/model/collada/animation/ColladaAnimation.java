// Stand-in for the game client's ColladaAnimation: only what the mod uses.
package com.torrodex.client.renderer.model.collada.animation;

import com.torrodex.client.renderer.model.collada.importer.ColladaModel;

/** A named animation of a collada model. */
public class ColladaAnimation {
	protected final String name;
	protected final ColladaModel model;
	protected boolean animateCamera;

	public ColladaAnimation(String name, ColladaModel model) {
		this.name = name;
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public boolean getAnimateCamera() {
		return animateCamera;
	}
}
