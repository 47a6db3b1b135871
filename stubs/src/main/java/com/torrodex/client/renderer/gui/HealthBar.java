// Stand-in for the game client's HealthBar: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class HealthBar {
}
