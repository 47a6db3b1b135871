// Stand-in for the game client's ProgramBindings: only what the mod uses.
package com.torrodex.client.renderer.shaders;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.torrodex.client.renderer.backend.Primitive;

// The uniform values a primitive's program is drawn with.
public class ProgramBindings {
	public static class UniformBindingFloat {
		public final int location;
		public final int dimension;
		public final int type;
		public final boolean matrix;
		public FloatBuffer values;

		UniformBindingFloat(int location, int dimension, int type, boolean matrix) {
			this.location = location;
			this.dimension = dimension;
			this.type = type;
			this.matrix = matrix;
		}
	}

	public static class UniformBindingSampler {
		public final int location;
		public int unit;

		UniformBindingSampler(int location, int unit) {
			this.location = location;
			this.unit = unit;
		}
	}

	private final List<UniformBindingFloat> floats = new ArrayList<>();
	private final List<UniformBindingSampler> samplers = new ArrayList<>();
	// Last value set per location, so unchanged uniforms are not set again.
	private final Map<Integer, float[]> uniformCache = new HashMap<>();
	private int materialColorLocation = -1;
	private int sseLocation = -1;

	public ProgramBindings() {
	}

	public void bindUniformFloat(Uniform uniform, FloatBuffer values) {
		if (uniform != null) {
			bindUniformFloat(uniform.getLocation(), uniform.getDimension(), uniform.getType()).values = values;
		}
	}

	public UniformBindingFloat bindUniformFloat(int location, int dimension, int type) {
		UniformBindingFloat binding = new UniformBindingFloat(location, dimension, type, false);
		floats.add(binding);
		return binding;
	}

	public UniformBindingFloat bindUniformMatrix(int location, int dimension, int type) {
		UniformBindingFloat binding = new UniformBindingFloat(location, dimension, type, true);
		floats.add(binding);
		return binding;
	}

	public UniformBindingSampler bindUniformSampler(int location, int unit) {
		UniformBindingSampler binding = new UniformBindingSampler(location, unit);
		samplers.add(binding);
		return binding;
	}

	// Sets the per-primitive uniforms: the material colour, then the specular/shininess/emissive
	// vector (sse), which the state uniforms also keep.
	public void bind(Primitive p) {
		setUniformCache(materialColorLocation, p.r, p.g, p.b, p.a);
		float specular = p.specular != null ? p.specular.r : 0.0f;
		float emissive = p.nolight ? 1.0f : 0.0f;
		setUniformCache(sseLocation, specular, p.shininess, emissive, 1.0f);
		StateUniformManager.get().setSSE(specular, p.shininess, emissive);
	}

	// True when the value changed and was set.
	private boolean setUniformCache(int location, float x, float y, float z, float w) {
		if (location < 0) {
			return false;
		}
		float[] v = { x, y, z, w };
		float[] old = uniformCache.put(location, v);
		return old == null || old[0] != x || old[1] != y || old[2] != z || old[3] != w;
	}
}
