// Stand-in for the game client's FBO: only what the mod uses.
package com.torrodex.client.renderer.backend;

import com.torrodex.client.resources.textures.Texture;

public class FBO extends Target {
	private final int width;
	private final int height;
	private final boolean depth;
	private final boolean color;
	private final int format;
	private final int[] internalFormats;
	private Texture texture;
	private Texture depthTexture;
	private boolean initialized;
	private boolean active;

	// internalFormats lists the formats to try, best first.
	public FBO(int width, int height, boolean depth, boolean color, boolean stencil, boolean mipmap, boolean multisample,
			int format, int[] internalFormats) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.color = color;
		this.format = format;
		this.internalFormats = internalFormats;
	}

	public boolean init() {
		if (width <= 0 || height <= 0 || internalFormats == null || internalFormats.length == 0) {
			return false;
		}
		if (color && texture == null) {
			texture = newTexture(width, height);
		}
		if (depth && depthTexture == null) {
			depthTexture = newTexture(width, height);
		}
		initialized = true;
		return true;
	}

	public boolean activate() {
		active = initialized;
		return active;
	}

	public void deactivate() {
		active = false;
	}

	public void delete() {
		texture = null;
		depthTexture = null;
		initialized = false;
		active = false;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public int getFormat() {
		return format;
	}

	public int getInternalFormat() {
		return internalFormats != null && internalFormats.length > 0 ? internalFormats[0] : 0;
	}

	public Texture getTexture() {
		return texture;
	}

	public Texture getDepthTexture() {
		return depthTexture;
	}

	public void setDepthTexture(Texture depthTexture) {
		this.depthTexture = depthTexture;
	}
}
