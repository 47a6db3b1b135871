// Stand-in for the game client's Material: only what the mod uses.
package com.torrodex.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.torrodex.client.renderer.shaders.Program;

// A named material ("material.simple") with optional preprocessor defines; each define set
// gets its own program variant.
public class Material {
	private static final Map<String, Material> materials = new HashMap<>();

	private final String name;
	private final String defines;
	private final Program program;

	private Material(String name, String defines) {
		this.name = name;
		this.defines = defines;
		this.program = Program.load(defines == null || defines.isEmpty() ? name : name + "\n" + defines);
	}

	public static Material load(String name) {
		return load(name, null);
	}

	public static synchronized Material load(String name, String defines) {
		if (name == null) {
			return null;
		}
		String key = defines == null ? name : name + "\n" + defines;
		Material material = materials.get(key);
		if (material == null) {
			material = new Material(name, defines);
			materials.put(key, material);
		}
		return material;
	}

	public boolean valid() {
		return program != null;
	}

	public MaterialInstance instance() {
		return new MaterialInstance(this, program);
	}
}
