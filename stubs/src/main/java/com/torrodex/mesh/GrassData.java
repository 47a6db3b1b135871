// Stand-in for the game client's GrassData: only what the mod uses.
package com.torrodex.mesh;

// Data byte of a grass tile: growth in bits 6..7, flower in bits 0..3. Tree and bush tiles keep
// their grass growth in bits 0..1.
public class GrassData {
	public static int getFlowerType(byte data) {
		return data & 15;
	}

	public static enum FlowerType {
		NONE,
		FLOWER_1,
		FLOWER_2,
		FLOWER_3,
		FLOWER_4,
		FLOWER_5,
		FLOWER_6,
		FLOWER_7;

		public static FlowerType decodeTileData(byte data) {
			int f = getFlowerType(data);
			return f < values().length ? values()[f] : NONE;
		}
	}

	public static enum GrowthStage {
		SHORT,
		MEDIUM,
		TALL,
		WILD;

		public static GrowthStage decodeTileData(byte data) {
			return values()[data >> 6 & 3];
		}
	}

	public static enum GrowthTreeStage {
		LAWN,
		SHORT,
		MEDIUM,
		TALL;

		public static GrowthTreeStage decodeTileData(byte data) {
			return values()[data & 3];
		}
	}
}
