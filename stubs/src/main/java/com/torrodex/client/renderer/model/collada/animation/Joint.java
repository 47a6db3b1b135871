// Stand-in for the game client's Joint: only what the mod uses.
package com.torrodex.client.renderer.model.collada.animation;

import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.renderer.model.collada.math.Matrix4f;

/** One bone of a skeleton with its bind pose and its animated transforms. */
public class Joint {
	private final String name;
	private final Joint parent;
	private final List<Joint> childList = new ArrayList<Joint>();
	private final Matrix4f bindMatrix = new Matrix4f();
	private final Matrix4f originalBindMatrix = new Matrix4f();
	private final Matrix4f originalInvertBindMatrix = new Matrix4f();
	private final Matrix4f bindmatrixOffset = new Matrix4f();
	private final Matrix4f animationMatrix = new Matrix4f();
	private final Matrix4f forwardKinematicsMatrix = new Matrix4f();
	private final Matrix4f forwardKinematicsMatrixTotal = new Matrix4f();

	public Joint(String name, Joint parent) {
		this.name = name;
		this.parent = parent;
		if (parent != null) {
			parent.childList.add(this);
		}
	}

	public String getName() {
		return name;
	}

	public Joint getParent() {
		return parent;
	}

	public List<Joint> getChildList() {
		return childList;
	}

	/** True for the joint named Blend and every joint below it. */
	public boolean isBlendOrChildOfBlend() {
		for (Joint j = this; j != null; j = j.parent) {
			if ("Blend".equalsIgnoreCase(j.name)) {
				return true;
			}
		}
		return false;
	}

	public Matrix4f getBindMatrix() {
		return bindMatrix;
	}

	public Matrix4f getOriginalBindMatrix() {
		return originalBindMatrix;
	}

	public Matrix4f getOriginalInvertBindMatrix() {
		return originalInvertBindMatrix;
	}

	public Matrix4f getBindmatrixOffset() {
		return bindmatrixOffset;
	}

	public Matrix4f getAnimationMatrix() {
		return animationMatrix;
	}

	public Matrix4f getForwardKinematicsMatrix() {
		return forwardKinematicsMatrix;
	}

	public Matrix4f getForwardKinematicsMatrixTotal() {
		return forwardKinematicsMatrixTotal;
	}
}
