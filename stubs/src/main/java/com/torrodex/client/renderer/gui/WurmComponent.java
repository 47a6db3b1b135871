// Stand-in for the game client's WurmComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmComponent {
}
