// Stand-in for the game client's Program: only what the mod uses.
package com.torrodex.client.renderer.shaders;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;

// A shader program by name. Programs come without shader sources here, so a loaded program has
// no shaders and no active uniforms.
public class Program {
	private static final Map<String, Program> programs = new HashMap<>();
	private static int lastObject;
	private static Program current;

	private final String name;
	private final int programObject;
	private Shader vertexShader;
	private Shader pixelShader;
	private final Map<String, Uniform> uniforms = new HashMap<>();
	private boolean linked;

	private Program(String name, int programObject) {
		this.name = name;
		this.programObject = programObject;
	}

	public static synchronized Program load(String name) {
		Program program = programs.get(name);
		if (program == null) {
			program = new Program(name, ++lastObject);
			programs.put(name, program);
		}
		return program;
	}

	public String getName() {
		return name;
	}

	public int getObject() {
		return programObject;
	}

	public Uniform getUniformByName(String uniformName) {
		return uniforms.get(uniformName);
	}

	// Links and validates the attached shaders. Programs here come without shader sources, so
	// no shader is ever attached and the GL calls below are never reached without a GL context.
	public boolean link() {
		if (vertexShader == null || pixelShader == null) {
			linked = false;
			return false;
		}
		GL20.glLinkProgram(programObject);
		GL20.glValidateProgram(programObject);
		linked = true;
		return true;
	}

	public void bind() {
		current = this;
	}
}
