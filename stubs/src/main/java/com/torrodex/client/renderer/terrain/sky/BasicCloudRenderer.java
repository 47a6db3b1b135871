// Stand-in for the game client's BasicCloudRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

public class BasicCloudRenderer {
	public static class Cloud {
	}
}
