/*
 * Bridges the procedural sky model to reflective materials. update runs once per frame: it eases a
 * sky-access factor linearly, reads the sun, cloud, fog and rain state, and packs sixteen floats
 * into four 4-float buffers stored in the volatile field current. bind is called per primitive and
 * attaches those buffers to gpRefSkyA to gpRefSkyD when the primitive's program declares them. Any
 * throwable in update sets failed, which makes update return early and bind do nothing from then
 * on.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Feeds the sky reflection uniforms (gpRefSkyA to gpRefSkyD) with the state of the
 * procedural sky model, so reflective metal shows the procedural sky. Any error
 * disables it and leaves the plain sky fallback.
 */
public final class SkyReflection {
    private static final Logger logger = Logger.getLogger(SkyReflection.class.getName());

    // Time for the sky access to ease in and out, wall clock seconds.
    private static final float FADE_SECONDS = 1.5f;

    /**
     * A whole new array is built and assigned each update, so bind always reads one complete set
     * of buffers. Null before the first update and after a failure.
     */
    private static volatile FloatBuffer[] current;
    /**
     * Moves linearly at 1/1.5 per second, so going from 0 to 1 takes 1.5 s.
     */
    private static float access; // sky access, eases in/out
    /**
     * Initialised at class load, so the first update measures from then; the 0.5 s cap bounds that
     * first step.
     */
    private static long lastNanos = System.nanoTime();
    private static boolean failed;
    private static boolean loggedFirst;

    private SkyReflection() {
    }

    /**
     * Per-frame update. Eases the sky access towards 1 under open sky and towards 0
     * under a roof, underground or with the procedural sky off, then packs the sky
     * state into the four uniform buffers.
     */
    public static void update(World world, boolean roofed) {
        long now = System.nanoTime();
        // A cap of 0.5 s means a stall moves access by at most a third per frame.
        float dt = Math.min((now - lastNanos) / 1.0e9f, 0.5f);
        lastNanos = now;

        // A player layer below 0 counts as underground. A roof, a missing world or a disabled
        // procedural sky also drive access to 0.
        boolean open = SkloGraphics.useProceduralSky
                && !failed
                && world != null
                && world.getPlayerLayer() >= 0
                && !roofed;
        float target = open ? 1f : 0f;
        float step = dt / FADE_SECONDS;
        access = access < target
                ? Math.min(target, access + step)
                : Math.max(target, access - step);

        // access keeps easing even after failure or without a world, so it always settles at 0 in
        // those cases.
        if (failed || world == null) return;
        try {
            Sky sky = world.getSky();
            // An early return here leaves current holding the last packed buffers.
            if (sky == null || sky.getSun() == null) return;
            ProceduralSky.FrameState state = new ProceduralSky.FrameState(sky);

            Weather weather = Weather.getInstance();
            // Vanilla's fog colour; black when it is not available.
            float fr = 0f, fg = 0f, fb = 0f;
            if (weather != null && weather.finalFogColor != null) {
                fr = weather.finalFogColor.r;
                fg = weather.finalFogColor.g;
                fb = weather.finalFogColor.b;
            }
            // Exactly sixteen values, in A, B, C, D order; buffers reads them four at a time by
            // index.
            current = buffers(
                    // (A) sun direction and day factor
                    state.sunDirX, state.sunDirY, state.sunDirZ, state.dayFactor,
                    // (B) scattering, sunset, horizon band width and saturation boost
                    SkloGraphics.skyScatteringIntensity, SkloGraphics.skySunsetIntensity,
                    ProceduralSky.computeHorizonBandWidth(world), SkloGraphics.skySaturationBoost,
                    // (C) cloudiness, fog, rain and sky access
                    state.cloudiness, state.foginess, state.rain, access,
                    // (D) fog colour and fog intensity
                    fr, fg, fb, Math.max(0f, SkloGraphics.skyFogIntensity));
            if (!loggedFirst) {
                loggedFirst = true;
                logger.info("Sky reflection: sun=(" + state.sunDirX + ", " + state.sunDirY + ", " + state.sunDirZ
                        + ") day=" + state.dayFactor + " access=" + access);
            }
        } catch (Throwable t) {
            // Reset so bind stops binding at once and a later recovery cannot start from a stale
            // access.
            failed = true;
            access = 0f;
            current = null;
            logger.log(Level.WARNING,
                    "Sky reflection disabled, metal keeps the plain sky fallback", t);
        }
    }

    /**
     * Binds the packed sky buffers and the fog uniforms to the primitive's program,
     * but only when the program has the gpRefSkyA uniform.
     */
    public static void bind(Primitive p) {
        // Reads the volatile field once, so all four buffers come from the same update.
        FloatBuffer[] buffers = current;
        if (buffers == null) return;
        Program program = p.program;
        ProgramBindings bindings = p.bindings;
        // gpRefSkyA marks a program as sky-reflective; programs without it get neither the sky
        // buffers nor the fog binding.
        Uniform skyA = program.getUniformByName("gpRefSkyA");
        if (skyA == null) return;
        bindings.bindUniformFloat(skyA, buffers[0]);
        bind(program, bindings, "gpRefSkyB", buffers[1]);
        bind(program, bindings, "gpRefSkyC", buffers[2]);
        bind(program, bindings, "gpRefSkyD", buffers[3]);
        // Runs only after the sky uniforms are bound, and only for programs that passed the
        // gpRefSkyA check.
        FogModel.bindSky(program, bindings);
    }

    private static void bind(Program program, ProgramBindings bindings, String name, FloatBuffer values) {
        Uniform uniform = program.getUniformByName(name);
        if (uniform != null) bindings.bindUniformFloat(uniform, values);
    }

    /**
     * Expects at least sixteen components. Each buffer is rewound so it is read from index 0.
     */
    private static FloatBuffer[] buffers(float... components) {
        FloatBuffer[] out = new FloatBuffer[4];
        for (int i = 0; i < 4; i++) {
            FloatBuffer buffer = BufferUtil.newFloatBuffer(4);
            buffer.put(components[i * 4]).put(components[i * 4 + 1])
                    .put(components[i * 4 + 2]).put(components[i * 4 + 3]);
            buffer.rewind();
            out[i] = buffer;
        }
        return out;
    }
}
