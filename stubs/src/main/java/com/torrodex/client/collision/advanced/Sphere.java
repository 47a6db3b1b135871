// Stand-in for the game client's Sphere: only what the mod uses.
package com.torrodex.client.collision.advanced;

public class Sphere {
}
