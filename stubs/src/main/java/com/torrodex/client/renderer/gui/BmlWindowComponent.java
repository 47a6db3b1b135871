// Stand-in for the game client's BmlWindowComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class BmlWindowComponent {
}
