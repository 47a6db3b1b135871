// Stand-in for the game client's TargetWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class TargetWindow {
}
