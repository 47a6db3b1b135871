// Stand-in for the game client's Particle: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class Particle {
}
