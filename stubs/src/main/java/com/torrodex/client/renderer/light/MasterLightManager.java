// Stand-in for the game client's MasterLightManager: only what the mod uses.
package com.torrodex.client.renderer.light;

public class MasterLightManager {
}
