// Stand-in for the game client's CustomParticleEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

public class CustomParticleEffect {
}
