// Stand-in for the game client's HealthBarRenderer: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class HealthBarRenderer {
}
