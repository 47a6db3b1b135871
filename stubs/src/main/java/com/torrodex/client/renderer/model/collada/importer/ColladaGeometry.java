// Stand-in for the game client's ColladaGeometry: only what the mod uses.
package com.torrodex.client.renderer.model.collada.importer;

public class ColladaGeometry {
	private final TriangleMesh[] triangleMeshes;

	public ColladaGeometry(TriangleMesh[] triangleMeshes) {
		this.triangleMeshes = triangleMeshes;
	}

	public TriangleMesh[] getTriangleMeshArray() {
		return triangleMeshes;
	}
}
