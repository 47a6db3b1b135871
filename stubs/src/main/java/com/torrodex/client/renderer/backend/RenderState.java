// Stand-in for the game client's RenderState: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class RenderState {
}
