// Stand-in for the game client's ItemColorsXml: only what the mod uses.
package com.torrodex.client.renderer;

import java.util.HashMap;
import java.util.Map;

public class ItemColorsXml {
	// Material colours by model name, as the client reads them from its item colour table.
	private static final Map<String, Color> colors = new HashMap<>();

	public static void addItemColor(String model, Color color) {
		colors.put(model, color);
	}

	public static Color findItemColor(String model) {
		return model == null ? null : colors.get(model);
	}
}
