// Stand-in for the game client's CellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.model.ModelResourceWrapper;

/** Something placed in a render cell: a position, a model and a size. */
public class CellRenderable extends PickableUnit {
	public static World world;

	protected float x;
	protected float y;
	protected float h;
	protected ModelResourceWrapper modelWrapper;

	public static World getWorld() {
		return world;
	}

	public float getXPos() {
		return x;
	}

	public float getYPos() {
		return y;
	}

	public float getHPos() {
		return h;
	}

	public float getApproximateDiameter() {
		return 1.0f;
	}

	public ModelResourceWrapper getModelWrapper() {
		return modelWrapper;
	}

	public void renderShadow(Queue queue) {
	}
}
