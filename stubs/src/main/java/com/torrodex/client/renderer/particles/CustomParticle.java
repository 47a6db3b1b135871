// Stand-in for the game client's CustomParticle: only what the mod uses.
package com.torrodex.client.renderer.particles;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.resources.textures.Texture;

/** A particle placed by its own model matrix, with a fixed colour. */
public class CustomParticle {
	private final Matrix matrix = new Matrix();
	private final Texture texture;
	private final float[] texCoords;
	private float r = 1.0f, g = 1.0f, b = 1.0f, a = 1.0f;
	private int blendMode;
	private boolean alive = true;
	private boolean visible = true;

	public CustomParticle(Texture texture, float[] texCoords, int blendMode) {
		this.texture = texture;
		this.texCoords = texCoords;
		this.blendMode = blendMode;
	}

	public void setColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public void kill() {
		alive = false;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public Texture getTexture() {
		return texture;
	}

	public float[] getTexCoords() {
		return texCoords;
	}

	public float getR() {
		return r;
	}

	public float getG() {
		return g;
	}

	public float getB() {
		return b;
	}

	public float getA() {
		return a;
	}

	public int getBlendMode() {
		return blendMode;
	}

	public boolean isAlive() {
		return alive;
	}

	public boolean isVisible() {
		return visible;
	}
}
