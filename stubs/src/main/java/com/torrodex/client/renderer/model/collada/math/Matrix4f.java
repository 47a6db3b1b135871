// Stand-in for the game client's Matrix4f: only what the mod uses.
package com.torrodex.client.renderer.model.collada.math;

public class Matrix4f {
}
