// Stand-in for the game client's collision Shape: only what the mod uses.
package com.torrodex.client.collision.advanced;

public abstract class Shape {
	protected final int layer;

	protected Shape(int layer) {
		this.layer = layer;
	}
}
