// Stand-in for the game client's WaterTextureQueue: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class WaterTextureQueue {
}
