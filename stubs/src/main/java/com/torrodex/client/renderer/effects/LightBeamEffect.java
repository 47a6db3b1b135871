// Stand-in for the game client's LightBeamEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

public class LightBeamEffect {
}
