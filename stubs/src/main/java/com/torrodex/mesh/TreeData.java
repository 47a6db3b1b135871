// Stand-in for the game client's TreeData: only what the mod uses.
package com.torrodex.mesh;

// Data byte of a tree or bush tile: age in bits 4..7, fruit in bit 3, centred in bit 2, grass
// growth in bits 0..1.
public class TreeData {
	public static enum TreeType {
		BIRCH(false),
		PINE(false),
		OAK(false),
		CEDAR(false),
		WILLOW(false),
		MAPLE(false),
		APPLE(true),
		LEMON(true),
		OLIVE(true),
		CHERRY(true),
		CHESTNUT(false),
		WALNUT(false),
		FIR(false),
		LINDEN(false);

		private final boolean fruitTree;

		private TreeType(boolean fruitTree) {
			this.fruitTree = fruitTree;
		}

		public boolean isFruitTree() {
			return fruitTree;
		}
	}

	public static boolean hasFruit(byte data) {
		return (data & 8) != 0;
	}

	public static boolean isCentre(byte data) {
		return (data & 4) != 0;
	}
}
