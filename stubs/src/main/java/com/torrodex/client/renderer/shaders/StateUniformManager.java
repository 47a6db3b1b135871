// Stand-in for the game client's StateUniformManager: only what the mod uses.
package com.torrodex.client.renderer.shaders;

import java.nio.FloatBuffer;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.util.BufferUtil;

// The built-in uniforms every program can read: time, sun, colours, shadow matrices.
public class StateUniformManager {
	private static StateUniformManager instance;

	// x: seconds, y: days, z: wave time, w: unused.
	private final FloatBuffer time = BufferUtil.newFloatBuffer(4);
	// Sun direction, colour, ambient and fog rows, one vec4 each.
	private final FloatBuffer sunData;
	private final FloatBuffer materialColor = BufferUtil.newFloatBuffer(4);
	private final FloatBuffer secondaryColor = BufferUtil.newFloatBuffer(4);
	private final FloatBuffer sse = BufferUtil.newFloatBuffer(4);
	private final FloatBuffer shadowParams = BufferUtil.newFloatBuffer(4);
	private final Matrix shadowViewMatrix = new Matrix();
	private final Matrix shadowProjectionMatrix = new Matrix();

	public StateUniformManager() {
		sunData = BufferUtil.newFloatBuffer(20);
	}

	public static synchronized StateUniformManager get() {
		if (instance == null) {
			instance = new StateUniformManager();
		}
		return instance;
	}

	public FloatBuffer getTime() {
		return time;
	}

	public FloatBuffer getSunData() {
		return sunData;
	}

	public FloatBuffer getMaterialColor() {
		return materialColor;
	}

	public FloatBuffer getSecondaryColor() {
		return secondaryColor;
	}

	public void setSSE(float specular, float shininess, float emissive) {
		sse.put(0, specular).put(1, shininess).put(2, emissive).put(3, 1.0f);
	}

	public void setShadowParams(float x, float h, float y, float radius) {
		shadowParams.put(0, x).put(1, h).put(2, y).put(3, radius);
	}

	public void setShadowViewMatrix(Matrix matrix) {
		shadowViewMatrix.set(matrix);
	}

	public void setShadowProjectionMatrix(Matrix matrix) {
		shadowProjectionMatrix.set(matrix);
	}
}
