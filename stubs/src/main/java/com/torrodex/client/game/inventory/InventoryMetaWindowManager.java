// Stand-in for the game client's InventoryMetaWindowManager: only what the mod uses.
package com.torrodex.client.game.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

// The player's open inventory windows by window id; the player's own inventory and equipment always exist.
public class InventoryMetaWindowManager {
	private static final long INVENTORY_WINDOW = -1L;
	private static final long EQUIPMENT_WINDOW = -2L;

	private final Map<Long, InventoryMetaWindowView> inventoryWindows = new LinkedHashMap<>();

	public InventoryMetaWindowManager() {
		inventoryWindows.put(INVENTORY_WINDOW, new InventoryMetaWindowView(new InventoryMetaItem(INVENTORY_WINDOW, (short) 0, "inventory", 100f)));
		inventoryWindows.put(EQUIPMENT_WINDOW, new InventoryMetaWindowView(new InventoryMetaItem(EQUIPMENT_WINDOW, (short) 0, "body", 100f)));
	}

	public InventoryMetaWindowView getPlayerInventory() {
		return inventoryWindows.get(INVENTORY_WINDOW);
	}

	public InventoryMetaWindowView getPlayerEquipment() {
		return inventoryWindows.get(EQUIPMENT_WINDOW);
	}
}
