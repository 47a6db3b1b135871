// Stand-in for the game client's DecorationRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator;

import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.weather.Weather;

/**
 * The grass around the player: a GRID x GRID block of decoration chunks that follows the
 * player, swaying with the wind.
 */
public class DecorationRenderer extends Job {
	static final int GRID = 3;

	protected World world;
	private final DecorationChunk[][] chunks = new DecorationChunk[GRID][GRID];
	private final boolean[][] dirty = new boolean[GRID][GRID];
	/** The sway of this frame: the wind force, eased. */
	private float sway;

	/** A renderer whose world is set later with setWorld. */
	public DecorationRenderer() {
	}

	public DecorationRenderer(World world) {
		setWorld(world);
	}

	/** Starts over in a new world: every chunk collects its sprites again. */
	public void setWorld(World world) {
		this.world = world;
		for (int x = 0; x < GRID; x++) {
			for (int y = 0; y < GRID; y++) {
				chunks[x][y] = new DecorationChunk(world);
				dirty[x][y] = true;
			}
		}
	}

	/** The render job: recentres the chunks on the player and queues them. */
	@Override
	public void execute(Object arg) {
		Queue queue = (Queue) arg;
		if (world == null) {
			return;
		}
		float windForce = Weather.getInstance().windForce;
		sway += (windForce - sway) * 0.1f;
		int xBase = Math.floorDiv(world.getPlayerCurrentTileX(), DecorationChunk.SIZE) - GRID / 2;
		int yBase = Math.floorDiv(world.getPlayerCurrentTileY(), DecorationChunk.SIZE) - GRID / 2;
		for (int x = 0; x < GRID; x++) {
			for (int y = 0; y < GRID; y++) {
				DecorationChunk chunk = chunks[x][y];
				chunk.setOffsetAndUpdateSprites((xBase + x) * DecorationChunk.SIZE, (yBase + y) * DecorationChunk.SIZE, dirty[x][y]);
				dirty[x][y] = false;
				chunk.render(queue);
			}
		}
	}

	public float getSway() {
		return sway;
	}

	/** Tiles [x0, x1) x [y0, y1) changed: the chunks over them collect their sprites again. */
	public void terrainUpdated(int x0, int y0, int x1, int y1) {
		for (int x = 0; x < GRID; x++) {
			for (int y = 0; y < GRID; y++) {
				DecorationChunk c = chunks[x][y];
				if (c != null && x1 >= c.getXOffset() && x0 < c.getXOffset() + DecorationChunk.SIZE && y1 >= c.getYOffset()
						&& y0 < c.getYOffset() + DecorationChunk.SIZE) {
					dirty[x][y] = true;
				}
			}
		}
	}

	public void setAllDirty() {
		for (int x = 0; x < GRID; x++) {
			for (int y = 0; y < GRID; y++) {
				dirty[x][y] = true;
			}
		}
	}
}
