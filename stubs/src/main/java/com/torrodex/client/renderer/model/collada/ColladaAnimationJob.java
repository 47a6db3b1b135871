// Stand-in for the game client's ColladaAnimationJob: only what the mod uses.
package com.torrodex.client.renderer.model.collada;

public class ColladaAnimationJob {
}
