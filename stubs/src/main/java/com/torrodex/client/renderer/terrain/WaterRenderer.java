// Stand-in for the game client's WaterRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain;

public class WaterRenderer {
}
