// Stand-in for the game client's Renderer: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class Renderer {
}
