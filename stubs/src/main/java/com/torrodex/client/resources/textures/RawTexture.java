// Stand-in for the game client's RawTexture: only what the mod uses.
package com.torrodex.client.resources.textures;

public class RawTexture extends Texture {
	public RawTexture(int id, PreProcessedTextureData data) {
		super(id, data);
	}
}
