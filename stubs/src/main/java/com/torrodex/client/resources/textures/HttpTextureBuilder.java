// Stand-in for the game client's HttpTextureBuilder: only what the mod uses.
package com.torrodex.client.resources.textures;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/** Builds a texture from an image at an http address. */
public class HttpTextureBuilder implements ComputedTextureLoader.TextureBuilder {
	private final String url;

	public HttpTextureBuilder(String url) {
		this.url = url;
	}

	@Override
	public String getKey() {
		return url;
	}

	@Override
	public Texture build() throws IOException {
		BufferedImage image = ImageIO.read(new URL(url));
		if (image == null) {
			throw new IOException("not an image: " + url);
		}
		return new ImageTexture(0, TextureLoader.preprocessImage(image, false));
	}
}
