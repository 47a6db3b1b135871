// Stand-in for the game client's CampFireEffect: only what the mod uses.
package com.torrodex.client.renderer.cell;

/** The fire of a lit campfire item. */
public class CampFireEffect {
	protected final CellRenderable renderable;

	public CampFireEffect(CellRenderable renderable) {
		this.renderable = renderable;
	}
}
