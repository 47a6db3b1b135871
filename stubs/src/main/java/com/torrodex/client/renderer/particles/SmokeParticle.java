// Stand-in for the game client's SmokeParticle: only what the mod uses.
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.resources.textures.Texture;

public class SmokeParticle extends AlphaParticle {
	public SmokeParticle(World world, float x, float y, float h, float size, Texture texture) {
		super(world, x, y, h, size, texture);
	}
}
