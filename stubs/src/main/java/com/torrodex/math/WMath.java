// Stand-in for the game client's WMath: only what the mod uses.
package com.torrodex.math;

public class WMath {
	public static int floor(float value) {
		return (int) Math.floor(value);
	}
}
