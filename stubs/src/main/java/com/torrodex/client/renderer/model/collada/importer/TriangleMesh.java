// Stand-in for the game client's TriangleMesh: only what the mod uses.
package com.torrodex.client.renderer.model.collada.importer;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import com.torrodex.client.renderer.DualQuaternionBuffer;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.resources.textures.Texture;

/** One mesh of a collada geometry, with its skinning data when it has bones. */
public class TriangleMesh {
	public static enum LODLevel {
		NONE, LOD1, LOD2, LOD3;
	}

	public static enum MeshType {
		Normal, SubMesh, Collision;
	}

	public boolean enableRender = true;
	public boolean shouldRender = true;
	public LODLevel lodLevel = LODLevel.NONE;

	private final String name;
	private final MeshType meshType;
	private final float[] originalVertexBuffer;
	private final Matrix4f bindmatrix = new Matrix4f();
	private final Matrix4f invertBindmatrix = new Matrix4f();
	private Joint[] bones;
	private FloatBuffer weightBuffer;
	private ShortBuffer boneBuffer;
	private DualQuaternionBuffer boneDQ;
	private Texture maskTexture;

	public TriangleMesh(String name, MeshType meshType, float[] originalVertexBuffer) {
		this.name = name;
		this.meshType = meshType;
		this.originalVertexBuffer = originalVertexBuffer;
	}

	/** Gives the mesh its skeleton: bones, per-vertex weights and bone indices. */
	public void setSkinning(Joint[] bones, FloatBuffer weightBuffer, ShortBuffer boneBuffer) {
		this.bones = bones;
		this.weightBuffer = weightBuffer;
		this.boneBuffer = boneBuffer;
		this.boneDQ = new DualQuaternionBuffer(bones.length);
	}

	public String getName() {
		return name;
	}

	public MeshType getMeshType() {
		return meshType;
	}

	public float[] getOriginalVertexBuffer() {
		return originalVertexBuffer;
	}

	public int getVertexCount() {
		return originalVertexBuffer != null ? originalVertexBuffer.length / 3 : 0;
	}

	public Matrix4f getBindmatrix() {
		return bindmatrix;
	}

	public Matrix4f getInvertBindmatrix() {
		return invertBindmatrix;
	}

	public Joint[] getBones() {
		return bones;
	}

	public FloatBuffer getWeightBuffer() {
		return weightBuffer;
	}

	public ShortBuffer getBoneBuffer() {
		return boneBuffer;
	}

	public boolean hasGPUSkinning() {
		return boneDQ != null;
	}

	public Texture getMaskTexture() {
		return maskTexture;
	}
}
