// Stand-in for the game client's Frustum: only what the mod uses.
package com.torrodex.client.renderer;

public class Frustum {
}
