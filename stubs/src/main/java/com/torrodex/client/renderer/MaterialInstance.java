// Stand-in for the game client's MaterialInstance: only what the mod uses.
package com.torrodex.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;

// A material with its own uniform values.
public class MaterialInstance {
	private final Material material;
	private final Program program;
	private final ProgramBindings bindings = new ProgramBindings();
	// Bindings for drawing with another program, e.g. a shadow or reflection variant.
	private final Map<Program, ProgramBindings> otherBindings = new HashMap<>();

	MaterialInstance(Material material, Program program) {
		this.material = material;
		this.program = program;
	}

	public Program getProgram() {
		return program;
	}

	public ProgramBindings getProgramBindings() {
		return bindings;
	}

	public synchronized ProgramBindings getProgramBindings(Program other) {
		if (other == null || other == program) {
			return bindings;
		}
		return otherBindings.computeIfAbsent(other, p -> new ProgramBindings());
	}

	public MaterialInstance duplicate() {
		return new MaterialInstance(material, program);
	}
}
