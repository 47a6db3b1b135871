// Stand-in for the game client's BuiltinTexture: only what the mod uses.
package com.torrodex.client.resources.textures;

public class BuiltinTexture {
}
