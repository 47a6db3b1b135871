// Stand-in for the game client's WOMDataLoader: only what the mod uses.
package com.torrodex.client.renderer.model.wom;

public class WOMDataLoader {
}
