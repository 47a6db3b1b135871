// Stand-in for the game client's ResourceTextureLoader: only what the mod uses.
package com.torrodex.client.resources.textures;

public class ResourceTextureLoader {
}
