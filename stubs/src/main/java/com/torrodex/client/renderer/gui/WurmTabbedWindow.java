// Stand-in for the game client's WurmTabbedWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class WurmTabbedWindow extends WurmComponent {
}
