// Stand-in for the game client's Offscreen: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class Offscreen {
}
