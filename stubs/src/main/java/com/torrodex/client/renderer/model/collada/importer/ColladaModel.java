// Stand-in for the game client's ColladaModel: only what the mod uses.
package com.torrodex.client.renderer.model.collada.importer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torrodex.client.renderer.model.collada.animation.Joint;

/** An imported model: its geometries and its skeleton by joint name. */
public class ColladaModel {
	private final ColladaGeometry[] geometries;
	private final Map<String, Joint> joints = new LinkedHashMap<String, Joint>();
	private String rootJointName;

	public ColladaModel(ColladaGeometry[] geometries) {
		this.geometries = geometries;
	}

	public void addJoint(Joint joint) {
		joints.put(joint.getName(), joint);
		if (joint.getParent() == null && rootJointName == null) {
			rootJointName = joint.getName();
		}
	}

	public ColladaGeometry[] getGeometryArray() {
		return geometries;
	}

	public Map<String, Joint> getJoints() {
		return joints;
	}

	public Joint getJoint(String name) {
		return joints.get(name);
	}

	public String getRootJointName() {
		return rootJointName;
	}
}
