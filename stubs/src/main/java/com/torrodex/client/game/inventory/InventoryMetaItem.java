// Stand-in for the game client's InventoryMetaItem: only what the mod uses.
package com.torrodex.client.game.inventory;

public class InventoryMetaItem {
}
