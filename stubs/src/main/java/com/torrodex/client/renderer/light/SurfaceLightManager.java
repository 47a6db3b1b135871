// Stand-in for the game client's SurfaceLightManager: only what the mod uses.
package com.torrodex.client.renderer.light;

public class SurfaceLightManager {
}
