// Stand-in for the game client's SoundEngine: only what the mod uses.
package com.torrodex.client.sound;

import com.torrodex.client.renderer.terrain.weather.Weather;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

// No audio device here: played sounds are kept in a list of what would be heard.
public class SoundEngine {
	private static final Logger logger = Logger.getLogger(SoundEngine.class.getName());

	private final List<String> played = new ArrayList<>();
	private final AmbientSound ambient = new AmbientSound();
	private int layer;
	private boolean raining;

	public void play(String name, FixedSoundSource source, float volume, float maxDistance, float pitch,
			boolean loop, boolean music) {
		played.add(name);
		logger.fine("Sound " + name + " at " + source.x + "," + source.y + "," + source.h);
	}

	// The player went above or below ground: the ambient sounds change with the layer.
	public void signalLayerChange(int layer) {
		this.layer = layer;
		ambient.update(false, true);
	}

	// The rain and fog the weather sounds follow.
	public void signalWeatherChange(double rain, float fog) {
		raining = rain > 0.1;
	}

	public void checkWeather(Weather weather) {
		raining = weather.rain > 0.1f;
	}
}
