// Stand-in for the game client's MeteorEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.math.Vector3f;

/** A meteor falling from a start point to a target point; its boulder model and its light follow it. */
public class MeteorEffect extends Effect {
	protected final Vector3f lightPosition;
	protected final Vector3f targetPosition;
	protected final ProjectileCellRenderable model;
	protected FireEffect fireEffect;
	private final float startX, startY, startH;
	private final float step;
	private float progress;

	/** modelType picks the boulder model; speed is how many hundredths of the way it falls each tick. */
	public MeteorEffect(World world, float x, float y, float h, float targetX, float targetY, float targetH, int modelType, int speed,
			int flags) {
		super(world);
		this.startX = x;
		this.startY = y;
		this.startH = h;
		this.targetPosition = new Vector3f(targetX, targetY, targetH);
		this.lightPosition = new Vector3f(x, y, h);
		this.model = new ProjectileCellRenderable(ModelResourceLoader.getModel("model.effect.meteor." + modelType));
		this.step = Math.max(1, speed) * 0.01f;
	}

	@Override
	public boolean gameTick() {
		progress = Math.min(1.0f, progress + step);
		lightPosition.set(startX + (targetPosition.x - startX) * progress, startY + (targetPosition.y - startY) * progress,
				startH + (targetPosition.z - startH) * progress);
		model.setPosition(lightPosition.x, lightPosition.y, lightPosition.z);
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
