/*
 * Holds static winter state that update refreshes each frame and the haze functions read back.
 * Each haze function blends a caller's base value toward a winter value by weight, so with weight
 * 0 every input passes through unchanged. update eases weight and snow, takes humidity as
 * overcast, and in winter resamples the terrain every 10 s for a valley floor height. It then
 * eases valleyDensity toward a target built from sun height, calm and snow. The valley accessors
 * expose that cold-air pool.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.terrain.weather.Weather;

import java.util.Arrays;

/**
 * Winter adjustments on top of the vanilla haze.
 *
 * All contributions are weighted by the winter state, which eases in and out.
 * Haze density follows humidity and snowfall; valley haze forms around dawn
 * and dusk in calm air.
 */
public final class WinterAtmosphere {

	/** 41x41 samples, step 16 m = ±320 m. */
	private static final int VALLEY_SAMPLES = 41;
	/**
	 * The grid spans indices -20 to 20, so the sample offsets reach ±320 m.
	 */
	private static final float VALLEY_STEP = 16f;
	private static final long VALLEY_REFRESH_NANOS = 10_000_000_000L;
	/**
	 * Haze density added at full snow.
	 */
	private static final float SNOW_HAZE_DENSITY = 0.0026f;

	private static boolean winter;
	private static float weight; /* fog+haze */
	private static float snow; /* 0..1 */
	private static float overcast; /* air-mass humidity */

	/**
	 * NaN until the first sampling with enough valid heights.
	 */
	private static float valleyFloor = Float.NaN;
	private static long lastValleyNanos;
	private static float valleyDensity;

	private static final float[] samples = new float[VALLEY_SAMPLES * VALLEY_SAMPLES];

	private WinterAtmosphere() {
	}

	/**
	 * @param sunY sun direction Y: negative at night, small around dawn and dusk.
	 */
	public static void update(float dt, World world, Weather weather, float sunY, float airHumidity) {
		winter = SkloGraphics.useWinterWeather
				&& world != null
				&& world.getSeasonManager() != null
				&& world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER;

		/* winter weight eases toward the current season state. */
		final float wt = winter ? 1f : 0f;
		// Six-second easing: dt 0.5 gives k1 ≈ 0.083. A dt of zero or less snaps weight to its
		// target.
		final float k1 = Math.min(1f, dt / 6f);
		weight += (wt - weight) * (dt <= 0f ? 1f : k1);

		/* Snow eases toward the current precipitation level. */
		final float snowTarget = winter ? clamp(RainState.level(), 0f, 1f) : 0f;
		// Twenty-second easing, so snowfall haze builds and clears slowly.
		snow += (snowTarget - snow) * Math.min(1f, dt / 20f);
		overcast = clamp(airHumidity, 0f, 1f);

		if (!winter || world == null) {
			// Outside winter the pool fades at the six-second rate, and valleyFloor keeps its last
			// value.
			valleyDensity += (0f - valleyDensity) * k1;
			return;
		}

		final long now = System.nanoTime();
		// The timer resets even when sampling fails, so a failed sample is retried only after
		// another 10 s.
		if (Float.isNaN(valleyFloor) || now - lastValleyNanos > VALLEY_REFRESH_NANOS) {
			lastValleyNanos = now;
			final float floor = valleyFloor(world);
			if (!Float.isNaN(floor))
				valleyFloor = floor;
		}

		// Inversion only around the horizon.
		final float phase = smoothstep(-0.14f, -0.02f, sunY) * (1f - smoothstep(0.12f, 0.32f, sunY));
		// Valley haze only in calm air.
		final float wind = weather != null ? Math.abs(weather.windForce) : 0f;
		// Wind of 0.25 or less is fully calm; 0.55 or more allows no valley haze.
		final float calm = 1f - smoothstep(0.25f, 0.55f, wind);
		// Snowfall thins the valley haze.
		final float overcastFactor = 1f - 0.6f * snow;
		// The target reaches at most 0.0025 times the user's valley haze setting.
		final float targetValley = Float.isNaN(valleyFloor) ? 0f
				: 0.0025f * phase * calm * overcastFactor * Math.max(0f, SkloGraphics.winterValleyHaze);
		valleyDensity += (targetValley - valleyDensity) * Math.min(1f, dt / 15f);
	}

