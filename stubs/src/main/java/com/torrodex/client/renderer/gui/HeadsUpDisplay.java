// Stand-in for the game client's HeadsUpDisplay: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class HeadsUpDisplay {
}
