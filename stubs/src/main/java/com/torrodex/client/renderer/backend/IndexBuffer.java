// Stand-in for the game client's IndexBuffer: only what the mod uses.
package com.torrodex.client.renderer.backend;

import java.nio.IntBuffer;

import com.torrodex.client.util.BufferUtil;

// Index data kept in client memory; nothing is uploaded.
public class IndexBuffer {
	private final IntBuffer data;

	private IndexBuffer(int numIndex) {
		this.data = BufferUtil.newIntBuffer(numIndex);
	}

	public static IndexBuffer create(int numIndex, boolean dynamic, boolean stream) {
		return new IndexBuffer(numIndex);
	}

	public IntBuffer lock() {
		data.clear();
		return data;
	}

	public void unlock() {
	}
}
