// Stand-in for the game client's WaterTextureQueue: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class WaterTextureQueue extends Queue {
	public WaterTextureQueue(int initialSize, boolean reflection) {
		super(initialSize, reflection);
	}
}
