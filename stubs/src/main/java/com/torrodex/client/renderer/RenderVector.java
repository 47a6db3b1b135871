// Stand-in for the game client's RenderVector: only what the mod uses.
package com.torrodex.client.renderer;

public class RenderVector {
}
