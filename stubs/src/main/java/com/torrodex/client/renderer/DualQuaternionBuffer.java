// Stand-in for the game client's DualQuaternionBuffer: only what the mod uses.
package com.torrodex.client.renderer;

import java.nio.FloatBuffer;

import com.torrodex.client.util.BufferUtil;

public class DualQuaternionBuffer {
	// Eight floats per bone: the real and the dual part of each bone's dual quaternion.
	public final FloatBuffer buffer;

	public DualQuaternionBuffer(int bones) {
		this.buffer = BufferUtil.newFloatBuffer(bones * 8);
	}
}
