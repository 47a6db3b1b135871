// Stand-in for the game client's MineDoorData: only what the mod uses.
package com.torrodex.client.renderer.structures;

import java.util.HashSet;
import java.util.Set;

/** Mine doors, looked up by tile. */
public class MineDoorData extends StructureData {
	private static final Set<Long> doors = new HashSet<Long>();

	public MineDoorData(long id, int tileX, int tileY, int layer, float hPos) {
		super(id, tileX, tileY, layer, hPos);
		synchronized (doors) {
			doors.add(key(tileX, tileY));
		}
	}

	private static long key(int x, int y) {
		return ((long) x << 32) | (y & 0xFFFFFFFFL);
	}

	public static boolean doorExists(int x, int y) {
		synchronized (doors) {
			return doors.contains(key(x, y));
		}
	}
}
