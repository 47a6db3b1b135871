// Stand-in for the game client's Fish: only what the mod uses.
package com.torrodex.client.renderer.particles;

public class Fish {
}
