// Stand-in for the game client's PlayerCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.ResourceUrl;

/** Another player: a mobile model with worn equipment. */
public class PlayerCellRenderable extends MobileModelRenderable {
	public PlayerCellRenderable(long id, CreatureData creatureData, ResourceUrl modelName, float x, float y, float h, float yaw, int layer) {
		super(id, creatureData, modelName, x, y, h, yaw, layer);
	}

	@Override
	public void render(Queue queue) {
		super.render(queue);
		renderEquipment(queue);
	}

	@Override
	public void renderTransparent(Queue queue) {
	}

	@Override
	public void renderEquipment(Queue queue) {
	}
}
