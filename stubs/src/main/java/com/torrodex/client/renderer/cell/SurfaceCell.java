// Stand-in for the game client's SurfaceCell: only what the mod uses.
package com.torrodex.client.renderer.cell;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.util.GLHelper;
import com.torrodex.mesh.Tiles;

/** A surface cell: also holds the cell's trees, drawn as models close by and billboards further out. */
public class SurfaceCell extends Cell {
	/** Vertices one tree may write: a crossed card is two cards of 6. */
	private static final int VERTICES_PER_TREE = 12;
	/** Billboards are rebuilt once the direction to the player has turned by more than about 11 degrees. */
	private static final float FACING_TOLERANCE = 0.98f;

	protected static MaterialInstance materialTreeDeferred;
	protected static MaterialInstance materialReflection;

	static {
		if (GLHelper.useDeferredShading()) {
			materialTreeDeferred = Material.load("material.gbuffer.static").instance();
			materialReflection = Material.load("material.forward_dirlight", "#define PLANE_REFLECTION").instance();
		}
	}

	protected final List<TreePosition> trees = new ArrayList<TreePosition>();
	protected final RenderState billboardState = new RenderState();
	protected VertexBuffer vbo;
	protected boolean initialized;
	protected boolean treeVertexDirty = true;
	protected boolean usePrettyTrees;
	protected int usedTreeVertex;
	protected int usedBushVertex;
	/** Direction from the cell's centre to the player when the billboards were last built. */
	private float builtDirX = 1.0f;
	private float builtDirY;

	public SurfaceCell(World world) {
		super(world, 0);
	}

	@Override
	public void setPos(int xPos, int yPos) {
		boolean moved = xPos != this.xPos || yPos != this.yPos;
		super.setPos(xPos, yPos);
		if (moved) {
			rebuildTreeArray();
		}
	}

	/** Collects the trees and bushes of the cell's tiles. */
	protected void rebuildTreeArray() {
		trees.clear();
		initialized = false;
		treeVertexDirty = true;
		NearTerrainDataBuffer buffer = world != null ? world.getNearTerrainBuffer() : null;
		if (buffer == null) {
			return;
		}
		for (int ty = yPos * TILES; ty < (yPos + 1) * TILES; ty++) {
			for (int tx = xPos * TILES; tx < (xPos + 1) * TILES; tx++) {
				Tiles.Tile tile = buffer.getTileType(tx, ty);
				if (tile == null || !tile.isTree() && !tile.isBush()) {
					continue;
				}
				byte data = buffer.getData(tx, ty);
				String type = tile.getTreeType(data) != null ? tile.getTreeType(data).name().toLowerCase() : "bush";
				float x = tx * 4.0f + 2.0f;
				float y = ty * 4.0f + 2.0f;
				TreePosition tree = new TreePosition(world, tx, ty, (data >> 4) & 15, ModelResourceLoader.getModel("model." + (tile.isBush() ? "bush." : "tree.") + type),
						x, y, buffer.getInterpolatedHeight(x, y), (buffer.getRandomSeed(tx, ty) & 0xFFFF) / 65536.0f * 360.0f);
				tree.texX = tile.getTexturePosX(data) / 4.0f;
				tree.texY = tile.getTexturePosY(data) / 4.0f;
				tree.texWidth = 0.25f;
				tree.texHeight = 0.25f;
				tree.treeImageWidth = tile.getTreeImageWidth(data);
				tree.treeImageHeight = tile.getTreeImageHeight(data);
				// Card size in world units is scale / image size: grown trees are as large as their picture.
				float size = 0.5f + tree.age / 30.0f;
				tree.xScale = tree.treeImageWidth * tree.treeImageWidth * size;
				tree.hScale = tree.treeImageHeight * tree.treeImageHeight * size;
				tree.bush = tile.isBush();
				trees.add(tree);
			}
		}
	}

	public void tickTrees() {
		updateTrees();
	}

