// Stand-in for the game client's TreeData: only what the mod uses.
package com.torrodex.mesh;

public class TreeData {
	public static enum TreeType {
	}
}
