// Stand-in for the game client's TriangleMesh: only what the mod uses.
package com.torrodex.client.renderer.model.collada.importer;

public class TriangleMesh {
	public static enum LODLevel {
	}
	public static class MeshType {
	}
}
