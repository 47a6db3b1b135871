// Stand-in for the game client's MeteorEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.RenderVector;

/** A meteor falling from a start point to a target point. */
public class MeteorEffect extends Effect {
	protected RenderVector lightPosition;
	protected final RenderVector targetPosition;
	protected final int model;
	protected FireEffect fireEffect;
	private final float startX, startY, startH;
	private float progress;

	public MeteorEffect(World world, float x, float y, float h, float targetX, float targetY, float targetH, int model, int speed, int flags) {
		super(world);
		this.startX = x;
		this.startY = y;
		this.startH = h;
		this.targetPosition = new RenderVector(targetX, targetY, targetH);
		this.lightPosition = new RenderVector(x, y, h);
		this.model = model;
	}

	@Override
	public boolean gameTick() {
		progress = Math.min(1.0f, progress + 0.01f);
		lightPosition = new RenderVector(startX + (targetPosition.getX() - startX) * progress, startY + (targetPosition.getY() - startY) * progress,
				startH + (targetPosition.getZ() - startH) * progress);
		return progress < 1.0f;
	}

	public Color getLightColor(float alpha) {
		return new Color(1.0f, 0.6f, 0.3f, 1.0f);
	}

	public float getLightSize(float alpha) {
		return 20.0f;
	}

	public int getLightModifier(float alpha) {
		return 0;
	}
}
