// Stand-in for the game client's GLHelper: only what the mod uses.
package com.torrodex.client.util;

public class GLHelper {
	private static boolean deferredShading;
	private static boolean normalMaps;

	public static boolean useDeferredShading() {
		return deferredShading;
	}

	public static boolean useNormalMaps() {
		return normalMaps;
	}
}
