// Stand-in for the game client's collision Sphere: only what the mod uses.
package com.torrodex.client.collision.advanced;

public class Sphere extends Shape {
	final float radius;

	public Sphere(float radius, int layer) {
		super(layer);
		this.radius = radius;
	}
}