	/**
	 * Lower quartile of the terrain heights sampled around the camera, at least
	 * 0.5; NaN when fewer than 32 samples are valid.
	 */
	private static float valleyFloor(World world) {
		final NearTerrainDataBuffer terrain = world.getNearTerrainBuffer();
		if (terrain == null || world.getWorldRenderer() == null)
			return Float.NaN;

		final float cx = world.getWorldRenderer().getCameraX();
		final float cz = world.getWorldRenderer().getCameraZ();
		final int half = VALLEY_SAMPLES / 2;
		int n = 0;
		// Walks 41 × 41 = 1681 grid points centred on the camera.
		for (int z = -half; z <= half; ++z)
			for (int x = -half; x <= half; ++x) {
				final float px = cx + x * VALLEY_STEP;
				final float pz = cz + z * VALLEY_STEP;
				if (!terrain.isValid(px, pz))
					continue;
				final float h = terrain.getInterpolatedHeight(px, pz);
				// Heights outside -1000 to 10000 are rejected as invalid.
				if (h > -1000f && h < 10000f)
					samples[n++] = h;
			}
		if (n < 32)
			return Float.NaN;

		Arrays.sort(samples, 0, n);
		// Only the first n entries of the reused array are sorted. For example, n = 100 takes
		// samples[25].
		return Math.max(0.5f, samples[n / 4]);
	}

	/** Winter haze density: scaled by humidity, plus a snowfall term. */
	public static float hazeDensity(float base) {
		if (weight <= 0f)
			return base;
		// Overcast 0 gives 0.6 × base; overcast 1 gives 1.6 × base.
		final float crisp = base * (0.6f + 0.4f * overcast + 0.6f * overcast * overcast);
		// Snow 0.5 gives 0.5^1.3 ≈ 0.406, adding about 0.00106.
		final float winterDensity = crisp + SNOW_HAZE_DENSITY * (float) Math.pow(snow, 1.3);
		return base + (winterDensity - base) * weight;
	}

	/** Pulls the fog start in to at most 60 m with snowfall. */
	public static float hazeStart(float base) {
		if (weight <= 0f)
			return base;
		// Base 200 with full snow and weight reaches 60; a base of 40 stays at 40.
		return base + (Math.min(base, 60f) - base) * snow * weight;
	}

	/** Winter haze maximum, capped at 0.62. */
	public static float hazeMax(float base) {
		if (weight <= 0f)
			return base;
		// milky is at least 0.4 to 0.5 depending on overcast, and snow pulls it toward 0.62. The
		// final clamp also caps base values above 0.62.
		final float milky = Math.max(base, 0.4f + 0.1f * overcast);
		final float winterMax = milky + (Math.max(milky, 0.62f) - milky) * snow;
		return clamp(base + (winterMax - base) * weight, 0f, 0.62f);
	}

	/**
	 * Blends the haze colour toward a cold grey rebuilt from its own luma, so
	 * black stays black.
	 */
	public static void tintHaze(float[] rgb) {
		if (weight <= 0f)
			return;

		// Luma uses the Rec. 601 weights.
		final float luma = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
		/* Cold tint, slightly weaker under overcast or snowfall. */
		final float clear = 1f - Math.max(overcast, snow);
		final float tr = 0.90f + 0.04f * (1f - clear);
		final float tg = 0.98f;
		final float tb = 1.10f - 0.04f * (1f - clear);
		/* Normalises the tint to unit luma. */
		final float norm = 0.299f * tr + 0.587f * tg + 0.114f * tb;

		/* Slight brightening under overcast or snowfall. */
		final float lift = 1f + 0.06f * Math.max(overcast, snow);
		// At most 0.75, so some of the original colour always remains.
		final float k = 0.75f * weight;
		rgb[0] += (luma * tr / norm * lift - rgb[0]) * k;
		rgb[1] += (luma * tg / norm * lift - rgb[1]) * k;
		rgb[2] += (luma * tb / norm * lift - rgb[2]) * k;
	}

	// ---- cold air pool

	public static boolean valleyActive() {
		// Requires a known floor as well as a non-negligible density.
		return valleyDensity > 1e-5f && !Float.isNaN(valleyFloor);
	}

	public static float valleyTop() {
		// The pool top is 10 m above the floor; it is NaN while the floor is unknown.
		return valleyFloor + 10f;
	}

	public static float valleyDensity() {
		return valleyDensity;
	}

	private static float smoothstep(float edge0, float edge1, float x) {
		// Hermite curve, giving 0 at or below edge0, 1 at or above edge1, and 0.5 midway.
		final float t = clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	private static float clamp(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}
}
