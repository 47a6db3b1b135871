// Stand-in for the game client's ResourceTexture: only what the mod uses.
package com.torrodex.client.resources.textures;

import com.torrodex.client.resources.ResourceUrl;

/** A texture loaded from a resource file. */
public class ResourceTexture extends Texture {
	private final ResourceUrl url;

	public ResourceTexture(PreProcessedTextureData data, ResourceUrl url) {
		super(0, data);
		this.url = url;
	}

	public ResourceUrl getUrl() {
		return url;
	}
}