	/** Switches between models and billboards as the cell comes close or goes far, and keeps billboards facing the player. */
	protected void updateTrees() {
		boolean pretty = isClose;
		if (pretty != usePrettyTrees) {
			usePrettyTrees = pretty;
			treeVertexDirty = true;
		}
		if (initialized && !usePrettyTrees && world != null) {
			float dx = world.getPlayerPosX() - (xPos + 0.5f) * TILES * 4.0f;
			float dy = world.getPlayerPosY() - (yPos + 0.5f) * TILES * 4.0f;
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			if (len > 0.0f && dotProduct(dx / len, dy / len, builtDirX, builtDirY) < FACING_TOLERANCE) {
				treeVertexDirty = true;
			}
		}
		if (treeVertexDirty) {
			prepareTreeBuffers();
		}
	}

	private static float dotProduct(float x0, float y0, float x1, float y1) {
		return x0 * x1 + y0 * y1;
	}

	/** Close cells draw tree models and need no billboard vertices. */
	protected void prepareTreeBuffers() {
		if (usePrettyTrees) {
			usedTreeVertex = 0;
			usedBushVertex = 0;
		} else {
			prepareUglyTrees();
		}
		treeVertexDirty = false;
		initialized = true;
	}

	/** Writes the billboard cards: trees first, then bushes, into the cell's vertex buffer. */
	protected void prepareUglyTrees() {
		if (world != null) {
			float dx = world.getPlayerPosX() - (xPos + 0.5f) * TILES * 4.0f;
			float dy = world.getPlayerPosY() - (yPos + 0.5f) * TILES * 4.0f;
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			if (len > 0.0f) {
				builtDirX = dx / len;
				builtDirY = dy / len;
			}
		}
		int needed = Math.max(1, trees.size() * VERTICES_PER_TREE);
		if (vbo == null) {
			vbo = VertexBuffer.create(VertexBuffer.Usage.VEGETATION, needed, true, true, true, true, false, 0, 0, true, false);
		} else if (vbo.getNumVertex() < needed) {
			vbo.resize(needed);
		}
		FloatBuffer vdata = vbo.lock();
		usedTreeVertex = 0;
		usedBushVertex = 0;
		for (TreePosition tree : trees) {
			if (!tree.bush) {
				usedTreeVertex += tree.prepareBillboard(vdata);
			}
		}
		for (TreePosition tree : trees) {
			if (tree.bush) {
				usedBushVertex += tree.prepareBillboardCross(vdata);
			}
		}
		vbo.unlock();
	}

	/** Queues the cell's trees: models when close, billboards otherwise. */
	public void renderTrees(Queue queue, ModelRenderMode mode) {
		if (usePrettyTrees) {
			renderModelTrees(queue, mode);
		} else {
			renderBillboardTrees(queue, mode);
		}
	}

	protected void renderModelTrees(Queue queue, ModelRenderMode mode) {
		for (TreePosition tree : trees) {
			tree.renderPretty(queue, 1.0f, mode);
		}
	}

	protected void renderBillboardTrees(Queue queue, ModelRenderMode mode) {
		if (!initialized || usedTreeVertex == 0 && usedBushVertex == 0 || queue.isReflection() && materialReflection == null) {
			return;
		}
		MaterialInstance mat = queue.isDeferred() ? materialTreeDeferred : queue.isReflection() ? materialReflection : null;
		if (usedTreeVertex > 0) {
			queueCards(queue, 0, usedTreeVertex, TreePosition.treeTexture, mat);
		}
		if (usedBushVertex > 0) {
			queueCards(queue, usedTreeVertex, usedBushVertex, TreePosition.bushTexture, mat);
		}
	}

	private void queueCards(Queue queue, int offset, int vertices, com.torrodex.client.resources.textures.Texture texture, MaterialInstance mat) {
		com.torrodex.client.renderer.backend.Primitive p = queue.reservePrimitive();
		p.copyStateFrom(billboardState);
		p.type = com.torrodex.client.renderer.backend.Primitive.Type.TRIANGLES;
		p.vertex = vbo;
		p.offset = offset;
		p.num = vertices / 3;
		p.texture[0] = texture;
		p.materialInstance = mat;
		queue.queue(p, null);
	}

	@Override
	public void renderSoftShadows(Queue queue, boolean staticCasters, boolean dynamicCasters) {
		super.renderSoftShadows(queue, staticCasters, dynamicCasters);
		if (Options.shadowLevel.value() >= 2 && shouldRenderTrees() && staticCasters) {
			for (TreePosition tree : trees) {
				tree.renderPretty(queue, 1.0f, ModelRenderMode.RENDER_SHADOW);
			}
		}
	}
}
