// Stand-in for the game client's MovementData: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.sound.MovementSound;

/** How a creature moves: its footstep kind and its current walk speed. */
public class MovementData {
	private final MovementSound.MovementType footstepType;
	private float walkSpeed;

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
}
