// Stand-in for the game client's ProgramBindings: only what the mod uses.
package com.torrodex.client.renderer.shaders;

public class ProgramBindings {
	public static class UniformBindingFloat {
	}
}
