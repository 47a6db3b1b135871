// Stand-in for the game client's SkyQueue: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class SkyQueue extends Queue {
	public SkyQueue(int initialSize, boolean reflection) {
		super(initialSize, reflection);
	}
}
