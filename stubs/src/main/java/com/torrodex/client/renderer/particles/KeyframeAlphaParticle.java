// Stand-in for the game client's KeyframeAlphaParticle: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class KeyframeAlphaParticle {
}
