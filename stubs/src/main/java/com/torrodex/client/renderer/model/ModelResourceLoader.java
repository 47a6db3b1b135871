// Stand-in for the game client's ModelResourceLoader: only what the mod uses.
package com.torrodex.client.renderer.model;

import java.util.HashMap;
import java.util.Map;

/** Model wrappers by resource name, each made once. */
public class ModelResourceLoader {
	private static final Map<String, ModelResourceWrapper> models = new HashMap<String, ModelResourceWrapper>();

	public static synchronized ModelResourceWrapper getModel(String name) {
		ModelResourceWrapper w = models.get(name);
		if (w == null) {
			w = new ModelResourceWrapper(name);
			models.put(name, w);
		}
		return w;
	}

	/** Called once a model's data has been initialised: the wrappers holding it become loaded. */
	public static synchronized void loaded(AbstractModelData data) {
		for (ModelResourceWrapper w : models.values()) {
			if (w.getModelData() == data) {
				w.setLoaded();
			}
		}
	}
}
