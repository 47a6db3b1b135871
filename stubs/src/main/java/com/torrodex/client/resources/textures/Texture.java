// Stand-in for the game client's Texture: only what the mod uses.
package com.torrodex.client.resources.textures;

public class Texture {
}
