// Stand-in for the game client's Matrix: only what the mod uses.
package com.torrodex.client.renderer;

public class Matrix {
}
