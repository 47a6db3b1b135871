// Stand-in for the game client's resource manager (what WurmClientBase.getResourceManager() gives): only what the mod uses.
package com.torrodex.client.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Resource names (e.g. "img.sprite.snow") mapped to their files; the packs fill it in with put. */
public class ResourceManager {
	private final Map<String, ResourceUrl> resources = new ConcurrentHashMap<String, ResourceUrl>();

	public void put(String name, ResourceUrl url) {
		resources.put(name, url);
	}

	/** The resource's file, or null when no pack names it. */
	public ResourceUrl getResource(String name) {
		return resources.get(name);
	}
}
