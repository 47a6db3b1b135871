// Stand-in for the game client's FireworksEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

public class FireworksEffect extends Effect {
}
