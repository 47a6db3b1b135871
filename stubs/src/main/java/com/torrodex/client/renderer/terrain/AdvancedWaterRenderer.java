// Stand-in for the game client's AdvancedWaterRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain;

public class AdvancedWaterRenderer extends WaterRenderer {
}
