// Stand-in for the game client's Sky: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.terrain.weather.Weather;

/** The sky's state for the time of day: the sun, the moons and the light colours they give. */
public class Sky {
	protected final World world;
	protected final Planet sun = new Planet(1.0f, 1.0f, 0.95f, 0.85f);
	// Two moons, each a fixed angle behind the sun's opposite point.
	private final Planet[] moons = { new Planet(0.8f, 0.9f, 0.9f, 1.0f), new Planet(0.5f, 1.0f, 0.85f, 0.8f) };
	private final float[] moonOffsets = { 0.0f, 0.6f };

	/** A sky with no world yet; Sky(World) is the one the world should use (the hooks read this.world). */
	public Sky() {
		this(null);
	}

	public Sky(World world) {
		this.world = world;
		// Mid-morning until the world sets the time.
		setTimeOfDay(0.25f + 1.0f / 6.0f);
	}

	/** Sets the sky for a game time in seconds since the world began. */
	public void setTime(long wurmTime) {
		setTimeOfDay(Math.floorMod(wurmTime, 86400L) / 86400.0f);
	}

	/** Sets the time of day, 0 to 1 from midnight to midnight. */
	public void setTimeOfDay(float dayFraction) {
		sun.setTheta((float) ((dayFraction - 0.25f) * 2.0 * Math.PI));
		for (int i = 0; i < moons.length; i++) {
			moons[i].setTheta(sun.getTheta() + (float) Math.PI - moonOffsets[i]);
		}
	}

	public Planet getSun() {
		return sun;
	}

	public int getMoonCount() {
		return moons.length;
	}

	public Planet getMoon(int index) {
		return moons[index];
	}

	/** How bright the stars are: 1 at night, 0 in full day. */
	public float getStarColor() {
		return 1.0f - getDayFactor();
	}

	public RenderVector getSunVector() {
		return sun.getVector();
	}

	/** 0 at night, 1 in full day. */
	public float getDayFactor() {
		return Math.max(0.0f, Math.min(1.0f, (float) Math.sin(sun.getTheta()) * 4.0f + 0.5f));
	}

	public void getSunColor(Color out, boolean reflection) {
		float d = getDayFactor();
		out.r = d;
		out.g = d * 0.95f;
		out.b = d * 0.9f;
		out.a = 1.0f;
	}

	public void getSunlightColor(Color out) {
		getSunColor(out, false);
		float cloud = 1.0f - 0.5f * Weather.getInstance().getCloudiness();
		out.r *= cloud;
		out.g *= cloud;
		out.b *= cloud;
	}

	public void getAmbientColor(Color out) {
		float d = 0.2f + 0.3f * getDayFactor();
		out.r = d;
		out.g = d;
		out.b = d * 1.1f;
		out.a = 1.0f;
	}

	public void getSkyColor(Color out, float azimuth, float elevation, boolean reflection) {
		float d = getDayFactor();
		out.r = 0.4f * d;
		out.g = 0.6f * d;
		out.b = 0.05f + 0.9f * d;
		out.a = 1.0f;
	}
}
