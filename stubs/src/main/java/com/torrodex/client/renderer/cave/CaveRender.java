// Stand-in for the game client's CaveRender: only what the mod uses.
package com.torrodex.client.renderer.cave;

import java.nio.FloatBuffer;

import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.resources.textures.BuiltinTexture;

/**
 * The caves within RADIUS tiles of the player: the tiles' rock from CaveTileData, rebuilt when
 * the player changes tile or the cave data changes, and an end wall closing the view at the edge.
 */
public class CaveRender extends Job implements CaveDataBuffer.CaveListener {
	static final int RADIUS = 16;
	static final MaterialInstance materialDeferred = Material.load("material.cave.endwall.deferred").instance();
	static final MaterialInstance materialReflection = Material.load("material.cave.endwall.reflection").instance();

	protected final World world;
	protected final CaveTileData tileData;
	/** Surface heights over the cave area, drawn into the sky occlusion map. */
	protected final VertexBuffer occlusionVertex = VertexBuffer.create(VertexBuffer.Usage.CAVE, (2 * RADIUS) * (2 * RADIUS) * 6,
			true, false, false, false, false, 0, 0, true, false);
	private final VertexBuffer endWallVertex = VertexBuffer.create(VertexBuffer.Usage.CAVE, 8 * RADIUS * 4, true, false, false,
			true, false, 0, 0, true, false);
	private int endWallQuads;
	private int xCentre = Integer.MIN_VALUE;
	private int yCentre = Integer.MIN_VALUE;
	private boolean dirty = true;

	public CaveRender(World world) {
		this.world = world;
		this.tileData = new CaveTileData(world);
		world.getCaveBuffer().addListener(this);
	}

	/** Rebuilds the cave around the player's tile when it moved or the caves changed. */
	public void prepareRender() {
		int xTile = world.getPlayerCurrentTileX();
		int yTile = world.getPlayerCurrentTileY();
		if (!dirty && xTile == xCentre && yTile == yCentre) {
			return;
		}
		xCentre = xTile;
		yCentre = yTile;
		dirty = false;
		tileData.clear();
		for (int x = xTile - RADIUS; x < xTile + RADIUS; x++) {
			for (int y = yTile - RADIUS; y < yTile + RADIUS; y++) {
				tileData.addTile(x, y);
			}
		}
		// The end wall: one quad per edge tile, from the floor up to the ceiling.
		CaveDataBuffer caves = world.getCaveBuffer();
		float ox = world.getRenderOriginX();
		float oy = world.getRenderOriginY();
		FloatBuffer fb = endWallVertex.lock();
		endWallQuads = 0;
		for (int i = -RADIUS; i < RADIUS; i++) {
			int[][] edge = { { xTile + i, yTile - RADIUS }, { xTile + i, yTile + RADIUS }, { xTile - RADIUS, yTile + i },
					{ xTile + RADIUS, yTile + i } };
			for (int[] e : edge) {
				float floor = caves.getAdjustedFloor(e[0], e[1]);
				float ceiling = caves.getAdjustedCeiling(e[0], e[1]);
				float px = e[0] * 4.0f - ox;
				float py = e[1] * 4.0f - oy;
				fb.put(px).put(floor).put(py).put(0.0f).put(0.0f);
				fb.put(px + 4.0f).put(floor).put(py).put(1.0f).put(0.0f);
				fb.put(px + 4.0f).put(ceiling).put(py).put(1.0f).put(1.0f);
				fb.put(px).put(ceiling).put(py).put(0.0f).put(1.0f);
				endWallQuads++;
			}
		}
		endWallVertex.unlock();
	}

	/** Queues the cave rock, then the end wall. */
	public void render(Queue queue) {
		tileData.render(queue);
		if (endWallQuads == 0) {
			return;
		}
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.type = Primitive.Type.QUADS;
		p.vertex = endWallVertex;
		p.num = endWallQuads;
		p.materialInstance = queue.isReflection() ? materialReflection : materialDeferred;
		p.program = p.materialInstance.getProgram();
		queue.queue(p, null);
	}

	/** The render job: queues the caves into the queue it is given. */
	@Override
	public void execute(Object arg) {
		render((Queue) arg);
	}

	/** Draws the surface over the cave area, so cave light knows where the sky is open. */
	public void renderSkyOcclusion(Queue queue) {
		int xTile = world.getPlayerCurrentTileX();
		int yTile = world.getPlayerCurrentTileY();
		NearTerrainDataBuffer near = world.getNearTerrainBuffer();
		float ox = world.getRenderOriginX();
		float oy = world.getRenderOriginY();
		FloatBuffer fb = occlusionVertex.lock();
		int tris = 0;
		for (int x = xTile - RADIUS; x < xTile + RADIUS; x++) {
			for (int y = yTile - RADIUS; y < yTile + RADIUS; y++) {
				float x0 = x * 4 - ox;
				float y0 = y * 4 - oy;
				fb.put(x0).put(near.getHeight(x, y)).put(y0);
				fb.put(x0 + 4).put(near.getHeight(x + 1, y)).put(y0);
				fb.put(x0).put(near.getHeight(x, y + 1)).put(y0 + 4);
				fb.put(x0 + 4).put(near.getHeight(x + 1, y)).put(y0);
				fb.put(x0 + 4).put(near.getHeight(x + 1, y + 1)).put(y0 + 4);
				fb.put(x0).put(near.getHeight(x, y + 1)).put(y0 + 4);
				tris += 2;
			}
		}
		occlusionVertex.unlock();
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.type = Primitive.Type.TRIANGLES;
		p.vertex = occlusionVertex;
		p.num = tris;
		p.texture[0] = BuiltinTexture.getWhite();
		p.program = SkyOcclusion.getInstance().getCaveProgram();
		queue.queue(p, null);
	}

	@Override
	public void caveChanged(int x0, int y0, int x1, int y1, boolean heightsChanged) {
		if (x1 >= xCentre - RADIUS && x0 <= xCentre + RADIUS && y1 >= yCentre - RADIUS && y0 <= yCentre + RADIUS) {
			dirty = true;
		}
	}

	/** Surface changes move cave exits: the caves there are rebuilt. */
	public void terrainUpdated(int x0, int y0, int x1, int y1) {
		caveChanged(x0, y0, x1, y1, true);
	}

	public void setAllDirty() {
		dirty = true;
	}
}
