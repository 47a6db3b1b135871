// Stand-in for the game client's BatchParticleRenderer: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class BatchParticleRenderer {
}
