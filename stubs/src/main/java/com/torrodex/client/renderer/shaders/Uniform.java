// Stand-in for the game client's Uniform: only what the mod uses.
package com.torrodex.client.renderer.shaders;

public class Uniform {
}
