// Stand-in for the game client's InventoryWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class InventoryWindow extends WWindow {
}
