// Stand-in for the game client's FieldData: only what the mod uses.
package com.torrodex.mesh;

// Data byte of a field tile: tended in bit 7, age in bits 4..6, crop in bits 0..3; the second
// field tile type holds crops 16..31.
public class FieldData {
	private static final String[] CROPS = { "barley", "wheat", "rye", "oat", "corn", "pumpkin", "potato",
			"cotton", "hemp", "garlic", "onion", "reed", "rice", "strawberry", "carrot", "cabbage", "tomato",
			"sugarbeet", "lettuce", "pea", "cucumber" };

	public static int getType(Tiles.Tile tile, byte data) {
		return (data & 15) + (tile == Tiles.Tile.TILE_FIELD2 ? 16 : 0);
	}

	public static int getAge(byte data) {
		return data >> 4 & 7;
	}

	public static boolean isTended(byte data) {
		return (data & 0x80) != 0;
	}

	public static String getModelResourceName(int type) {
		return "model.field." + (type >= 0 && type < CROPS.length ? CROPS[type] : "weeds");
	}
}
