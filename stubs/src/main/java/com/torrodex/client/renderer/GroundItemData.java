// Stand-in for the game client's GroundItemData: only what the mod uses.
package com.torrodex.client.renderer;

import com.torrodex.client.resources.ResourceUrl;

public class GroundItemData {
	private final String name;
	private final ResourceUrl modelName;

	public GroundItemData(String name, ResourceUrl modelName) {
		this.name = name;
		this.modelName = modelName;
	}

	public String getName() {
		return name;
	}

	public ResourceUrl getModelName() {
		return modelName;
	}
}
