// Stand-in for the game client's WaterTexture: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import com.torrodex.client.resources.textures.Texture;

/** The water's reflection texture, rendered from below the water plane. */
public class WaterTexture {
	private final Texture texture = new Texture(0, null);

	public Texture getTexture() {
		return texture;
	}
}
