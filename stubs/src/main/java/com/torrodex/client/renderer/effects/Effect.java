// Stand-in for the game client's Effect: only what the mod uses.
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

/** A visual effect in the world, ticked until gameTick returns false. */
public class Effect {
	private final World world;
	private int layer;

	public Effect(World world) {
		this.world = world;
	}

	public World getWorld() {
		return world;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public boolean gameTick() {
		return true;
	}

	public void render(Queue queue, float alpha) {
	}
}
