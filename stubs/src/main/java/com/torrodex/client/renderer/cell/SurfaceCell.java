// Stand-in for the game client's SurfaceCell: only what the mod uses.
package com.torrodex.client.renderer.cell;

import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;

/** A surface cell: also holds the cell's trees, drawn as models close by and billboards further out. */
public class SurfaceCell extends Cell {
	protected static MaterialInstance materialTreeDeferred;
	protected static MaterialInstance materialReflection;

	static {
		materialTreeDeferred = null;
		materialReflection = null;
	}

	protected final List<TreePosition> trees = new ArrayList<TreePosition>();
	protected final RenderState billboardState = new RenderState();
	protected VertexBuffer vbo;
	protected boolean initialized;
	protected boolean treeVertexDirty = true;
	protected boolean usePrettyTrees;
	protected int usedTreeVertex;
	protected int usedBushVertex;

	public SurfaceCell(World world) {
		super(world, 0);
	}

	protected void rebuildTreeArray() {
		trees.clear();
		treeVertexDirty = true;
	}

	public void tickTrees() {
		updateTrees();
	}

	protected void updateTrees() {
		boolean pretty = isClose;
		if (pretty != usePrettyTrees) {
			usePrettyTrees = pretty;
			treeVertexDirty = true;
		}
		if (treeVertexDirty) {
			prepareTreeBuffers();
		}
	}

	protected void prepareTreeBuffers() {
		if (!usePrettyTrees) {
			prepareUglyTrees();
		}
		treeVertexDirty = false;
		initialized = true;
	}

	protected void prepareUglyTrees() {
		usedTreeVertex = trees.size() * 4;
		usedBushVertex = 0;
	}

	public void renderTrees(Queue queue) {
		if (usePrettyTrees) {
			renderModelTrees(queue);
		}
		renderBillboardTrees(queue);
	}

	protected void renderModelTrees(Queue queue) {
		for (TreePosition tree : trees) {
			tree.renderPretty(queue, 0.0f, ModelRenderMode.RENDER_NORMAL);
		}
	}

	protected void renderBillboardTrees(Queue queue) {
		if (!initialized || queue.isReflection() && materialReflection == null) {
			return;
		}
	}

	@Override
	public void renderSoftShadows(Queue queue, boolean staticCasters, boolean dynamicCasters) {
		super.renderSoftShadows(queue, staticCasters, dynamicCasters);
		if (Options.shadowLevel.value() >= 2 && shouldRenderTrees() && staticCasters) {
			for (TreePosition tree : trees) {
				tree.renderPretty(queue, 0.0f, ModelRenderMode.RENDER_SHADOW);
			}
		}
	}
}
