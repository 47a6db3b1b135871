/*
 * Turns the renderer's sun vector and the captured moon directions into a night lighting state.
 * That state is handed to shading code as a light direction, sun and ambient colour adjustments,
 * fog-glow data and the gpTrueSun shader uniform. capture publishes a fresh moon list, and every
 * query goes through current, which rebuilds one shared State at most once per update interval and
 * otherwise returns the cached one. compute weighs each visible moon by height, phase and disk
 * area, and picks a dominant moon with hysteresis. It then turns a persistent light direction
 * toward that moon, so the light fields and the dominant index carry over between calls.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TimeSpeed;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Transform;

import java.nio.FloatBuffer;

/**
 * Static-only holder; State and moons are published through volatile references, while the
 * throttle, hysteresis and light-direction fields are only touched inside compute, which runs
 * under the class lock.
 */
public final class MoonLight {
    private MoonLight() {
    }

    private static final float SUN_FADE_LOW = -0.105F; // ~96° solar zenith: sun light fully faded out below this height
    private static final float SUN_FADE_HIGH = -0.017F; // ~91° solar zenith: sun light at full weight above this height
    private static final float NIGHT_FULL = -0.242F; // ~104° solar zenith: full night below this height

    /**
     * A moon of exactly this apparent size gets an area factor of 1; a size of 1.95 gets (1.95 /
     * 0.975)² = 4.
     */
    private static final float REFERENCE_MOON_SIZE = 0.975F;
    /**
     * Each tint is divided by its own luma, so every tint has luminance 1 and intensity alone sets
     * brightness whatever the hue.
     */
    private static final float[] COOL = normalized(0.68F, 0.79F, 1.0F); // high moon: cool silvery blue-white
    private static final float[] WARM = normalized(1.0F, 0.88F, 0.74F); // near horizon: warm moonrise tint
    private static final float[] NIGHT_SKY = normalized(0.42F, 0.56F, 1.0F);

    private static final long UPDATE_NANOS = 8_000_000L; // minimum interval between recomputations (~125 Hz)
    private static final float SNAP_STRENGTH = 0.02F; // strength below which the direction snaps directly (rise/set/new moon)
    private static final float TURN_DEGREES_PER_SECOND = 0.3F; // how fast the light turns toward the next dominant moon in the sky

    /**
     * Immutable snapshot, so a reader on another thread always sees one consistent set of values
     * through the volatile state reference.
     */
    private static final class State {
        final float sunX;
        final float sunY;
        final float sunZ;           // client coordinates (y = up)
        final float sunWeight;      // 1 in daylight, eased to 0 across the dusk-to-night fade
        final float night;          // day -> twilight -> night fade of the sun signal (eased)
        final float moonStrength;   // combined moon light strength, scaled by night and clouds
        final boolean hasMoonDirection;
        final float moonX;
        final float moonY;
        final float moonZ;          // eased, turning moon light direction (client coordinates, y = up)
        final float moonR;
        final float moonG;
        final float moonB;          // absolute moon light color

        State(float sunX, float sunY, float sunZ, float sunWeight, float night, float moonStrength, boolean hasMoonDirection, float moonX, float moonY, float moonZ, float moonR, float moonG, float moonB) {
            this.sunX = sunX;
            this.sunY = sunY;
            this.sunZ = sunZ;
            this.sunWeight = sunWeight;
            this.night = night;
            this.moonStrength = moonStrength;
            this.hasMoonDirection = hasMoonDirection;
            this.moonX = moonX;
            this.moonY = moonY;
            this.moonZ = moonZ;
            this.moonR = moonR;
            this.moonG = moonG;
            this.moonB = moonB;
        }
    }

