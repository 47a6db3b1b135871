// Stand-in for the game client's CustomParticle: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class CustomParticle {
}
