// Stand-in for the game client's LightSource: only what the mod uses.
package com.torrodex.client.renderer.light;

public class LightSource {
}
