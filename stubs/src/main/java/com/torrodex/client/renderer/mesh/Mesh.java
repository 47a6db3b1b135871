// Stand-in for the game client's Mesh: only what the mod uses.
package com.torrodex.client.renderer.mesh;

public class Mesh {
	public static class LODLevel {
	}
}
