// Stand-in for the game client's PlayerBodyRenderable: only what the mod uses.
package com.torrodex.client.renderer;

public class PlayerBodyRenderable {
}
