// Stand-in for the game client's AbstractColladaModelData: only what the mod uses.
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;

public class AbstractColladaModelData extends AbstractModelData {
	protected final ColladaModel model;

	public AbstractColladaModelData(ColladaModel model) {
		this.model = model;
	}

	public ColladaModel getModel() {
		return model;
	}
}
