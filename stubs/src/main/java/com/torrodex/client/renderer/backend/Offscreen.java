// Stand-in for the game client's Offscreen: only what the mod uses.
package com.torrodex.client.renderer.backend;

import java.nio.ByteBuffer;

import com.torrodex.client.resources.textures.Texture;

// An off-screen render target backed by one FBO.
public class Offscreen extends Target {
	private static final int GL_RGBA = 0x1908;
	private static final int GL_RGBA8 = 0x8058;

	private FBO fbo;

	public Offscreen() {
	}

	public boolean init(int width, int height, boolean depth, boolean color, boolean linear, boolean mipmap, boolean reflection) {
		delete();
		fbo = new FBO(width, height, depth, color, false, mipmap, false, GL_RGBA, new int[] { GL_RGBA8 });
		return fbo.init();
	}

	public boolean activate() {
		return fbo != null && fbo.activate();
	}

	public void deactivate() {
		if (fbo != null) {
			fbo.deactivate();
		}
	}

	// Reads a rectangle of the target into pixels; nothing is drawn here, so it reads zeros.
	public boolean readPixels(int x, int y, int width, int height, ByteBuffer pixels) {
		if (fbo == null) {
			return false;
		}
		pixels.clear();
		while (pixels.hasRemaining()) {
			pixels.put((byte) 0);
		}
		pixels.flip();
		return true;
	}

	public void delete() {
		if (fbo != null) {
			fbo.delete();
			fbo = null;
		}
	}

	@Override
	public int getWidth() {
		return fbo != null ? fbo.getWidth() : 0;
	}

	@Override
	public int getHeight() {
		return fbo != null ? fbo.getHeight() : 0;
	}

	public Texture getTexture() {
		return fbo != null ? fbo.getTexture() : null;
	}
}
