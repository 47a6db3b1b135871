// Stand-in for the game client's RainRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain.weather;

public class RainRenderer {
}
