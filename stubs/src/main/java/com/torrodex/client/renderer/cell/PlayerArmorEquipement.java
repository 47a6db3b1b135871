// Stand-in for the game client's PlayerArmorEquipement: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;

/** The armour in a player's worn slots, with each slot's colours. */
public class PlayerArmorEquipement {
	public static final int SLOTS = 16;

	protected final String[] items = new String[SLOTS];
	protected final Color[] color = new Color[SLOTS];
	protected final Color[] secondaryColor = new Color[SLOTS];

	public void addEquipement(int slot, String item, Color primary, Color secondary) {
		if (slot < 0 || slot >= SLOTS) {
			return;
		}
		items[slot] = item;
		color[slot] = primary;
		secondaryColor[slot] = secondary;
	}
}
