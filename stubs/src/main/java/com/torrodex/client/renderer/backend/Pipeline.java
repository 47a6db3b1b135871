// Stand-in for the game client's Pipeline: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class Pipeline {
}
