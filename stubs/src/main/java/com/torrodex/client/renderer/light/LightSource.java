// Stand-in for the game client's LightSource: only what the mod uses.
package com.torrodex.client.renderer.light;

import org.lwjgl.util.vector.Vector4f;

import com.torrodex.client.renderer.Color;

// Anything that lights its surroundings. The mod adds these methods to its firework effect, so
// their signatures are fixed.
public interface LightSource {
	Color getLightColor(float alpha);

	Vector4f getLightPosition(float alpha);

	float getLightSize(float alpha);

	int getLightModifier(float alpha);

	boolean isAlive();
}
