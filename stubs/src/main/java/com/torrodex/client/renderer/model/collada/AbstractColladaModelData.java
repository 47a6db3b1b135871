// Stand-in for the game client's AbstractColladaModelData: only what the mod uses.
package com.torrodex.client.renderer.model.collada;

import java.util.HashMap;
import java.util.Map;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;

public class AbstractColladaModelData extends AbstractModelData {
	protected final ColladaModel model;
	protected final Map<String, ColladaAnimation> animations = new HashMap<String, ColladaAnimation>();

	public AbstractColladaModelData(ColladaModel model) {
		this.model = model;
	}

	public ColladaModel getModel() {
		return model;
	}

	public void addAnimation(ColladaAnimation animation) {
		animations.put(animation.getName(), animation);
	}

	/** The clip with that name, or null when the model has none. */
	public ColladaAnimation getAnimation(String name) {
		return animations.get(name);
	}
}
