// Stand-in for the game client's OutlineColors: only what the mod uses.
package com.torrodex.client.renderer;

// Colours of the hover outline around tiles, items and creatures.
public class OutlineColors {
	// The outline of tiles and items that are neither friend nor foe.
	public static final Color NEUTRAL = new Color();

	static {
		refresh();
	}

	// Recomputes the colours, e.g. after the outline options changed.
	public static void refresh() {
		NEUTRAL.set(1.0f, 1.0f, 1.0f, 0.6f);
	}
}
