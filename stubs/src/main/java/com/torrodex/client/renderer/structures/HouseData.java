// Stand-in for the game client's HouseData: only what the mod uses.
package com.torrodex.client.renderer.structures;

import java.util.HashMap;
import java.util.Map;

/** A house: its roofs, floors and walls by id. */
public class HouseData extends StructureData {
	private final Map<Long, RoofData> roofs = new HashMap<Long, RoofData>();
	private final Map<Long, FloorData> floors = new HashMap<Long, FloorData>();
	private final Map<Long, WallData> walls = new HashMap<Long, WallData>();

	public HouseData(long id, int tileX, int tileY, int layer, float hPos) {
		super(id, tileX, tileY, layer, hPos);
	}

	public void addRoof(RoofData roof) {
		roofs.put(roof.getId(), roof);
	}

	public void addFloor(FloorData floor) {
		floors.put(floor.getId(), floor);
	}

	public void addWall(WallData wall) {
		walls.put(wall.getId(), wall);
	}
}
