// Stand-in for the game client's ModelResourceWrapper: only what the mod uses.
package com.torrodex.client.renderer.model;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaModelRender;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.textures.Texture;

/** A named model whose data loads in the background. */
public class ModelResourceWrapper {
	private final String name;
	private AbstractModelData modelData;
	private volatile boolean loaded;

	public ModelResourceWrapper(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setModelData(AbstractModelData modelData) {
		this.modelData = modelData;
	}

	void setLoaded() {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded && modelData != null;
	}

	public boolean isCollada() {
		return modelData instanceof AbstractColladaModelData;
	}

	public AbstractModelData getModelData() {
		return modelData;
	}

	/** The model's animation clip with that name; null for a model without clips or without that one. */
	public ColladaAnimation getAnimation(String name) {
		return modelData instanceof AbstractColladaModelData ? ((AbstractColladaModelData) modelData).getAnimation(name) : null;
	}

	public ModelDataBounds getBounds() {
		return modelData != null ? modelData.getBounds() : null;
	}

	/** Queues the model's meshes; the stand-in draws nothing. */
	public void render(Queue queue, Matrix model, Color color, Color secondaryColor, Texture overrideTexture, Color materialColor, RenderState state, ModelRenderMode mode, int pass, float alpha, TriangleMesh.LODLevel lod) {
		if (isLoaded() && isCollada()) {
			ColladaModelRender.render(queue, model, color, overrideTexture, secondaryColor, materialColor, state, (AbstractColladaModelData) modelData, mode, pass, alpha, lod);
		}
	}
}
