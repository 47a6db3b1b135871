// Stand-in for the game client's ImageTexture: only what the mod uses.
package com.torrodex.client.resources.textures;

public class ImageTexture extends Texture {
	public ImageTexture(int id, PreProcessedTextureData data) {
		super(id, data);
	}
}
