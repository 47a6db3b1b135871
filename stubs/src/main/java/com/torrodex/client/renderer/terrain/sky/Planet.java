// Stand-in for the game client's Planet: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

public class Planet {
}
