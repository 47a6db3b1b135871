// Stand-in for the game client's Butterfly: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class Butterfly {
}
