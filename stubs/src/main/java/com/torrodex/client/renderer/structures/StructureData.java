// Stand-in for the game client's StructureData: only what the mod uses.
package com.torrodex.client.renderer.structures;

/** A building part, fence or bridge the server told about, placed on a tile. */
public class StructureData {
	protected final long id;
	protected final int tileX;
	protected final int tileY;
	protected final int layer;
	protected float hPos;

	public StructureData(long id, int tileX, int tileY, int layer, float hPos) {
		this.id = id;
		this.tileX = tileX;
		this.tileY = tileY;
		this.layer = layer;
		this.hPos = hPos;
	}

	public long getId() {
		return id;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public int getLayer() {
		return layer;
	}

	public float getHPos() {
		return hPos;
	}
}
