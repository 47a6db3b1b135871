/*
 * Tracks ground wetness from 0 to 1: it rises while precipitation falls, drops to zero in winter,
 * and decays afterwards. The value is pushed to shaders together with fixed user settings, timing
 * and sun-disc visibility. A single lazily created instance owns reused buffers. bindUniforms
 * advances the model and should run once per frame before bindUniformsOnly, which rebinds the same
 * buffer contents for other programs without advancing time. bindUniforms also refreshes
 * RainShelter before binding it, while bindUniformsOnly only binds.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

public class WetGround {
	
    static Logger logger = Logger.getLogger(WetGround.class.getName());

	private static WetGround instance;
	
	public static WetGround getInstance(){
		if(instance == null){
			instance = new WetGround();
		}
		return instance;
	}

	// Pre-allocated buffers - reused every frame
	private final FloatBuffer rainAmount           = BufferUtil.newFloatBuffer(2);
	/**
	 * Each buffer holds two floats, but most are filled with one value per frame.
	 */
	private final FloatBuffer rainTime             = BufferUtil.newFloatBuffer(2);
	private final FloatBuffer wetGroundDarkness    = BufferUtil.newFloatBuffer(2);
	private final FloatBuffer wetPuddleIntensity   = BufferUtil.newFloatBuffer(2);
	private final FloatBuffer wetPuddleScale       = BufferUtil.newFloatBuffer(2);
	private final FloatBuffer wetRippleSpeed       = BufferUtil.newFloatBuffer(2);
	private final FloatBuffer rainIntensity        = BufferUtil.newFloatBuffer(2);
	private final FloatBuffer wetSunDisc           = BufferUtil.newFloatBuffer(2);

	// Time origin
	private final long startNanos = System.nanoTime();
	// Frame delta timing
	private long lastUpdateNanos  = startNanos;

	// Temporal model: moisture accumulates while precipitation falls and dries
	// off afterwards. In winter the ground is kept dry.
	private static final float RISE_SECONDS = 20f;
	/**
	 * At the full moisture rate, dry to wet takes 20 s. Without precipitation, fully wet to dry
	 * takes 90 s.
	 */
	private static final float DRY_SECONDS  = 90f;
	private float accumulatedWetness = 0f;

	private WetGround() {
		logger.info("WetGround: constructing");

		// User settings, read once at construction time.
		wetGroundDarkness.put(SkloGraphics.wetGroundDarkness);
		wetPuddleIntensity.put(SkloGraphics.wetPuddleIntensity);
		wetPuddleScale.put(SkloGraphics.wetPuddleScale);
		wetRippleSpeed.put(SkloGraphics.wetRippleSpeed);
	}

	/**
	 * Advances the moisture model and binds the wet-ground uniforms.
	 */
	public void bindUniforms(Program program, ProgramBindings bindings) {
		if (program == null || bindings == null) return;

		// Advance moisture model once per frame; dt clamped to 0.5 s.
		final long nowNanos = System.nanoTime();
		// A 2 s hitch counts as 0.5 s, so one stall cannot soak or dry the ground at once.
		final float dt = Math.min((nowNanos - lastUpdateNanos) / 1_000_000_000f, 0.5f);
		lastUpdateNanos = nowNanos;

		final float presence  = RainState.presence();
		final float intensity = RainState.intensity();
		// World may still be null; treat that as not winter.
		final boolean winter = CellRenderable.world != null
				&& CellRenderable.world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER;
		// The order sets priority: winter beats settling rain, and settling rain beats gradual
		// accumulation.
		if (winter) {
			accumulatedWetness = 0f;
		} else if (presence > 0f && RainState.settling()) {
			accumulatedWetness = 1f; // settling rain: fully wet at once.
		} else if (presence > 0f) {
			// For example, intensity 0.2 and presence 1 give 0.3 + 0.7 * 0.5 = 0.65, or 0.0325
			// wetness per second and about 31 s to full. Intensity 0.40 or more gives 20 s.
			// Presence 0.5 halves the rate.
			final float moisturePerSecond = (0.3f + 0.7f * Math.min(1f, intensity / 0.40f)) * presence;
			accumulatedWetness += dt * moisturePerSecond / RISE_SECONDS;
			accumulatedWetness = Math.min(accumulatedWetness, 1f);
		} else {
			accumulatedWetness -= dt / DRY_SECONDS;
			accumulatedWetness = Math.max(accumulatedWetness, 0f);
		}

		// Populate buffers in-place
		rainAmount.clear();        rainAmount.put(accumulatedWetness);
		rainIntensity.clear();     rainIntensity.put(intensity);
		// Seconds since construction, unwrapped.
		rainTime.clear();          rainTime.put((System.nanoTime() - startNanos) / 1_000_000_000f);

		// wetSunDisc: .r = sun disc visibility, reduced by cloud cover and rain.
		final float sunMask  = Math.max(0f,
				Math.min(1f, RainState.skyCloudiness() * 0.8f + RainState.skyRain() * 0.5f));

		wetSunDisc.clear();
		wetSunDisc.put(1f - sunMask);      // .r: disc visibility
		wetSunDisc.put(0f);                // .g: unused
		// Two puts leave the position at 2; rewind resets it to 0.
		wetSunDisc.rewind();

		// Bind to program
		bindFloat(program, bindings, "rainAmount",         rainAmount);
		bindFloat(program, bindings, "rainTime",           rainTime);
		bindFloat(program, bindings, "wetGroundDarkness",  wetGroundDarkness);
		bindFloat(program, bindings, "wetPuddleIntensity", wetPuddleIntensity);
		bindFloat(program, bindings, "wetPuddleScale",     wetPuddleScale);
		bindFloat(program, bindings, "wetRippleSpeed",     wetRippleSpeed);
		bindFloat(program, bindings, "rainIntensity",      rainIntensity);
		bindFloat(program, bindings, "wetSunDisc",         wetSunDisc);

		// Drop-streak uniforms.
		RainDrops.bind(program, bindings);
		// Roof occlusion.
		RainShelter.update(CellRenderable.world);
		RainShelter.bind(program, bindings);
	}

	/**
	 * Binds the values computed by the last bindUniforms call to another program
	 * without advancing the moisture model.
	 */
	public void bindUniformsOnly(Program program, ProgramBindings bindings) {
		// Reuses whatever the last bindUniforms stored.
		if (program == null || bindings == null) return;

		bindFloat(program, bindings, "rainAmount",         rainAmount);
		bindFloat(program, bindings, "rainTime",           rainTime);
		bindFloat(program, bindings, "wetGroundDarkness",  wetGroundDarkness);
		bindFloat(program, bindings, "wetPuddleIntensity", wetPuddleIntensity);
		bindFloat(program, bindings, "wetPuddleScale",     wetPuddleScale);
		bindFloat(program, bindings, "wetRippleSpeed",     wetRippleSpeed);
		bindFloat(program, bindings, "rainIntensity",      rainIntensity);

		RainDrops.bind(program, bindings);
		RainShelter.bind(program, bindings);
		// no wetSunDisc here.
	}

	private static void bindFloat(Program program, ProgramBindings bindings, String name, FloatBuffer value) {
		final Uniform uniform = program.getUniformByName(name);
		// Unlike SnowFall's bindFloat, there is no dimension check here.
		if (uniform != null) {
			bindings.bindUniformFloat(uniform, value);
		}
	}
}
