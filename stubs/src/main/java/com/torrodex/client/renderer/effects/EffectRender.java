// Stand-in for the game client's EffectRender: only what the mod uses.
package com.torrodex.client.renderer.effects;

public class EffectRender {
}
