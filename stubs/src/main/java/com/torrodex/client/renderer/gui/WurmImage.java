// Stand-in for the game client's WurmImage: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmImage {
}
