// Stand-in for the game client's TextureLoadListener: only what the mod uses.
package com.torrodex.client.resources.textures;

public interface TextureLoadListener {
	void textureLoaded(Texture texture);
}
