// Stand-in for the game client's MaterialUtilities: only what the mod uses.
package com.torrodex.shared.util;

public class MaterialUtilities {
	// Material ids 1..16 are the metals.
	public static boolean isMetal(int materialId) {
		return materialId >= 1 && materialId <= 16;
	}
}
