// Stand-in for the game client's StateUniformManager: only what the mod uses.
package com.torrodex.client.renderer.shaders;

public class StateUniformManager {
}
