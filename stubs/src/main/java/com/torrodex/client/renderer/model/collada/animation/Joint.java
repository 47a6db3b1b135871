// Stand-in for the game client's Joint: only what the mod uses.
package com.torrodex.client.renderer.model.collada.animation;

public class Joint {
}
