// Stand-in for the game client's CaveRender: only what the mod uses.
package com.torrodex.client.renderer.cave;

public class CaveRender {
}
