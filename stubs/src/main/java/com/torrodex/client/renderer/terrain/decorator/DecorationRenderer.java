// Stand-in for the game client's DecorationRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator;

public class DecorationRenderer {
}
