// Stand-in for the game client's ColladaAnimationJob: only what the mod uses.
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.ForwardKinematics;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;

/** One model's animation step for a frame, run by the ColladaAnimationHandler. */
public class ColladaAnimationJob implements Runnable {
	private final ColladaModel model;
	private final ForwardKinematics kinematics;
	private final ColladaAnimation previousAnimation;
	private final ColladaAnimation currentAnimation;
	private final float previousTime;
	private final float currentTime;
	private final float seconds;

	public ColladaAnimationJob(ColladaModel model, ForwardKinematics kinematics, ColladaAnimation previousAnimation, ColladaAnimation currentAnimation, float previousTime, float currentTime, float seconds) {
		this.model = model;
		this.kinematics = kinematics;
		this.previousAnimation = previousAnimation;
		this.currentAnimation = currentAnimation;
		this.previousTime = previousTime;
		this.currentTime = currentTime;
		this.seconds = seconds;
	}

	@Override
	public void run() {
		applyAnimations(model, kinematics, seconds);
	}

	/** Poses the skeleton: a crossfade while one runs, else the current clip alone; then the bone matrices. */
	public void applyAnimations(ColladaModel model, ForwardKinematics kinematics, float seconds) {
		Joint root = model.getJoint(model.getRootJointName());
		if (root == null) {
			return;
		}
		if (previousAnimation != null && kinematics.isBlending()) {
			kinematics.blendBetweenAnimation(previousAnimation, currentAnimation, model, previousTime, currentTime, seconds);
			ForwardKinematics.updateBoneTransformations(model, root, null);
		} else {
			kinematics.applyAnimation(currentAnimation, model, currentTime);
			ForwardKinematics.updateBoneTransformations(model, root, null);
		}
	}
}
