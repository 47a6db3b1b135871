// Stand-in for the game client's GBuffer: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class GBuffer {
}
