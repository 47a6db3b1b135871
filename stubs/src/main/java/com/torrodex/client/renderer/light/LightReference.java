// Stand-in for the game client's LightReference: only what the mod uses.
package com.torrodex.client.renderer.light;

// A light manager's slot for one light source.
public class LightReference {
	public LightSource source;

	public LightReference(LightSource source) {
		this.source = source;
	}
}
