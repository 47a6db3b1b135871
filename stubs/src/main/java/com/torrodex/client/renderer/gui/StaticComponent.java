// Stand-in for the game client's StaticComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class StaticComponent {
}
