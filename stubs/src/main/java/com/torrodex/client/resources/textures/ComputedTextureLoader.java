// Stand-in for the game client's ComputedTextureLoader: only what the mod uses.
package com.torrodex.client.resources.textures;

public class ComputedTextureLoader {
}
