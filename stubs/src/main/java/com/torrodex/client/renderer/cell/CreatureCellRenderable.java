// Stand-in for the game client's CreatureCellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.sound.MovementSound;

/** A creature (or a creature-like item such as a cart) the server told about. */
public class CreatureCellRenderable extends CellRenderable {
	/** x, y, h and yaw, each interpolated between ticks. */
	protected final InterpolatedValue[] interTickPos = { new InterpolatedValue(), new InterpolatedValue(), new InterpolatedValue(), new InterpolatedValue() };
	protected final long id;
	protected final CreatureData creatureData;
	protected final ResourceUrl modelName;
	protected final MovementData movementData = new MovementData(MovementSound.MovementType.WALK);
	protected int layer;
	protected float percentHealth = 100.0f;
	protected boolean isFloating;
	protected boolean isItem;
	protected boolean isSwimming;
	protected boolean transparent;
	protected int transparencyType;
	protected float transparencyAlpha = 1.0f;
	protected float xScale = 1.0f;
	protected float yScale = 1.0f;
	protected float hScale = 1.0f;
	protected long bridgeId = -10L;
	protected boolean stillOnBridge;
	protected boolean controlled;
	protected boolean hasTarget;
	protected boolean removeWhenDeadAnimIsDone;
	protected boolean deathAnimationQueued;
	protected Object currentAnimation;
	protected CreatureCellRenderable carrierCreature;
	protected float rot;
	protected float pitch;
	protected float roll;

	public CreatureCellRenderable(long id, CreatureData creatureData, ResourceUrl modelName, float x, float y, float h, float yaw, int layer) {
		this.id = id;
		this.creatureData = creatureData;
		this.modelName = modelName;
		this.modelWrapper = modelName != null ? ModelResourceLoader.getModel(modelName.getFilePath()) : null;
		this.layer = layer;
		this.isFloating = creatureData != null && creatureData.isFloating();
		setPosition(x, y, h, yaw);
		setPosition(x, y, h, yaw);
	}

	/** A new server position; the previous one is kept for interpolation. */
	public void setPosition(float x, float y, float h, float yaw) {
		interTickPos[0].set(x);
		interTickPos[1].set(y);
		interTickPos[2].set(h);
		interTickPos[3].set(yaw);
		calcWalkSpeed();
	}

	/** Places the model at the interpolated position for this frame. */
	public void setRenderPos(float alpha) {
		this.x = getXPosValue(alpha);
		this.y = getYPosValue(alpha);
		this.h = getHPosValue(alpha);
		setRot(getYawValue(alpha));
		setPitch(0.0f);
		setRoll(0.0f);
	}

	protected void setRot(float rot) {
		this.rot = rot;
	}

	protected void setPitch(float pitch) {
		this.pitch = pitch;
	}

	protected void setRoll(float roll) {
		this.roll = roll;
	}

	protected void calcWalkSpeed() {
		float dx = interTickPos[0].getDelta();
		float dy = interTickPos[1].getDelta();
		movementData.setWalkSpeed((float) Math.sqrt(dx * dx + dy * dy));
	}

	public void setPercentHealth(float percentHealth) {
		this.percentHealth = percentHealth;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getHoverName() {
		return creatureData != null ? creatureData.getName() : "";
	}

	public CreatureData getCreatureData() {
		return creatureData;
	}

	public ResourceUrl getModelName() {
		return modelName;
	}

	public MovementData getMovementData() {
		return movementData;
	}

	public int getLayer() {
		return layer;
	}

	public float getPercentHealth() {
		return percentHealth;
	}

	public float getXPosValue(float alpha) {
		return interTickPos[0].getValue(alpha);
	}

	public float getYPosValue(float alpha) {
		return interTickPos[1].getValue(alpha);
	}

	public float getHPosValue(float alpha) {
		return interTickPos[2].getValue(alpha);
	}

	public float getYawValue(float alpha) {
		return interTickPos[3].getValue(alpha);
	}

	@Override
	public float getXPos() {
		return interTickPos[0].getValue();
	}

	@Override
	public float getYPos() {
		return interTickPos[1].getValue();
	}

	@Override
	public float getHPos() {
		return interTickPos[2].getValue();
	}

	public float getFinalHPos() {
		return interTickPos[2].getValue();
	}

	public float getSwimHeightModified() {
		return isSwimming ? Math.max(getHPos(), 0.0f) : getHPos();
	}

	public float getXScale() {
		return xScale;
	}

	public float getYScale() {
		return yScale;
	}

	public float getHScale() {
		return hScale;
	}

	public long getBridgeId() {
		return bridgeId;
	}

	public boolean isStillOnBridge() {
		return stillOnBridge;
	}

	public CreatureCellRenderable getCarrierCreature() {
		return carrierCreature;
	}

	public Object getCurrentAnimation() {
		return currentAnimation;
	}

	public boolean isItem() {
		return isItem;
	}

	public boolean isSwimming() {
		return isSwimming;
	}

	public boolean isControlled() {
		return controlled;
	}

	public boolean hasTarget() {
		return hasTarget;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public int getTransparencyType() {
		return transparencyType;
	}

	public float getTransparencyAlpha() {
		return transparencyAlpha;
	}

	public boolean getRemoveWhenDeadAnimIsDone() {
		return removeWhenDeadAnimIsDone;
	}

	public boolean hasDeathAnimationQueued() {
		return deathAnimationQueued;
	}
}
