// Stand-in for the game client's ColladaModelRender: only what the mod uses.
package com.torrodex.client.renderer.model.collada;

public class ColladaModelRender {
}
