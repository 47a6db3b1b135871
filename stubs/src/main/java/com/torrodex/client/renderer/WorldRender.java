// Stand-in for the game client's WorldRender: only what the mod uses.
package com.torrodex.client.renderer;

public class WorldRender {
}
