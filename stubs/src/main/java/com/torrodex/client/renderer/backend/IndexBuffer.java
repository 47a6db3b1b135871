// Stand-in for the game client's IndexBuffer: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class IndexBuffer {
}
