// Stand-in for the game client's TreeListItem: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class TreeListItem {
}
