// Stand-in for the game client's ResourceTexture: only what the mod uses.
package com.torrodex.client.resources.textures;

public class ResourceTexture extends Texture {
}
