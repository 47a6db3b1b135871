// Stand-in for the game client's LightManager: only what the mod uses.
package com.torrodex.client.renderer.light;

public class LightManager {
}
