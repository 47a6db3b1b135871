// Stand-in for the game client's Cell: only what the mod uses.
package com.torrodex.client.renderer.cell;

import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.mesh.Mesh;
import com.torrodex.client.renderer.structures.StructureData;

/** A 16x16 tile block of the world and everything placed in it. */
public class Cell {
	public static final int TILES = 16;

	protected final World world;
	protected final int layer;
	protected int xPos;
	protected int yPos;
	protected int distance;
	protected boolean isClose;
	protected final Volume volume = new Volume();
	protected final List<CellRenderable> staticRenderables = new ArrayList<CellRenderable>();
	protected final List<CellRenderable> mobileRenderables = new ArrayList<CellRenderable>();
	protected final List<CellRenderable> staticAnimatedRenderables = new ArrayList<CellRenderable>();
	protected final List<Mesh> staticStructureMeshes = new ArrayList<Mesh>();
	protected final List<StructureData> staticStructures = new ArrayList<StructureData>();
	protected final List<StructureData> mobileStructures = new ArrayList<StructureData>();
	protected final List<StructureData> structuresToAdd = new ArrayList<StructureData>();

	public Cell(World world, int layer) {
		this.world = world;
		this.layer = layer;
	}

	public void setPos(int xPos, int yPos) {
		this.xPos = xPos;
		this.yPos = yPos;
		float x0 = xPos * TILES * 4.0f, y0 = yPos * TILES * 4.0f;
		volume.set(x0, -1000.0f, y0, x0 + TILES * 4.0f, 1000.0f, y0 + TILES * 4.0f);
	}

	public int getXPos() {
		return xPos;
	}

	public int getYPos() {
		return yPos;
	}

	public void setDistance(int distance, boolean isClose) {
		this.distance = distance;
		this.isClose = isClose;
	}

	public boolean shouldRenderTrees() {
		return distance <= 2;
	}

	public boolean shouldRenderCreaturesAndItems() {
		return distance <= 4;
	}

	public boolean shouldRenderStructures() {
		return distance <= 6;
	}

	public void renderSoftShadows(Queue queue, boolean staticCasters, boolean dynamicCasters) {
		if (!volume.isVisible(queue.getFrustum())) {
			return;
		}
		if (shouldRenderCreaturesAndItems()) {
			if (staticCasters) {
				for (int i = 0; i < staticRenderables.size(); ++i) {
					staticRenderables.get(i).renderShadow(queue);
				}
			}
			if (dynamicCasters) {
				for (int i = 0; i < mobileRenderables.size(); ++i) {
					mobileRenderables.get(i).renderShadow(queue);
				}
			}
		}
		if (shouldRenderStructures() && staticCasters) {
			for (int i = 0; i < staticStructureMeshes.size(); ++i) {
				staticStructureMeshes.get(i).renderSoftShadow(queue);
			}
		}
	}
}
