// Stand-in for the game client's CellRenderer: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class CellRenderer {
	public static class VegetationRenderer {
	}
}
