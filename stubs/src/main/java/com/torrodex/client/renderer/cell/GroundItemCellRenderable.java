// Stand-in for the game client's GroundItemCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.GroundItemData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;

/** An item lying on the ground. */
public class GroundItemCellRenderable extends CellRenderable {
	protected final long id;
	protected final GroundItemData item;
	protected final int layer;
	protected float rot;
	protected float scale = 1.0f;
	protected Color color = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	protected Color secondaryColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);

	public GroundItemCellRenderable(long id, GroundItemData item, float x, float y, float h, float rot, int layer) {
		this.id = id;
		this.item = item;
		this.x = x;
		this.y = y;
		this.h = h;
		this.rot = rot;
		this.layer = layer;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getHoverName() {
		return item != null ? item.getName() : "";
	}

	public int getLayer() {
		return layer;
	}

	public float getRot() {
		return rot;
	}

	public float getScale() {
		return scale;
	}

	public Color getRenderColor() {
		return color;
	}

	public void render(Queue queue) {
		Color primary = getRenderColor();
		Color secondary = secondaryColor;
		if (primary == null || secondary == null || modelWrapper == null || !modelWrapper.isLoaded()) {
			return;
		}
		Matrix model = new Matrix();
		model.setTranslation(x, h, y);
		modelWrapper.render(queue, model, primary, secondary, null, null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_NORMAL, 0, 1.0f, TriangleMesh.LODLevel.NONE);
	}

	public void renderTransparent(Queue queue) {
	}

	public void renderEquipment(Queue queue) {
	}
}
