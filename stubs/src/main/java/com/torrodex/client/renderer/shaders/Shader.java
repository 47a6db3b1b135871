// Stand-in for the game client's Shader: only what the mod uses.
package com.torrodex.client.renderer.shaders;

// One vertex or fragment shader of a program, named like "shader.fog.fragment".
public class Shader {
	private final String name;
	private String source;
	private boolean compiled;

	public Shader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	// Takes the source apart into lines, as the driver gets it, and keeps what it compiled.
	public boolean compile(String shaderSource) {
		String[] lines = shaderSource.split("\n");
		source = String.join("\n", lines);
		compiled = lines.length > 0;
		return compiled;
	}

	public String getSource() {
		return source;
	}

	public boolean isCompiled() {
		return compiled;
	}
}
