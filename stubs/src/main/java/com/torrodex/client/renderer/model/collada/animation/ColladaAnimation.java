// Stand-in for the game client's ColladaAnimation: only what the mod uses.
package com.torrodex.client.renderer.model.collada.animation;

public class ColladaAnimation {
}
