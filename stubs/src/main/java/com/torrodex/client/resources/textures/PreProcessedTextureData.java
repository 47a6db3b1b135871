// Stand-in for the game client's PreProcessedTextureData: only what the mod uses.
package com.torrodex.client.resources.textures;

public class PreProcessedTextureData {
}
