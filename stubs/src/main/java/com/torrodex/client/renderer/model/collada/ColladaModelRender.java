// Stand-in for the game client's ColladaModelRender: only what the mod uses.
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.textures.Texture;

/** Queues a collada model's meshes: one primitive per triangle mesh; the stand-in draws nothing. */
public class ColladaModelRender {
	/** Queues every renderable mesh of the model at the given level of detail. */
	public static void render(Queue queue, Matrix modelMatrix, Color color, Texture overrideTexture, Color secondaryColor, Color materialColor, RenderState state, AbstractColladaModelData modelData, ModelRenderMode mode, int pass, float alpha, TriangleMesh.LODLevel lod) {
		if (modelData == null || modelData.getModel() == null) {
			return;
		}
		for (ColladaGeometry geometry : modelData.getModel().getGeometryArray()) {
			for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
				if (!mesh.enableRender || !mesh.shouldRender || mesh.getMeshType() == TriangleMesh.MeshType.Collision || mesh.lodLevel != lod) {
					continue;
				}
				if (mesh.hasGPUSkinning()) {
					renderGPUSkinningTriangleList(queue, modelMatrix, color, overrideTexture, secondaryColor, materialColor, state, modelData, mesh, pass, mode, alpha);
				} else {
					renderTriangleList(queue, modelMatrix, color, overrideTexture, secondaryColor, materialColor, state, modelData, mesh, pass, mode, alpha);
				}
			}
		}
	}

	/** A mesh whose vertices were skinned on the CPU. */
	public static void renderTriangleList(Queue queue, Matrix modelMatrix, Color color, Texture overrideTexture, Color secondaryColor, Color materialColor, RenderState state, AbstractColladaModelData modelData, TriangleMesh mesh, int pass, ModelRenderMode mode, float alpha) {
		Primitive p = queue.reservePrimitive();
		fill(p, color, overrideTexture, secondaryColor, materialColor, state, mesh.getMaskTexture(), mode, alpha);
		p.num = mesh.getVertexCount() / 3;
		queue.queue(p, modelMatrix);
	}

	/** A mesh skinned in the vertex shader from its bones' dual quaternions. */
	public static void renderGPUSkinningTriangleList(Queue queue, Matrix modelMatrix, Color color, Texture overrideTexture, Color secondaryColor, Color materialColor, RenderState state, AbstractColladaModelData modelData, TriangleMesh mesh, int pass, ModelRenderMode mode, float alpha) {
		Primitive p = queue.reservePrimitive();
		fill(p, color, overrideTexture, secondaryColor, materialColor, state, mesh.getMaskTexture(), mode, alpha);
		p.num = mesh.getVertexCount() / 3;
		p.instanceCount = mesh.getBones() != null ? mesh.getBones().length : 0;
		queue.queue(p, modelMatrix);
	}

	private static void fill(Primitive p, Color color, Texture overrideTexture, Color secondaryColor, Color materialColor, RenderState state, Texture maskTexture, ModelRenderMode mode, float alpha) {
		p.type = Primitive.Type.TRIANGLES;
		if (state != null) {
			p.copyStateFrom(state);
		}
		p.setColor(color);
		p.a *= alpha;
		p.secondaryColor = secondaryColor;
		p.materialColor = materialColor;
		p.texture[0] = overrideTexture;
		p.texture[1] = maskTexture;
		p.nolight = mode == ModelRenderMode.RENDER_SHADOW;
	}
}
