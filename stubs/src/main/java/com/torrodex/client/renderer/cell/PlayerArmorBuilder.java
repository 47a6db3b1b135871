// Stand-in for the game client's PlayerArmorBuilder: only what the mod uses.
package com.torrodex.client.renderer.cell;

import java.util.Map;

/** Collects the textures of the armour a player wears, keyed by body slot. */
public class PlayerArmorBuilder {
	public void addToTextureList(String itemName, String slot, String textureName, int layer, Map<String, PlayerArmorBuilderComponent> components) {
		PlayerArmorBuilderComponent component = components.get(slot);
		if (component == null) {
			component = new PlayerArmorBuilderComponent();
			components.put(slot, component);
		}
		component.getTextureList().add(textureName);
	}
}
