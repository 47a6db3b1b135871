// Stand-in for the game client's Quaternion: only what the mod uses.
package com.torrodex.client.renderer.model.collada.math;

public class Quaternion {
}
