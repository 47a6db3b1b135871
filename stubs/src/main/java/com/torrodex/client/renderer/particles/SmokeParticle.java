// Stand-in for the game client's SmokeParticle: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class SmokeParticle {
}
