// Stand-in for the game client's VertexBuffer: only what the mod uses.
package com.torrodex.client.renderer.backend;

import java.nio.FloatBuffer;

import com.torrodex.client.util.BufferUtil;

// Vertex data kept in client memory; nothing is uploaded.
public class VertexBuffer {
	public static enum Usage {
		CAVE, DECORATION, EFFECT, VEGETATION;
	}

	private final int floatsPerVertex;
	private int numVertex;
	private FloatBuffer data;

	private VertexBuffer(int numVertex, int floatsPerVertex) {
		this.numVertex = numVertex;
		this.floatsPerVertex = Math.max(1, floatsPerVertex);
		this.data = BufferUtil.newFloatBuffer(numVertex * this.floatsPerVertex);
	}

	// Per vertex: position 3, colour 4, normal 3, texture coordinates 2, tangent 3,
	// then the given numbers of extra 2- and 3-float attributes.
	public static VertexBuffer create(Usage usage, int numVertex, boolean position, boolean color, boolean normal,
			boolean texCoords, boolean tangent, int extra2, int extra3, boolean dynamic, boolean stream) {
		int floats = (position ? 3 : 0) + (color ? 4 : 0) + (normal ? 3 : 0) + (texCoords ? 2 : 0) + (tangent ? 3 : 0)
				+ extra2 * 2 + extra3 * 3;
		return new VertexBuffer(numVertex, floats);
	}

	public int getNumVertex() {
		return numVertex;
	}

	public FloatBuffer lock() {
		data.clear();
		return data;
	}

	public void unlock() {
	}

	public void resize(int numVertex) {
		this.numVertex = numVertex;
		this.data = BufferUtil.newFloatBuffer(numVertex * floatsPerVertex);
	}

	public void delete() {
		numVertex = 0;
		data = BufferUtil.newFloatBuffer(0);
	}
}
