// Stand-in for the game client's Effect: only what the mod uses.
package com.torrodex.client.renderer.effects;

public class Effect {
}
