// Stand-in for the game client's ModelRenderMode: only what the mod uses.
package com.torrodex.client.renderer;

public enum ModelRenderMode {
	RENDER_NORMAL, RENDER_SHADOW;
}
