// Stand-in for the game client's TextureLoader: only what the mod uses.
package com.torrodex.client.resources.textures;

public class TextureLoader {
	public static enum Filter {
		LINEAR, MIPMAP;
	}
}
