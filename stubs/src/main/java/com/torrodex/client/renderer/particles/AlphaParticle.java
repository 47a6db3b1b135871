// Stand-in for the game client's AlphaParticle: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class AlphaParticle {
}
