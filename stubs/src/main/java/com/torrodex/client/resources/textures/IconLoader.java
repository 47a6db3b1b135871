// Stand-in for the game client's IconLoader: only what the mod uses.
package com.torrodex.client.resources.textures;

import java.util.HashMap;
import java.util.Map;

/** Inventory icons by item type, each made once. */
public class IconLoader {
	private static final Map<Integer, Texture> icons = new HashMap<Integer, Texture>();

	public static synchronized Texture getIcon(int itemType) {
		Texture icon = icons.get(itemType);
		if (icon == null) {
			icon = new Texture(0, new PreProcessedTextureData(new byte[32 * 32 * 4], 32, 32, true));
			icons.put(itemType, icon);
		}
		return icon;
	}
}
