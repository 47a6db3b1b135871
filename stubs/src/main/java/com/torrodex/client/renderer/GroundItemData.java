// Stand-in for the game client's GroundItemData: only what the mod uses.
package com.torrodex.client.renderer;

import com.torrodex.client.resources.ResourceUrl;

// What the server tells about an item lying on the ground: its name, model, material and the
// colour it was dyed (null when undyed).
public class GroundItemData {
	private final String name;
	private final ResourceUrl modelName;
	private final byte materialId;
	private final Color color;

	public GroundItemData(String name, ResourceUrl modelName, byte materialId, Color color) {
		this.name = name;
		this.modelName = modelName;
		this.materialId = materialId;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public ResourceUrl getModelName() {
		return modelName;
	}

	public byte getMaterialId() {
		return materialId;
	}

	public Color getColor() {
		return color;
	}
}
