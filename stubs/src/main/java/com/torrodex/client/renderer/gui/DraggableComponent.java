// Stand-in for the game client's DraggableComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class DraggableComponent {
}
