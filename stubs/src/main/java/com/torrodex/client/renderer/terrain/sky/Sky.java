// Stand-in for the game client's Sky: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

public class Sky {
}
