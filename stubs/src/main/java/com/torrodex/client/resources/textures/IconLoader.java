// Stand-in for the game client's IconLoader: only what the mod uses.
package com.torrodex.client.resources.textures;

public class IconLoader {
}