    /**
     * Returned when the sun vector has no length or no sky is available: full sun weight, no
     * night, no moon light, with the moon direction pointing straight up.
     */
    private static final State DAY = new State(0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, false, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    /**
     * Each entry is {x, y, z, size, index into the captured planets}; capture replaces the whole
     * array and never mutates it, so compute can iterate it without locking.
     */
    private static volatile float[][] moons = new float[0][];
    private static volatile State state = DAY;
    private static boolean updatedOnce;
    private static long lastUpdate;
    /**
     * Index (entry slot 4) of the moon chosen last time, or -1; used for the hysteresis in
     * compute.
     */
    private static int dominant = -1;
    /**
     * The persistent, slowly turning light direction; it starts straight up and is valid once the
     * first moon has been seen.
     */
    private static boolean lightValid;
    private static float lightX;
    private static float lightY = 1.0F;
    private static float lightZ;

    /**
     * One shared scratch buffer for the uniform, which is why bindLighting writes it under its own
     * lock.
     */
    private static final FloatBuffer trueSun = BufferUtil.newFloatBuffer(4);

    /**
     * Stores the normalized directions of all planets with a positive size for the moon light computation.
     *
     * @param planets planet/moon transforms.
     * @param sizes   apparent sizes of the planets/moons, indexed like {@code planets}.
     */
    public static void capture(final Transform[] planets, final float[] sizes) {
        if (planets == null || sizes == null) {
            return;
        }
        // Mismatched array lengths are tolerated; entries beyond the shorter array are ignored.
        final int n = Math.min(planets.length, sizes.length);
        final float[][] out = new float[n][];
        int count = 0;
        for (int i = 0; i < n; i++) {
            final Transform t = planets[i];
            if (t == null || t.translation == null) {
                continue;
            }
            final float x = t.translation.x;
            final float y = t.translation.y;
            final float z = t.translation.z;
            final float len = (float) Math.sqrt(x * x + y * y + z * z);
            // Writing the size test as !(size > 0) also rejects NaN sizes, together with
            // zero-length translations that cannot be normalized.
            if (len < 1.0E-5F || !(sizes[i] > 0.0F)) {
                continue;
            }
            // The planet index is kept as a float in slot 4 so compute can recognise the same moon
            // across captures even when earlier entries were skipped.
            out[count++] = new float[]{x / len, y / len, z / len, sizes[i], i};
        }
        // The copy makes the published array exactly count long, so readers never meet null slots.
        final float[][] trimmed = new float[count][];
        System.arraycopy(out, 0, trimmed, 0, count);
        moons = trimmed;
    }

    /**
     * Vanilla light direction when the mod is disabled, otherwise the moon direction during the night.
     * Call sites must treat the returned vector as read-only: the sun value is returned when the mod is disabled,
     * or while the sun still has any weight.
     *
     * @param sky the current renderer sky.
     * @return the light direction to use for shading.
     */
    public static RenderVector lightVector(final Sky sky) {
        final RenderVector sun = sky.getSunVector();
        if (!SkloGraphics.useMoonLight) {
            return sun;
        }

        final State s = current(sky);
        // Any remaining sun weight keeps the vanilla vector; the moon only takes over once the sun
        // height is at or below SUN_FADE_LOW.
        if (s.sunWeight > 0.0F) {
            return sun;
        }

        // Without any moon direction ever seen, the light points straight up.
        final float x = s.hasMoonDirection ? s.moonX : 0.0F;
        final float y = s.hasMoonDirection ? s.moonY : 1.0F;
        final float z = s.hasMoonDirection ? s.moonZ : 0.0F;
        return new RenderVector(x, z, -y); // client (x, y, z) -> game (x, z, -y), matching the renderer sun vector usage
    }

    public static void adjustSunlight(final Color color) {
        if (!SkloGraphics.useMoonLight || color == null) {
            return;
        }

        final State s = current(Weather.getInstance().sky);
        // In full daylight the colour is left untouched.
        if (s.sunWeight >= 1.0F) {
            return;
        }

        // The sun colour is faded by its weight, then the absolute moon colour is added; e.g. r
        // 0.8, weight 0.5, moonR 0.1 gives 0.5.
        color.r = color.r * s.sunWeight + s.moonR;
        color.g = color.g * s.sunWeight + s.moonG;
        color.b = color.b * s.sunWeight + s.moonB;
    }

    public static void adjustAmbient(final Color color) {
        if (!SkloGraphics.useMoonLight || color == null) {
            return;
        }

        final State s = current(Weather.getInstance().sky);
        if (s.night <= 0.0F) {
            return;
        }

        // tint the ambient toward the night sky color and scale it as night falls
        final float k = clamp(SkloGraphics.nightAmbientTint, 0.0F, 1.0F) * s.night;
        // The scale runs from 1 by day to nightAmbientScale at full night; a setting of 0.4 at
        // night 0.5 gives 1 + (0.4 - 1) * 0.5 = 0.7.
        final float scale = 1.0F + (clamp(SkloGraphics.nightAmbientScale, 0.0F, 1.0F) - 1.0F) * s.night;
        // Rec. 601 luma weights; each channel is pulled by k toward this luminance times the
        // night-sky tint, which itself has luminance 1, so the tint changes hue rather than
        // brightness.
        final float lum = 0.299F * color.r + 0.587F * color.g + 0.114F * color.b;
        color.r = (color.r + (lum * NIGHT_SKY[0] - color.r) * k) * scale;
        color.g = (color.g + (lum * NIGHT_SKY[1] - color.g) * k) * scale;
        color.b = (color.b + (lum * NIGHT_SKY[2] - color.b) * k) * scale;
    }

    /**
     * @return the day -> twilight -> night fading factor (0 = full daylight, 1 = full night, eased), 0 when the mod is disabled.
     */
    public static float nightFactor() {
        if (!SkloGraphics.useMoonLight) {
            return 0.0F;
        }
        final Weather weather = Weather.getInstance();
        return weather == null || weather.sky == null ? 0.0F : current(weather.sky).night;
    }

    /**
     * @return the y component of the CURRENT TRUE sun direction (client coordinates, y = up), never overridden by moon lighting.
     */
    public static float trueSunY() {
        final Weather weather = Weather.getInstance();
        return weather == null || weather.sky == null ? 1.0F : current(weather.sky).sunY;
    }

    /**
     * @return the combined moon light strength (0 when the mod is disabled).
     */
    public static float moonStrength() {
        if (!SkloGraphics.useMoonLight) {
            return 0.0F;
        }
        final Weather weather = Weather.getInstance();
        return weather == null || weather.sky == null ? 0.0F : current(weather.sky).moonStrength;
    }

    /**
     * Provides the moon light direction and its fog glow strength.
     *
     * @param out receives x, y, z (unit direction) and strength.
     * @return true when a moon direction with a positive strength is available.
     */
    public static boolean moonGlow(final float[] out) {
        if (!SkloGraphics.useMoonLight) {
            return false;
        }
        final Weather weather = Weather.getInstance();
        if (weather == null || weather.sky == null) {
            return false;
        }
        final State s = current(weather.sky);
        if (!s.hasMoonDirection || s.moonStrength <= 0.0F) {
            return false;
        }
        out[0] = s.moonX;
        out[1] = s.moonY;
        out[2] = s.moonZ;
        // The fog glow scales with moon strength and is never negative.
        out[3] = Math.max(0.0F, SkloGraphics.moonFogGlow) * s.moonStrength;
        return true;
    }

    /**
     * Writes the TRUE sun direction plus moon strength ({@code gpTrueSun}) to the buffer.
     * The fourth component carries the moon strength (0 when disabled or moonless).
     *
     * @param buffer the target sun vector buffer.
     */
    public static void putTrueSun(final FloatBuffer buffer) {
        final Weather weather = Weather.getInstance();
        final State s = weather != null && weather.sky != null ? current(weather.sky) : DAY;
        // The relative puts advance the buffer position by four floats, so the caller owns the
        // buffer position.
        buffer.put(s.sunX).put(s.sunY).put(s.sunZ).put(SkloGraphics.useMoonLight ? s.moonStrength : 0.0F);
    }

    /**
     * Binds the true sun direction and moon strength to the {@code gpTrueSun} uniform if the program has one.
     *
     * @param program  the active shader program.
     * @param bindings the shader uniform bindings.
     */
    public static void bindLighting(final Program program, final ProgramBindings bindings) {
        if (program == null || bindings == null) {
            return;
        }
        final Uniform uniform = program.getUniformByName("gpTrueSun");
        if (uniform == null) {
            return;
        }
        final Weather weather = Weather.getInstance();
        final State s = weather != null && weather.sky != null ? current(weather.sky) : DAY;
        synchronized (trueSun) {
            // Absolute puts leave the position at 0, so the uniform reads all four components.
            trueSun.put(0, s.sunX).put(1, s.sunY).put(2, s.sunZ).put(3, SkloGraphics.useMoonLight ? s.moonStrength : 0.0F);
        }
        bindings.bindUniformFloat(uniform, trueSun);
    }

    private static State current(final Sky sky) {
        if (sky == null) {
            // Without a sky, the cached state is returned and no update happens.
            return state;
        }
        final long now = System.nanoTime();
        synchronized (MoonLight.class) {
            // Calls within 8 ms of the last update share one State, so many per-frame queries cost
            // a single computation.
            if (updatedOnce && now - lastUpdate < UPDATE_NANOS) {
                return state;
            }
            // dt is in seconds and capped at 1, so after a long pause the light turns at most
            // 0.3°; the very first call gets dt 0. At 16 ms, dt 0.016 allows a 0.0048° turn.
            final float dt = updatedOnce ? Math.min((now - lastUpdate) / 1_000_000_000.0F, 1.0F) : 0.0F;
            updatedOnce = true;
            lastUpdate = now;
            try {
                // On an exception the previous state stays, but lastUpdate has already moved on,
                // so the next retry waits one interval.
                state = compute(sky, dt);
            } catch (final RuntimeException e) {
                // keep the last state on glitch
            }
            return state;
        }
    }

    private static State compute(final Sky sky, final float dt) {
        final RenderVector v = sky.getSunVector();
        final float sx = v.getX();
        // Game to client axes: client y = -game z, client z = game y, the inverse of the mapping
        // in lightVector.
        final float sy = -v.getZ();
        final float sz = v.getY();
        final float slen = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (slen < 0.000001F) {
            return DAY;
        }
        // normalized sun direction in client coordinates (y = up)
        final float nx = sx / slen;
        final float ny = sy / slen;
        final float nz = sz / slen;

        // sunWeight eases from 0 at height -0.105 to 1 at -0.017; night eases from 0 at -0.105 to
        // 1 at -0.242.
        float sunWeight = smoothstep(SUN_FADE_LOW, SUN_FADE_HIGH, ny);
        float night = 1.0F - smoothstep(NIGHT_FULL, SUN_FADE_LOW, ny);
        // These pins make the two ranges disjoint: above SUN_FADE_LOW night is 0, at or below it
        // the sun weight is 0, so both are never positive together.
        if (ny >= SUN_FADE_LOW) {
            night = 0.0F;
        }
        if (ny <= SUN_FADE_LOW) {
            sunWeight = 0.0F;
        }

        float total = 0.0F;
        float[] best = null;
        float bestWeight = 0.0F;
        float[] kept = null;
        float keptWeight = 0.0F;
        for (final float[] m : moons) {
            // weight each moon by its height above the horizon, its phase (facing away from the sun)
            // and its apparent disk area
            final float horizon = smoothstep(0.0F, 0.25F, m[1]);
            if (horizon <= 0.0F) {
                continue;
            }
            // lit is 1 when the moon sits opposite the sun (full) and 0 when it shares the sun's
            // direction (new).
            final float lit = clamp((1.0F - (m[0] * nx + m[1] * ny + m[2] * nz)) * 0.5F, 0.0F, 1.0F);
            final float area = (m[3] / REFERENCE_MOON_SIZE) * (m[3] / REFERENCE_MOON_SIZE);
            // Phase enters as lit^1.5; e.g. a high moon (horizon 1) at dot -0.5 has lit 0.75,
            // giving w = 0.75 * 0.866 ≈ 0.65 at reference size.
            final float w = horizon * lit * (float) Math.sqrt(lit) * area;
            if (w <= 0.0F) {
                continue;
            }
            total += w;
            if (w > bestWeight) {
                bestWeight = w;
                best = m;
            }
            // The previously dominant moon is found by its stored planet index, not by array
            // position.
            if ((int) m[4] == dominant) {
                kept = m;
                keptWeight = w;
            }
        }
        // hysteresis: the kept moon stays dominant while it is within 80 % of the strongest one
        if (kept != null && keptWeight >= 0.8F * bestWeight) {
            best = kept;
        }
        // With no contributing moon this becomes -1, so nothing is kept on the next pass.
        dominant = best != null ? (int) best[4] : -1;

        final float cloudiness = RainState.skyCloudiness();
        // E.g. a dimming of 0.5 under full cloudiness halves the moon light.
        final float clouds = 1.0F - clamp(SkloGraphics.moonLightCloudDimming, 0.0F, 1.0F) * cloudiness;
        // Several moons add up, but the sum is capped at 1 before night and clouds scale it;
        // without a moon the strength is 0.
        final float strength = best != null ? Math.min(1.0F, total) * night * clouds : 0.0F;
        if (best != null) {
            // The direction jumps instead of turning on the first moon, when the light is too weak
            // to notice (rise, set, new moon), or while TimeSpeed.isRunning reports true.
            if (!lightValid || strength < SNAP_STRENGTH || TimeSpeed.isRunning()) {
                lightX = best[0];
                lightY = best[1];
                lightZ = best[2];
                lightValid = true;
            } else {
                // slow turn toward the dominant moon unit vector (slerp)
                rotateToward(best[0], best[1], best[2], (float) Math.toRadians(TURN_DEGREES_PER_SECOND) * dt);
            }
        }
        // Once set, the direction persists even when no moon contributes; in that case the
        // strength is already 0.
        final boolean hasDirection = lightValid;
        final float mx = lightX;
        final float my = lightY;
        final float mz = lightZ;
        final float strengthFinal = hasDirection ? strength : 0.0F;

        // a low moon shines warm like moonrise, a high moon cools to white
        final float warm = best != null ? 0.4F * (1.0F - smoothstep(0.08F, 0.4F, my)) : 0.0F;
        final float intensity = Math.max(0.0F, SkloGraphics.moonLightIntensity) * strengthFinal;
        final float mr = (COOL[0] + (WARM[0] - COOL[0]) * warm) * intensity;
        final float mg = (COOL[1] + (WARM[1] - COOL[1]) * warm) * intensity;
        final float mb = (COOL[2] + (WARM[2] - COOL[2]) * warm) * intensity;

        return new State(nx, ny, nz, sunWeight, night, strengthFinal, hasDirection, mx, my, mz, mr, mg, mb);
    }

    /**
     * Slerps the light direction toward the target unit vector by at most maxStep radians.
     */
    private static void rotateToward(final float tx, final float ty, final float tz, final float maxStep) {
        // The dot product is clamped so rounding just past ±1 cannot make acos return NaN.
        final float cos = clamp(lightX * tx + lightY * ty + lightZ * tz, -1.0F, 1.0F);
        final float angle = (float) Math.acos(cos);
        final float sin = (float) Math.sin(angle);
        // It snaps when within one step or when the vectors are nearly parallel or opposite, where
        // dividing by a tiny sine would blow up.
        if (angle <= maxStep || sin < 0.001F) {
            lightX = tx;
            lightY = ty;
            lightZ = tz;
            return;
        }
        // Slerp weights sin(θ - step)/sinθ and sin(step)/sinθ move the vector exactly step radians
        // along the great circle; the renormalisation below removes float drift.
        final float a = (float) Math.sin(angle - maxStep) / sin;
        final float b = (float) Math.sin(maxStep) / sin;
        final float x = lightX * a + tx * b;
        final float y = lightY * a + ty * b;
        final float z = lightZ * a + tz * b;
        final float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len < 0.000001F) {
            return;
        }
        lightX = x / len;
        lightY = y / len;
        lightZ = z / len;
    }

    private static float[] normalized(final float r, final float g, final float b) {
        final float lum = 0.299F * r + 0.587F * g + 0.114F * b;
        return new float[]{r / lum, g / lum, b / lum};
    }

    private static float smoothstep(final float e0, final float e1, final float x) {
        // Hermite 3t² - 2t³ on t clamped to [0, 1], so the result eases in and out and stays
        // within [0, 1]; e0 may exceed e1 to get a falling ramp.
        final float t = clamp((x - e0) / (e1 - e0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(final float v, final float lo, final float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
