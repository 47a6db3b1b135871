// Stand-in for the game client's ForwardKinematics: only what the mod uses.
package com.torrodex.client.renderer.model.collada.animation;

import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;

/** A model's animation state: the clips playing, their crossfade, and the bone matrices built from them. */
public class ForwardKinematics {
	/** How far a crossfade moves per second. */
	private static final float BLEND_SPEED = 4.0f;

	private float bodyBlendingFraction;
	private float legsBlendingFraction;

	public float getBodyBlendingFraction() {
		return bodyBlendingFraction;
	}

	public void setBodyBlendingFraction(float bodyBlendingFraction) {
		this.bodyBlendingFraction = bodyBlendingFraction;
	}

	public float getLegsBlendingFraction() {
		return legsBlendingFraction;
	}

	public void setLegsBlendingFraction(float legsBlendingFraction) {
		this.legsBlendingFraction = legsBlendingFraction;
	}

	/** True while a crossfade from an earlier clip is still running. */
	public boolean isBlending() {
		return bodyBlendingFraction > 0.0f || legsBlendingFraction > 0.0f;
	}

	/**
	 * Crossfades from one clip to the next: the fractions fall towards 0 (all new clip), then every joint
	 * gets its blended matrix; joints at or below the Blend joint follow the legs' fraction.
	 */
	public void blendBetweenAnimation(ColladaAnimation from, ColladaAnimation to, ColladaModel model, float fromTime, float toTime, float seconds) {
		setBodyBlendingFraction(Math.max(0.0f, getBodyBlendingFraction() - seconds * BLEND_SPEED));
		setLegsBlendingFraction(Math.max(0.0f, getLegsBlendingFraction() - seconds * BLEND_SPEED));
		for (Joint joint : model.getJoints().values()) {
			float fraction = joint.isBlendOrChildOfBlend() ? getLegsBlendingFraction() : getBodyBlendingFraction();
			blendAnimation(joint, from, to, fraction, fromTime, toTime);
		}
	}

	/**
	 * One joint's matrix mixed from two clips: fraction 1 is all of the first, 0 all of the second. The
	 * stand-in's clips carry no key frames, so every clip poses the joint at its bind offset.
	 */
	public void blendAnimation(Joint joint, ColladaAnimation from, ColladaAnimation to, float fraction, float fromTime, float toTime) {
		Matrix4f pose = joint.getBindmatrixOffset();
		joint.getAnimationMatrix().set(pose);
	}

	/** Plays one clip with no crossfade. */
	public void applyAnimation(ColladaAnimation animation, ColladaModel model, float time) {
		for (Joint joint : model.getJoints().values()) {
			joint.getAnimationMatrix().set(joint.getBindmatrixOffset());
		}
	}

	/** Starts a crossfade into a new clip. */
	public void startBlend() {
		bodyBlendingFraction = 1.0f;
		legsBlendingFraction = 1.0f;
	}

	/**
	 * Builds every joint's world matrix from the root down: a joint's total is its parent's total times its
	 * animated matrix, or times its bind offset when the clip leaves it untouched.
	 */
	public static void updateBoneTransformations(ColladaModel model, Joint joint, Matrix4f parent) {
		Matrix4f local = joint.getForwardKinematicsMatrix();
		Matrix4f total = joint.getForwardKinematicsMatrixTotal();
		Matrix4f anim = joint.getAnimationMatrix();
		local.set(anim.isIdentity() ? joint.getBindmatrixOffset() : anim);
		if (parent == null) {
			total.set(anim.isIdentity() ? joint.getOriginalBindMatrix() : anim);
		} else {
			parent.mult(local, total);
		}
		for (Joint child : joint.getChildList()) {
			updateBoneTransformations(model, child, total);
		}
	}
}
