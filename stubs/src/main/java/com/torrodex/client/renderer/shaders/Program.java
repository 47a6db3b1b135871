// Stand-in for the game client's Program: only what the mod uses.
package com.torrodex.client.renderer.shaders;

public class Program {
}
