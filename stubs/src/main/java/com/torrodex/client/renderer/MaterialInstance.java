// Stand-in for the game client's MaterialInstance: only what the mod uses.
package com.torrodex.client.renderer;

public class MaterialInstance {
}
