// Stand-in for the game client's FoliageAge: only what the mod uses.
package com.torrodex.mesh;

// Sixteen ages of a tree or bush, kept in the high nibble of its tile data.
public enum FoliageAge {
	YOUNG_ONE,
	YOUNG_TWO,
	YOUNG_THREE,
	YOUNG_FOUR,
	MATURE_ONE,
	MATURE_TWO,
	MATURE_THREE,
	MATURE_SPROUTING,
	OLD_ONE,
	OLD_ONE_SPROUTING,
	OLD_TWO,
	OLD_TWO_SPROUTING,
	VERY_OLD,
	VERY_OLD_SPROUTING,
	OVERAGED,
	SHRIVELLED;

	public byte getAgeId() {
		return (byte) ordinal();
	}

	public static byte getAgeAsByte(byte data) {
		return (byte) (data >> 4 & 15);
	}
}
