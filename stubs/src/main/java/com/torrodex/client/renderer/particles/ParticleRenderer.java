// Stand-in for the game client's ParticleRenderer: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class ParticleRenderer {
}
