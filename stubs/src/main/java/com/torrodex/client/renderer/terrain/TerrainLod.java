// Stand-in for the game client's TerrainLod: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.game.World;

/** One ring of terrain at one step size, built from an inner and an outer height buffer. */
public class TerrainLod {
	protected final World world;
	protected final int stepSize;
	protected final int lodSize;
	protected final TerrainDataBuffer innerTerrainBuffer;
	protected final TerrainDataBuffer outerTerrainBuffer;
	protected int xLodStart;
	protected int yLodStart;
	protected boolean dirty = true;

	public TerrainLod(World world, int stepSize, int lodSize, TerrainDataBuffer innerTerrainBuffer, TerrainDataBuffer outerTerrainBuffer) {
		this.world = world;
		this.stepSize = stepSize;
		this.lodSize = lodSize;
		this.innerTerrainBuffer = innerTerrainBuffer;
		this.outerTerrainBuffer = outerTerrainBuffer;
	}

	public TerrainDataBuffer getInnerTerrainBuffer() {
		return innerTerrainBuffer;
	}

	/** The ring's width in tiles. */
	public int getSize() {
		return lodSize * stepSize;
	}

	public void terrainUpdated(int x0, int y0, int x1, int y1) {
		dirty = true;
	}
}
