// Stand-in for the game client's Bird: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class Bird {
}
