// Stand-in for the game client's VertexBuffer: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class VertexBuffer {
	public static enum Usage {
		CAVE, DECORATION, EFFECT, VEGETATION;
	}
}
