// Stand-in for the game client's SoundEngine: only what the mod uses.
package com.torrodex.client.sound;

public class SoundEngine {
}
