// Stand-in for the game client's LightReference: only what the mod uses.
package com.torrodex.client.renderer.light;

public class LightReference {
}
