// Stand-in for the game client's LightManager: only what the mod uses.
package com.torrodex.client.renderer.light;

import com.torrodex.client.renderer.shaders.Program;

public class LightManager {
	public static final int MAX_SECONDARY_LIGHTS = 8;

	// Radius of the sphere a deferred point light covers: the modifier is the light's reach
	// in tiles, a tile being four units.
	public static float getDeferredSphereRadius(int lightModifier) {
		return Math.max(0, lightModifier) * 4.0f;
	}

	// How many of the manager's lights, from start on, a primitive drawn with the program can
	// take as secondary lights.
	public static int getMaxSecondaryLights(MasterLightManager lights, int start, Program program) {
		int count = lights != null ? lights.getLightCount() : 0;
		return Math.max(0, Math.min(MAX_SECONDARY_LIGHTS, count - start));
	}
}
