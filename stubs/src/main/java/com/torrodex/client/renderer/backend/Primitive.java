// Stand-in for the game client's Primitive: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class Primitive {
	public static enum BlendMode {
		ADD, ALPHAADD, ALPHABLEND, INVERT, OPAQUE;
	}
	public static interface CustomPrimitive {
	}
	public static enum TestFunc {
		ALWAYS, GREATEREQUAL, LESSEQUAL;
	}
	public static enum TexEnv {
		MODULATE;
	}
	public static enum Type {
		POINTS, QUADS, TRIANGLES, TRIANGLESTRIP;
	}
}
