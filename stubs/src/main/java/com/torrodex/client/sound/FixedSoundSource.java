// Stand-in for the game client's FixedSoundSource: only what the mod uses.
package com.torrodex.client.sound;

public class FixedSoundSource {
}
