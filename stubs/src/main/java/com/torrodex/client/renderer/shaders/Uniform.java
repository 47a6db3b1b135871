// Stand-in for the game client's Uniform: only what the mod uses.
package com.torrodex.client.renderer.shaders;

// An active uniform of a linked program.
public class Uniform {
	private final String name;
	private final int location;
	private final int type;
	private final int dimension;

	public Uniform(String name, int location, int type, int dimension) {
		this.name = name;
		this.location = location;
		this.type = type;
		this.dimension = dimension;
	}

	public String getName() {
		return name;
	}

	public int getLocation() {
		return location;
	}

	// The GL type enum, e.g. GL_FLOAT_VEC4.
	public int getType() {
		return type;
	}

	// Floats per element: 1 to 4 for scalars and vectors, 16 for a mat4.
	public int getDimension() {
		return dimension;
	}
}
