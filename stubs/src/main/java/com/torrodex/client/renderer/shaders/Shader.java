// Stand-in for the game client's Shader: only what the mod uses.
package com.torrodex.client.renderer.shaders;

public class Shader {
}
