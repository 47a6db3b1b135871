// Stand-in for the game client's HttpTextureBuilder: only what the mod uses.
package com.torrodex.client.resources.textures;

public class HttpTextureBuilder {
}
