// Stand-in for the game client's Target: only what the mod uses.
package com.torrodex.client.renderer.backend;

import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.Texture;

// Something a Pipeline renders into. With no GL here, a target's textures are names and sizes only.
public abstract class Target {
	private static int lastName;

	public abstract int getWidth();

	public abstract int getHeight();

	// A new texture name, as glGenTextures would hand out.
	static synchronized Texture newTexture(int width, int height) {
		return new Texture(++lastName, new PreProcessedTextureData((byte[]) null, width, height, true));
	}
}
