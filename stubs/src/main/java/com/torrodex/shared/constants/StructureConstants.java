// Stand-in for the game client's StructureConstants: only what the mod uses.
package com.torrodex.shared.constants;

public class StructureConstants {
	public static enum FloorState {
		COMPLETED;
	}
	public static enum FloorType {
		OPENING;
	}
}
