// Stand-in for the game client's MeteorEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

public class MeteorEffect extends Effect {
}
