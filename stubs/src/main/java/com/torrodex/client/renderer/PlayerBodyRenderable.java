// Stand-in for the game client's PlayerBodyRenderable: only what the mod uses.
package com.torrodex.client.renderer;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.MovementData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;

// The local player's own body, drawn in third person and in reflections.
public class PlayerBodyRenderable extends CellRenderable {
	private ModelResourceWrapper playerModel;
	private MovementData movementData;
	private String animSuffix = "";
	private Object readyAnim;
	private Object idleAnimation;
	private Object idleSwimAnimation;
	private final String[] idleAnimationList = { "idle0", "idle1", "idle2" };
	private Object currentAnimation;
	private String readyAnimationName;
	private float rot;
	private float swimHeightModified = -1.4f;
	private boolean target;
	private boolean deathAnimationQueued;
	private boolean removeWhenDeadAnimIsDone;
	private float animTime;

	public PlayerBodyRenderable(ModelResourceWrapper playerModel, MovementData movementData) {
		this.playerModel = playerModel;
		this.modelWrapper = playerModel;
		this.movementData = movementData;
	}

	public float getRot() {
		return rot;
	}

	public MovementData getMovementData() {
		return movementData;
	}

	public boolean hasTarget() {
		return target;
	}

	public boolean getRemoveWhenDeadAnimIsDone() {
		return removeWhenDeadAnimIsDone;
	}

	public boolean hasDeathAnimationQueued() {
		return deathAnimationQueued;
	}

	public float getSwimHeightModified() {
		return swimHeightModified;
	}

	// The action animation playing over the idle/walk cycle, or null.
	public Object getCurrentAnimation() {
		return currentAnimation;
	}

	public void setIdleAnimation(Object animation) {
		idleAnimation = animation;
	}

	public void setIdleSwimAnimation(Object animation) {
		idleSwimAnimation = animation;
	}

	public String[] getIdleAnimationList() {
		return idleAnimationList;
	}

	// The stance held while an action is ready, looked up in the loaded model.
	public void setReadyAnimation(String name) {
		readyAnimationName = name;
		if (playerModel != null && playerModel.isLoaded()) {
			readyAnim = playerModel.getAnimation(name);
		}
	}

	public void animTick(float delta) {
		animTime += delta;
	}

	public void render(Queue queue) {
	}

	public void renderTransparent(Queue queue) {
	}

	public void renderEquipment(Queue queue) {
	}
}
