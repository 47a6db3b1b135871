// Stand-in for the game client's BuiltinTexture: only what the mod uses.
package com.torrodex.client.resources.textures;

/** One-pixel textures the client makes itself. */
public class BuiltinTexture extends Texture {
	private static final BuiltinTexture WHITE = new BuiltinTexture(0xFFFFFFFF);
	private static final BuiltinTexture FULL_COLOR_MASK = new BuiltinTexture(0xFFFFFFFF);

	private BuiltinTexture(int rgba) {
		super(0, new PreProcessedTextureData(new byte[] { (byte) (rgba >>> 24), (byte) (rgba >>> 16), (byte) (rgba >>> 8), (byte) rgba }, 1, 1, true));
	}

	public static Texture getWhite() {
		return WHITE;
	}

	public static Texture getFullColorMask() {
		return FULL_COLOR_MASK;
	}
}
