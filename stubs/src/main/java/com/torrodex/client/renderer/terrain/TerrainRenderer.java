// Stand-in for the game client's TerrainRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.backend.Queue;

/**
 * The terrain rings around the player, innermost first. Each ring doubles the step of the one
 * inside it; rings within the near buffer's reach read it, the others the distant buffer.
 */
public class TerrainRenderer extends Job {
	static final int RINGS = 12;
	static final int QUADS = 64;
	/** The near buffer's reach in LOD units (256 tiles of 16 units). */
	private static final int NEAR_REACH = 256 * 16;

	protected final World world;
	protected final TerrainLod[] terrainLods = new TerrainLod[RINGS];

	public TerrainRenderer(World world) {
		this.world = world;
		TerrainLod inner = null;
		for (int i = 0; i < RINGS; i++) {
			int step = 4 << i;
			int size = step * QUADS;
			TerrainDataBuffer innerBuffer = size / 2 <= NEAR_REACH ? world.getNearTerrainBuffer() : world.getDistantTerrainBuffer();
			TerrainDataBuffer outerBuffer = size <= NEAR_REACH ? world.getNearTerrainBuffer() : world.getDistantTerrainBuffer();
			inner = new TerrainLod(i, step, QUADS, world, innerBuffer, inner, outerBuffer);
			terrainLods[i] = inner;
		}
	}

	/** Recentres the rings that need it. */
	public void tesselate() {
		for (int i = 0; i < terrainLods.length; ++i) {
			terrainLods[i].scheduleTesselation();
		}
	}

	/** Starts waiting bakes and swaps the finished ones in; with wait every ring finishes. */
	public void finalizeTerrainTextures(boolean wait) {
		TerrainTexture.processPending();
		for (int i = 0; i < terrainLods.length; ++i) {
			terrainLods[i].finalizeTerrainTextures(wait);
		}
	}

	public void terrainUpdated(int x0, int y0, int x1, int y1) {
		for (TerrainLod lod : terrainLods) {
			lod.terrainUpdated(x0, y0, x1, y1);
		}
	}

	/** The render job: queues every ring into the queue it is given. */
	@Override
	public void execute(Object arg) {
		Queue queue = (Queue) arg;
		for (TerrainLod lod : terrainLods) {
			lod.render(queue);
		}
	}
}
