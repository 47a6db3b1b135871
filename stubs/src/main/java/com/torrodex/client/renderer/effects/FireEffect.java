// Stand-in for the game client's FireEffect: only what the mod uses.
package com.torrodex.client.renderer.effects;

public class FireEffect {
}
