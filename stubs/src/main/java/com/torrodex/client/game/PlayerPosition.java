// Stand-in for the game client's PlayerPosition: only what the mod uses.
package com.torrodex.client.game;

// Where the player stands: x and y across the ground, h up, four units a tile.
public class PlayerPosition {
	private float x;
	private float y;
	private float h;
	private int tileX;
	private int tileY;

	public PlayerPosition(float x, float y, float h) {
		this.x = x;
		this.y = y;
		this.h = h;
		moveFast();
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getH() {
		return h;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setH(float h) {
		this.h = h;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	// Takes the new tile at once; true when it differs from the last one.
	public boolean moveFast() {
		int tx = (int) Math.floor(x / 4.0f);
		int ty = (int) Math.floor(y / 4.0f);
		boolean changed = tx != tileX || ty != tileY;
		tileX = tx;
		tileY = ty;
		return changed;
	}
}
