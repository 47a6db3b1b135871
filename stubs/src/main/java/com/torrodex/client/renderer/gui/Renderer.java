// Stand-in for the game client's Renderer (the HUD renderer): only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.Texture;

public class Renderer {
	public static final RenderState stateAlphaBlend = new RenderState();

	protected final HeadsUpDisplay hud;
	protected final PickData pickData = new PickData();

	public Renderer(HeadsUpDisplay hud) {
		this.hud = hud;
	}

	// Queues the HUD for drawing: its components, then the hover text under the mouse.
	public void execute(Queue queue) {
		for (WurmComponent c : hud.getComponents()) {
			c.renderComponent(queue, 1.0f);
		}
		renderHoverInfo(queue, hud.getWorld().getClient().getXMouse(), hud.getWorld().getClient().getYMouse());
	}

	protected void renderHoverInfo(Queue queue, int xMouse, int yMouse) {
		pickData.reset();
		hud.pick(xMouse, yMouse, pickData);
	}

	// Draws nothing (the stand-in has no renderer): the queue keeps where the picture goes.
	public static void texturedQuadAlphaBlend(Queue queue, Texture texture, float r, float g, float b, float a,
			float x, float y, float w, float h, float u, float v, float uw, float vh) {
		queue.queuePicture(x, y, w, h);
	}
}
