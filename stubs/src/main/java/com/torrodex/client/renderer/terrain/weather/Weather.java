// Stand-in for the game client's Weather: only what the mod uses.
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.terrain.sky.Sky;

/** The current weather, eased each tick towards what the server last sent. */
public class Weather {
	private static Weather instance = new Weather();

	public Sky sky;
	public float rain;
	public float foginess;
	public float cloudiness;
	public float windForce;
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
		this.windForce = windForce;
		this.xWind = (float) Math.cos(windRotation) * windForce;
		this.yWind = (float) Math.sin(windRotation) * windForce;
		signalWeatherChange();
	}

	public void tick() {
		rain += (targetRain - rain) * 0.05f;
		foginess += (targetFog - foginess) * 0.05f;
		cloudiness += (targetCloudiness - cloudiness) * 0.05f;
		if (rain > 0.0f && rain < 0.001f) {
			rain = 0.0f;
		}
	}

	public void signalWeatherChange() {
		changes++;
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
