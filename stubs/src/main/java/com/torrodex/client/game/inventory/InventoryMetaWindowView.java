// Stand-in for the game client's InventoryMetaWindowView: only what the mod uses.
package com.torrodex.client.game.inventory;

public class InventoryMetaWindowView {
}
