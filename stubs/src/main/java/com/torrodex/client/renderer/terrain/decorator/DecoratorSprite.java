// Stand-in for the game client's DecoratorSprite: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator;

import com.torrodex.client.game.World;

/** One upright quad of ground decoration (grass, crops) between two ground points. */
public class DecoratorSprite {
	private float x0, y0, x1, y1;
	private float height = 1.0f;
	private float r = 1.0f, g = 1.0f, b = 1.0f;
	private float u, v, uSize = 1.0f, vSize = 1.0f;
	private boolean flipped;
	private int subdivision = 1;
	private boolean compiled;

	public DecoratorSprite() {
	}

	public void setPosition(float x0, float y0, float x1, float y1) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		compiled = false;
	}

	public void setSpriteHeight(float height) {
		this.height = height;
	}

	public void setColor(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public void setTexCoords(float u, float v, float uSize, float vSize) {
		this.u = u;
		this.v = v;
		this.uSize = uSize;
		this.vSize = vSize;
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	public void setSubdivision(int subdivision) {
		this.subdivision = subdivision;
	}

	/** Fits the sprite to the ground; the stand-in only marks it ready. */
	public void compile(World world) {
		compiled = true;
	}

	public float getX0() {
		return x0;
	}

	public float getX1() {
		return x1;
	}

	public float getY0() {
		return y0;
	}

	public float getY1() {
		return y1;
	}
}
