// Stand-in for the game client's VarianceShadowMap: only what the mod uses.
package com.torrodex.client.renderer.shadow;

public class VarianceShadowMap {
}
