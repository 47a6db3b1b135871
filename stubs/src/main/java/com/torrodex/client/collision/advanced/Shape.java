// Stand-in for the game client's Shape: only what the mod uses.
package com.torrodex.client.collision.advanced;

public class Shape {
}
