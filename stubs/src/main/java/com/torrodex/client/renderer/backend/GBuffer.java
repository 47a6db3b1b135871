// Stand-in for the game client's GBuffer: only what the mod uses.
package com.torrodex.client.renderer.backend;

import com.torrodex.client.resources.textures.Texture;

// The deferred renderer's geometry buffer: diffuse, normal and specular/emissive targets plus depth.
public class GBuffer extends Target {
	private final int width;
	private final int height;
	private final int samples;
	private Texture diffuse;
	private Texture normal;
	private Texture sse;
	private Texture depth;

	public GBuffer(int width, int height, int samples) {
		this.width = width;
		this.height = height;
		this.samples = samples;
	}

	public boolean init() {
		if (width <= 0 || height <= 0 || samples < 0) {
			return false;
		}
		diffuse = newTexture(width, height);
		normal = newTexture(width, height);
		sse = newTexture(width, height);
		depth = newTexture(width, height);
		return true;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public Texture getDiffuseTexture() {
		return diffuse;
	}

	public Texture getNormalTexture() {
		return normal;
	}

	public Texture getSSETexture() {
		return sse;
	}

	public Texture getDepthTexture() {
		return depth;
	}
}
