// Stand-in for the game client's WaterTexture: only what the mod uses.
package com.torrodex.client.renderer.terrain;

public class WaterTexture {
}
