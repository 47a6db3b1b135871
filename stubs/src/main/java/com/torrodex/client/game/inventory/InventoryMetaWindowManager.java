// Stand-in for the game client's InventoryMetaWindowManager: only what the mod uses.
package com.torrodex.client.game.inventory;

public class InventoryMetaWindowManager {
}
