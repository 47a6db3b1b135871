// Stand-in for the game client's Weather: only what the mod uses.
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.sound.SoundEngine;

/** The current weather, eased each tick towards what the server last sent. */
public class Weather {
	private static Weather instance = new Weather();

	public Sky sky;
	/** Told of each weather change; set by the world. */
	public SoundEngine soundEngine;
	public float rain;
	public float foginess;
	public float cloudiness;
	public float windForce;
	/** The direction the wind blows towards, in degrees. */
	public float windDir;
	public float xWind;
	public float yWind;
	public float temperature = 10.0f;
	public final Color finalFogColor = new Color(0.7f, 0.75f, 0.8f, 1.0f);
	private float targetRain;
	private float targetFog;
	private float targetCloudiness;
	private boolean weatherOverride;
	private int changes;

	public static Weather getInstance() {
		return instance;
	}

	/** What the server sent: cloudiness, fog and rain from 0 to 1, the wind's direction and force. */
	public void setWeather(float cloudiness, float fog, float rain, float windRotation, float windForce) {
		this.targetCloudiness = cloudiness;
		this.targetFog = fog;
		this.targetRain = rain;
		this.weatherOverride = false;
		this.windForce = windForce;
		this.windDir = (float) Math.toDegrees(windRotation);
		this.xWind = (float) Math.cos(windRotation) * windForce;
		this.yWind = (float) Math.sin(windRotation) * windForce;
		signalWeatherChange();
	}

	/** The weather panel's values: they apply at once and stay until the server sends weather again. */
	public void setWeatherOverride(float cloudiness, float fog, float rain) {
		this.targetCloudiness = cloudiness;
		this.targetFog = fog;
		this.targetRain = rain;
		this.weatherOverride = true;
		signalWeatherChange();
	}

	public void tick() {
		float ease = weatherOverride ? 1.0f : 0.05f;
		rain += (targetRain - rain) * ease;
		foginess += (targetFog - foginess) * ease;
		cloudiness += (targetCloudiness - cloudiness) * ease;
		if (rain > 0.0f && rain < 0.001f) {
			rain = 0.0f;
		}
	}

	public void signalWeatherChange() {
		changes++;
		if (soundEngine != null) {
			soundEngine.signalWeatherChange(rain, foginess);
		}
	}

	public float getCloudiness() {
		return cloudiness;
	}

	public float getFoginess() {
		return foginess;
	}

	public float getTemperature() {
		return temperature;
	}

	public Color getFogColor() {
		return finalFogColor;
	}
}
