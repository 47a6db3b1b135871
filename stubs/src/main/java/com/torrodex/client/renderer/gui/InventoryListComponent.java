// Stand-in for the game client's InventoryListComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class InventoryListComponent extends FlexComponent {
}
