// Stand-in for the game client's PreProcessedTextureData: only what the mod uses.
package com.torrodex.client.resources.textures;

/** Pixel data ready for upload: one image, or the frames of an animation with their delays. */
public class PreProcessedTextureData {
	final byte[][] frames;
	final int[] delays;
	final int width;
	final int height;
	final boolean alpha;

	public PreProcessedTextureData(byte[] data, int width, int height, boolean alpha) {
		this(new byte[][] { data }, new int[] { 0 }, width, height, 1, alpha);
	}

	public PreProcessedTextureData(byte[][] frames, int[] delays, int width, int height, int frameCount, boolean alpha) {
		this.frames = frames;
		this.delays = delays;
		this.width = width;
		this.height = height;
		this.alpha = alpha;
	}
}
