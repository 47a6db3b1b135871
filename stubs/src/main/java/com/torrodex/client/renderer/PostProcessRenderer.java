// Stand-in for the game client's PostProcessRenderer: only what the mod uses.
package com.torrodex.client.renderer;

public class PostProcessRenderer {
}
