// Stand-in for the game client's SurfaceLightManager: only what the mod uses.
package com.torrodex.client.renderer.light;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.terrain.sky.Sky;

// The light manager of the surface layer: the sun (or what the sky gives instead) is its
// dominant light.
public class SurfaceLightManager extends MasterLightManager {
	private final Sky sky;
	private final Color sunColor = new Color();
	private final float[] lightDirection = { 0.0f, 1.0f, 0.0f };

	public SurfaceLightManager(Sky sky) {
		this.sky = sky;
	}

	public void setupDominantLight() {
		RenderVector sun = sky.getSunVector();
		lightDirection[0] = sun.getX();
		lightDirection[1] = sun.getY();
		lightDirection[2] = sun.getZ();
		sky.getSunlightColor(sunColor);
		sky.getAmbientColor(ambientColor);
	}

	// The sun above water: its direction and colour, and the sky's ambient light.
	public void addSunLight() {
		RenderVector sun = sky.getSunVector();
		lightDirection[0] = sun.getX();
		lightDirection[1] = sun.getY();
		lightDirection[2] = sun.getZ();
		sky.getSunlightColor(sunColor);
		sky.getAmbientColor(ambientColor);
	}

	// Under water the sun comes through dimmed.
	public void addSunLightWater() {
		RenderVector sun = sky.getSunVector();
		lightDirection[0] = sun.getX();
		lightDirection[1] = sun.getY();
		lightDirection[2] = sun.getZ();
		sky.getSunlightColor(sunColor);
		sky.getAmbientColor(ambientColor);
		sunColor.set(sunColor.r * 0.5f, sunColor.g * 0.6f, sunColor.b * 0.7f, sunColor.a);
	}

	public float[] getLightDirection() {
		RenderVector sun = sky.getSunVector();
		lightDirection[0] = sun.getX();
		lightDirection[1] = sun.getY();
		lightDirection[2] = sun.getZ();
		return lightDirection;
	}
}
