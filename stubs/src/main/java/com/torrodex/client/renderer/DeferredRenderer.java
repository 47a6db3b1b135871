// Stand-in for the game client's DeferredRenderer: only what the mod uses.
package com.torrodex.client.renderer;

public class DeferredRenderer {
}
