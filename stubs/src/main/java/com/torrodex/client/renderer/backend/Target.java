// Stand-in for the game client's Target: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class Target {
}
