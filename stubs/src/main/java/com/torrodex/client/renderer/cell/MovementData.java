// Stand-in for the game client's MovementData: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.sound.MovementSound;

/** How a creature moves: its footstep kind, its current walk speed and the clips it moves with. */
public class MovementData {
	private final MovementSound.MovementType footstepType;
	private float walkSpeed;
	private ColladaAnimation walkAnim;
	private ColladaAnimation runAnim;
	private ColladaAnimation ridingAnim;
	private ColladaAnimation swimAnim;
	private ColladaAnimation swimBackwardsAnim;
	private ColladaAnimation swimRightAnim;
	private ColladaAnimation swimLeftAnim;

	public MovementData(MovementSound.MovementType footstepType) {
		this.footstepType = footstepType;
	}

	public MovementSound.MovementType getFootstepType() {
		return footstepType;
	}

	public float getWalkSpeed() {
		return walkSpeed;
	}

	public void setWalkSpeed(float walkSpeed) {
		this.walkSpeed = walkSpeed;
	}

	public void setWalkAnim(ColladaAnimation walkAnim) {
		this.walkAnim = walkAnim;
	}

	public void setRunAnim(ColladaAnimation runAnim) {
		this.runAnim = runAnim;
	}

	public void setRidingAnim(ColladaAnimation ridingAnim) {
		this.ridingAnim = ridingAnim;
	}

	public void setSwimAnim(ColladaAnimation swimAnim) {
		this.swimAnim = swimAnim;
	}

	public void setSwimBackwardsAnim(ColladaAnimation swimBackwardsAnim) {
		this.swimBackwardsAnim = swimBackwardsAnim;
	}

	public void setSwimRightAnim(ColladaAnimation swimRightAnim) {
		this.swimRightAnim = swimRightAnim;
	}

	public void setSwimLeftAnim(ColladaAnimation swimLeftAnim) {
		this.swimLeftAnim = swimLeftAnim;
	}
}
