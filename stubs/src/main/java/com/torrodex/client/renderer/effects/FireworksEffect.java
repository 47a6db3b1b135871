// Stand-in for the game client's FireworksEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

/** A rocket that rises and bursts; type picks the burst. */
public class FireworksEffect extends Effect {
	protected float xPosition;
	protected float yPosition;
	protected float hPosition;
	protected final short type;
	private int age;

	public FireworksEffect(World world, float x, float y, float h, short type) {
		super(world);
		this.xPosition = x;
		this.yPosition = y;
		this.hPosition = h;
		this.type = type;
	}

	@Override
	public boolean gameTick() {
		hPosition += 1.0f;
		return ++age < 60;
	}
}
