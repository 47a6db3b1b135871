// Stand-in for the game client's TorchFlame: only what the mod uses.
package com.torrodex.client.renderer.effects;

public class TorchFlame {
}
