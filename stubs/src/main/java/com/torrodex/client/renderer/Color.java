// Stand-in for the game client's Color: only what the mod uses.
package com.torrodex.client.renderer;

public class Color {
	public static final Color BLACK = new Color(0.0f, 0.0f, 0.0f, 1.0f);
	public static final Color WHITE = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	public static final Color ONE = new Color(1.0f, 1.0f, 1.0f, 1.0f);

	public float r;
	public float g;
	public float b;
	public float a;

	public Color() {
		this(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public Color(float r, float g, float b) {
		this(r, g, b, 1.0f);
	}

	public Color(float r, float g, float b, float a) {
		set(r, g, b, a);
	}

	public void set(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	@Override
	public String toString() {
		return "Color[" + r + ", " + g + ", " + b + ", " + a + "]";
	}
}
