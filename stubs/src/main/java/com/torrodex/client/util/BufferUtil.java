// Stand-in for the game client's BufferUtil: only what the mod uses.
package com.torrodex.client.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class BufferUtil {
	// Direct buffers in native order, the kind GL calls take.
	public static ByteBuffer newByteBuffer(int size) {
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	public static FloatBuffer newFloatBuffer(int size) {
		return newByteBuffer(size * 4).asFloatBuffer();
	}

	public static IntBuffer newIntBuffer(int size) {
		return newByteBuffer(size * 4).asIntBuffer();
	}
}
