// Stand-in for the game client's MasterLightManager: only what the mod uses.
package com.torrodex.client.renderer.light;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.renderer.Color;

// The lights of one world layer.
public class MasterLightManager extends LightManager {
	private final List<LightReference> lights = new ArrayList<>();
	protected final Color ambientColor = new Color(0.2f, 0.2f, 0.2f, 1.0f);
	protected final Color fogColor = new Color(0.5f, 0.5f, 0.5f, 1.0f);
	protected float fogDensity;

	public synchronized LightReference addLight(LightSource source) {
		LightReference ref = new LightReference(source);
		lights.add(ref);
		return ref;
	}

	public synchronized void removeLight(LightSource source) {
		lights.removeIf(ref -> ref.source == source);
	}

	// Dead lights are dropped before the list is handed out.
	public synchronized LightReference[] getLightSources() {
		lights.removeIf(ref -> ref.source == null || !ref.source.isAlive());
		return lights.toArray(new LightReference[0]);
	}

	synchronized int getLightCount() {
		return lights.size();
	}

	public Color getAmbientColor() {
		return ambientColor;
	}

	// Writes the fog colour and density as one vec4 at the buffer's position.
	public void fillFogBuffer(FloatBuffer buffer) {
		buffer.put(fogColor.r).put(fogColor.g).put(fogColor.b).put(fogDensity);
	}
}
