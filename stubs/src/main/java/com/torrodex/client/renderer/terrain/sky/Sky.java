// Stand-in for the game client's Sky: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.terrain.weather.Weather;

/** The sky's state for the time of day: the sun and the light colours it gives. */
public class Sky {
	protected final World world;
	protected final Planet sun = new Planet();

	/** A sky with no world yet; Sky(World) is the one the world should use (the hooks read this.world). */
	public Sky() {
		this(null);
	}

	public Sky(World world) {
		this.world = world;
		sun.setTheta((float) (Math.PI / 3.0));
	}

	/** Sets the time of day, 0 to 1 from midnight to midnight. */
	public void setTimeOfDay(float dayFraction) {
		sun.setTheta((float) ((dayFraction - 0.25f) * 2.0 * Math.PI));
	}

	public Planet getSun() {
		return sun;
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
