// Stand-in for the game client's AlWeatherSoundChannel: only what the mod uses.
package com.torrodex.client.sound.al;

public class AlWeatherSoundChannel {
}
