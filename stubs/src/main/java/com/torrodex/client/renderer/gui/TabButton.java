// Stand-in for the game client's TabButton: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class TabButton extends WurmComponent {
}
