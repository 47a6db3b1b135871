// Stand-in for the game client's AmbientSound: only what the mod uses.
package com.torrodex.client.sound;

public class AmbientSound {
}
