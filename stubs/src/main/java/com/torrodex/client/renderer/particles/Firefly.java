// Stand-in for the game client's Firefly: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class Firefly {
}
