// Stand-in for the game client's TextureLoader: only what the mod uses.
package com.torrodex.client.resources.textures;

import java.awt.image.BufferedImage;

/** Turns images into upload-ready data and hands it to textures; no GL upload happens here. */
public class TextureLoader {
	public static enum Filter {
		LINEAR, MIPMAP;
	}

	/** RGBA bytes of the image, rows top to bottom. */
	public static PreProcessedTextureData preprocessImage(BufferedImage image, boolean flip) {
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] rgba = new byte[w * h * 4];
		boolean alpha = image.getColorModel().hasAlpha();
		for (int y = 0; y < h; y++) {
			int row = flip ? h - 1 - y : y;
			for (int x = 0; x < w; x++) {
				int argb = image.getRGB(x, y);
				int at = (row * w + x) * 4;
				rgba[at] = (byte) (argb >> 16);
				rgba[at + 1] = (byte) (argb >> 8);
				rgba[at + 2] = (byte) argb;
				rgba[at + 3] = alpha ? (byte) (argb >>> 24) : (byte) 255;
			}
		}
		return new PreProcessedTextureData(rgba, w, h, alpha);
	}

	public static void initTexture(Texture texture, PreProcessedTextureData data, Filter filter, boolean clamp, boolean compress, boolean anisotropic) {
		texture.data = data;
	}

	public static void updateGifTexture(Texture texture, PreProcessedTextureData data, int frame) {
		texture.data = data;
	}
}
