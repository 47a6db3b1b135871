// Stand-in for the game client's WurmImage: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.resources.textures.HttpTextureBuilder;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.resources.textures.TextureLoadListener;

// An image in a BML window; web images (http only) load through the computed texture loader.
public class WurmImage extends FlexComponent implements TextureLoadListener {
	private Texture texture;

	public WurmImage(String name, String source) {
		super(name);
		if (source.startsWith("http://")) {
			WurmClientBase.getTextureLoader().submitTask(new HttpTextureBuilder(source), this);
		}
	}

	@Override
	public void textureLoaded(Texture texture) {
		this.texture = texture;
	}
}
