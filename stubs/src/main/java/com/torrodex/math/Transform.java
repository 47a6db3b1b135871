// Stand-in for the game client's Transform: only what the mod uses.
package com.torrodex.math;

public class Transform {
	public Quaternion rotation = new Quaternion();
	public Vector3f translation = new Vector3f();

	public Transform() {
	}
}
