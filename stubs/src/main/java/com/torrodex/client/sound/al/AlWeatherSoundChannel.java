// Stand-in for the game client's AlWeatherSoundChannel: only what the mod uses.
package com.torrodex.client.sound.al;

import com.torrodex.client.renderer.terrain.weather.Weather;

// The rain sound channel: its volume follows the rain each tick.
public class AlWeatherSoundChannel {
	private final Weather weather;
	private float volume;

	public AlWeatherSoundChannel(Weather weather) {
		this.weather = weather;
	}

	public void clientTick() {
		volume = Math.min(1.0f, weather.rain);
	}
}
