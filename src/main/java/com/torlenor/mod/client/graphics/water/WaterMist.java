/*
 * Computes a daily water-mist state from a smoothed game clock and the weather, and writes it into
 * four public float buffers for shaders. Update eases the clock and splits it into noon-to-noon
 * windows. From a seeded hash it draws each window's evening and morning events, so every frame
 * picks the same ones. It shapes each event by time of day and by slowly eased calm, dry and clear
 * gates. Then it blends the two and derives density, drift offsets, tint and sky-side values.
 * skyDepth and describe read whatever the last update left.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * Morning and evening water mist.
 *
 * <p>Each noon-to-noon window may hold an evening event and a morning event, chosen by a
 * deterministic hash of the window and a seasonal chance scaled by the mist frequency setting.
 * Both are gated by calm wind, dry weather and (mostly) clear sky, with the gates eased over time.
 * When both are active their heights and patchiness are blended by amount.
 *
 * <p>The result fills the gpMist, gpMistShape, gpMistColor and gpSkyMist buffers, and
 * {@link #skyDepth} gives the sky-side extinction along a view direction.
 */
public final class WaterMist {

    /** One in-game day in wurm seconds. */
    private static final double DAY = 86400.0;

    /** One in-game hour in wurm seconds. */
    private static final double HOUR = 3600.0;

    /** One in-game year spans 336 days. */
    private static final int YEAR_DAYS = 336;

    /** Wurm seconds per real second, used to advance the smoothed clock between time updates. */
    private static final double TIME_RATE = 8.0;

    /** View distance of the drawn sky-mist contribution, metres. */
    private static final float SKY_DISTANCE = 3000f;

    /** Top of the drawn slab, in scale heights. */
    private static final float TOP_SCALE = 12f;

    /** Dusk, in hours after noon. */
    private static final float SUNSET = 7.3f;

    /** Sunrise, in hours after noon. */
    private static final float SUNRISE = 16.8f;

    /** Negative: normal event cycle; otherwise the mist amount is forced to this value (clamped to 0..1.5). */
    public static volatile float forcedAmount = -1f;

    /** gpMist: (density /m, scaleHeight_m, patchiness, topAlt_m). */
    public final static FloatBuffer mist = BufferUtil.newFloatBuffer(4);

    /** gpMistShape: (driftX, driftZ, wispDriftX, wispDriftZ), metres. */
    public final static FloatBuffer shape = BufferUtil.newFloatBuffer(4);

    /** gpMistColor: (tint.r, tint.g, tint.b, sunBoost). Tint is a partly-desaturated fogColor. */
    public final static FloatBuffer color = BufferUtil.newFloatBuffer(4);

    /** gpSkyMist: (density /m at the viewer, scaleHeight_m, viewDist_m, 0). */
    public final static FloatBuffer sky = BufferUtil.newFloatBuffer(4);

    /** wurmTime smoothed at {@link #TIME_RATE}, so between time updates the mist drifts
     *  instead of ticking. {@code NaN} until the first update. */
    private static double smoothTime = Double.NaN;

    /** Smoothed calm/dry/clear gates (0..1); {@code -1} = uninitialised. */
    private static float calmGate = -1f;
    /**
     * Seeded together with calmGate on the first update, which calmGate's negative value detects.
     */
    private static float dryGate;
    private static float clearGate;

    private static volatile float amount;     // 0..1.5, the overall mist state
    private static volatile float density;     // /m, with the density setting and camera height applied
    private static volatile float scaleHeight = 3f;  // m, of the blended phases
    private static volatile float patchiness;   // 0..1, of the blended phases
    /**
     * Label shown by describe: none, evening, morning or forced.
     */
    private static volatile String phase = "none";

    /** Which events were selected for the current window. */
    private static volatile boolean eveningEvent;
    private static volatile boolean morningEvent;
    /**
     * Density at camera height, read by skyDepth; zero makes skyDepth return 0.
     */
    private static volatile float skyDensity;  // /m at viewer
    private static volatile float skyHeight = 3f;

    private WaterMist() {
    }

    /**
     * Reads time, cave state and render origin from the world, treating a negative player layer as
     * a cave; a null world gives time 0, no cave and origin 0, 0.
     */
    public static void update(float dt, World world, Weather weather, float cameraY, float sunGlow) {
        update(dt, world != null ? world.getWurmTime() : 0.0,
                world != null && safeLayer(world) < 0,
                world != null ? world.getRenderOriginX() : 0f,
                world != null ? world.getRenderOriginY() : 0f,
                weather, cameraY, sunGlow);
    }

    public static void update(float dt, double wurmTime, boolean cave,
                              float originX, float originZ, Weather weather,
                              float cameraY, float sunGlow) {
        // Advance the clock at the wurm-time rate and ease it toward the reported time; snap on
        // large jumps or a stalled frame.
        if (Double.isNaN(smoothTime) || Math.abs(wurmTime - smoothTime) > 120.0 || dt <= 0f) {
            // Snaps when the gap exceeds 120 wurm seconds, 15 real seconds at TIME_RATE. Otherwise
            // the clock first advances by dt × 8, then closes dt × 1.5 of the remaining gap,
            // capped at all of it.
            smoothTime = wurmTime;
        } else {
            smoothTime += dt * TIME_RATE;
            smoothTime += (wurmTime - smoothTime) * Math.min(1.0, dt * 1.5);
        }
        // Windows run noon to noon, so an evening and the following morning share one; h = 0 is noon.
        double fromNoon = smoothTime - DAY * 0.5;
        // E.g. smoothTime = 1.5 days + 3 h gives fromNoon = 1 day + 3 h, window 1 and hours 3;
        // floor keeps negative fromNoon in the right window.
        long window = (long) Math.floor(fromNoon / DAY);
        double local = fromNoon - window * DAY; // seconds since noon
        float hours = (float) (local / HOUR);

        // Gates from the weather.
        float calm = 1f - smoothstep(0.10f, 0.30f, weather != null ? Math.abs(weather.windForce) : 0f);
        // Each raw gate is 1 in calm, dry or clear conditions and falls smoothly to 0 across wind
        // force 0.10..0.30, rain 0.05..0.35 and cloudiness 0.45..0.90.
        float dry = 1f - smoothstep(0.05f, 0.35f, RainState.skyRain());
        float clear = 1f - smoothstep(0.45f, 0.90f, RainState.skyCloudiness());

        if (calmGate < 0f) {
            calmGate = calm;
            dryGate = dry;
            clearGate = clear;
        } else {
            // Ease over ~40 s of real time.
            float k = Math.min(1f, dt / 40f);
            // E.g. dt ≈ 0.0167 at 60 fps gives k ≈ 0.0004, so a weather change moves the mist
            // gradually instead of popping it.
            calmGate += (calm - calmGate) * k;
            dryGate += (dry - dryGate) * k;
            clearGate += (clear - clearGate) * k;
        }

        float frequency = Math.max(0f, SkloGraphics.waterMistFrequency);

        // ---- Evening: forms from 6.7–7.7 h after noon, decays from 14–16 h after noon.
        float yEve = yearFraction(window);
        // An event exists when its hash draw is below the seasonal chance times frequency, capped
        // at 0.95 so some windows stay clear even at high frequency; frequency 0 disables both
        // events.
        boolean evtE = hash(window, 1) < Math.min(0.95f, eveningChance(yEve) * frequency);
        float eA = 0f, eH = 0f, eP = 0f;
        if (evtE) {
            // Each salt gives an independent draw. qs scales strength within 0.45..1 and the start
            // falls at 6.7..7.7 h. The ramp lasts 1.5..2.5 h, and decay begins at 14..16 h and
            // takes 2.5 h.
            float qs = 0.45f + 0.55f * hash(window, 2);
            float start = 6.7000003f + hash(window, 3);
            float ramp = smoothstep(start, start + 1.5f + hash(window, 15), hours);
            float fall = 14.0f + 2.0f * hash(window, 14);
            float eFrame = qs * ramp * (1f - smoothstep(fall, fall + 2.5f, hours));
            // The evening needs calm, dry air, but cloud trims it by at most 30%.
            eA = eFrame
                    * dryGate * calmGate
                    * (1f - 0.30f * (1f - clearGate));
            // Height of 1.8..4.2 m grows from 60% to full as the mist forms, while patchiness
            // falls from 0.9 toward 0.35..0.75.
            eH = (1.8f + 2.4f * hash(window, 4)) * (0.6f + 0.4f * ramp);
            eP = lerp(0.9f, 0.35f + 0.4f * hash(window, 9), ramp);
        }

        // ---- Morning: builds from 12.5–14 h after noon, lifts after sunrise.
        float yMor = yearFraction(window + 1);
        boolean evtM = hash(window, 5)
                < Math.min(0.95f, morningChance(yMor) * frequency);
        float mA = 0f, mH = 0f, mP = 0f;
        if (evtM) {
            // Morning strength is 0.5..1. It builds over 3 h from a start at 12.5..14 h. It lifts
            // at 17.3..18.3 h and is gone 1..1.8 h later; dissipate begins 0.3 h before the lift.
            float qs = 0.50f + 0.50f * hash(window, 6);
            float start = 12.5f + 1.5f * hash(window, 13);
            float sway = smoothstep(start, start + 3.0f, hours);
            float lift = 17.3f + hash(window, 7);
            float dissipation = 1f + 0.8f * hash(window, 16);
            float dissipate = smoothstep(lift - 0.3f, lift + dissipation, hours);
            float gone = smoothstep(lift, lift + dissipation, hours);
            // A brief thickening just after sunrise.
            float midMorning = (hours - SUNRISE - 0.3f) / 0.5f;
            // A bump of up to 20%, centred 0.3 h after SUNRISE and about half an hour wide.
            float insolation = 1f + 0.2f * (float) Math.exp(-(midMorning * midMorning));
            // Unlike the evening, the morning is multiplied by the full clear gate.
            mA = qs * sway * (1f - gone) * insolation
                    * dryGate * calmGate * clearGate;
            // While dissipating, the layer rises to 1.8 times its base height of 2.5..6 m and
            // patchiness climbs to 0.95.
            mH = (2.5f + 3.5f * hash(window, 8)) * (1f + 0.8f * dissipate);
            mP = lerp(0.25f + 0.45f * hash(window, 10), 0.95f, dissipate);
        }

        // ---- Blend the two phases, weighted by amount.
        float a;
        float h;
        float p;
        if (forcedAmount >= 0f) {
            // A forced amount takes this window's morning base height and patchiness draws.
            a = clamp(forcedAmount, 0f, 1.5f);
            h = 2.5f + 3.5f * hash(window, 8);
            p = 0.25f + 0.45f * hash(window, 10);
            phase = "forced";
        } else if (eA + mA > 1e-4f) {
            // Amount takes the stronger phase, while height and patchiness take the
            // amount-weighted mean; e.g. eA 0.2 at 2 m and mA 0.6 at 4 m give a = 0.6 and h = 3.5
            // m.
            a = Math.max(eA, mA);
            h = (eH * eA + mH * mA) / (eA + mA);
            p = (eP * eA + mP * mA) / (eA + mA);
            phase = mA >= eA ? "morning" : "evening";
        } else {
            a = 0f;
            h = 3f;
            p = 0.5f;
            phase = "none";
        }
        eveningEvent = evtE;
        morningEvent = evtM;

        // No mist in caves, and it fades out as the camera dips below the surface.
        float near = cave ? 0f : smoothstep(-1.0f, -0.2f, cameraY);
        float d = SkloGraphics.useWaterMist ? Math.max(0f, SkloGraphics.waterMistDensity) * a * near : 0f;
        if (d < 1e-6f) {
            d = 0f;
        }
        amount = a;
        density = d;
        // The 0.5 m floor keeps the division by scaleHeight in skyDensity bounded.
        scaleHeight = Math.max(0.5f, h);
        patchiness = clamp(p, 0f, 1f);

        mist.clear();
        // density, scaleHeight, patchiness, topAlt = TOP_SCALE × scale height
        mist.put(density).put(scaleHeight).put(patchiness).put(scaleHeight * TOP_SCALE);
        mist.rewind();

        // ---- Drift: two layers moving in a per-window direction, the wisp layer faster and turned.
        double driftA = hash(window, 11) * Math.PI * 2.0;
        double driftV = 0.05 + 0.07 * hash(window, 12);   // m/s
        double driftB = driftA + 0.45, driftBV = driftV * 1.6;
        shape.clear();
        shape.put((float) (originX - Math.cos(driftA) * driftV * local));
        shape.put((float) (originZ - Math.sin(driftA) * driftV * local));
        shape.put((float) (originX - Math.cos(driftB) * driftBV * local));
        shape.put((float) (originZ - Math.sin(driftB) * driftBV * local));
        shape.rewind();

        // ---- Color: the fog color, pulled partly toward its own luminance and slightly brightened.
        Color fog = weather != null ? weather.getFogColor() : null;
        float fr = fog != null ? fog.r : 0.6f;
        float fg = fog != null ? fog.g : 0.65f;
        float fb = fog != null ? fog.b : 0.7f;
        // Luminance from the 0.299/0.587/0.114 weights. Each channel moves 35% toward it, with red
        // aimed slightly lower and blue slightly higher, then is brightened 6% and capped at 1.
        // E.g. the fallback colour gives red ≈ 0.64.
        float lum = 0.299f * fr + 0.587f * fg + 0.114f * fb;
        color.clear();
        color.put(Math.min(1f, lerp(fr, lum * 0.96f, 0.35f) * 1.06f));
        color.put(Math.min(1f, lerp(fg, lum * 1.00f, 0.35f) * 1.06f));
        color.put(Math.min(1f, lerp(fb, lum * 1.06f, 0.35f) * 1.06f));
        // sunBoost normalised by the fog's sun glow setting.
        float relSun = SkloGraphics.fogSunGlow > 0.01f ? sunGlow / SkloGraphics.fogSunGlow : 0f;
        color.put(Math.max(0f, SkloGraphics.waterMistSunGlow) * clamp(relSun, 0f, 1.5f));
        color.rewind();

        // ---- Sky side: density at the viewer's height above the water.
        skyDensity = density * (float) Math.exp(-Math.max(cameraY, 0f) / scaleHeight);
        skyHeight = scaleHeight;
        sky.clear();
        sky.put(skyDensity).put(skyHeight).put(SKY_DISTANCE).put(0f);
        sky.rewind();
    }

    /** Mist optical depth along a view direction with vertical component {@code dirY}: the viewer's
     *  density over the path through one scale height, capped at {@link #SKY_DISTANCE}. */
    public static float skyDepth(float dirY) {
        if (skyDensity <= 0f) {
            return 0f;
        }
        // Horizontal and downward rays take the full 3000 m; e.g. skyHeight 3 m with dirY 0.1
        // gives a 30 m path.
        float len = dirY > 5e-4f ? Math.min(SKY_DISTANCE, skyHeight / dirY) : SKY_DISTANCE;
        return skyDensity * len;
    }

    /** Seasonal event chance. */
    private static float morningChance(float k) {
        // Both chances peak where the year sine is -1, which adds 0.12: morning ranges 0.22..0.52
        // and evening 0.12..0.34.
        float s = (float) Math.sin(2.0 * Math.PI * k);
        return 0.22f + 0.18f * Math.abs(s) + 0.12f * Math.max(0f, -s);
    }
    private static float eveningChance(float k) {
        float s = (float) Math.sin(2.0 * Math.PI * k);
        return 0.12f + 0.10f * Math.abs(s) + 0.12f * Math.max(0f, -s);
    }

    /** Fraction through the year of the day after window {@code window} starts. */
    private static float yearFraction(long window) {
        long day = window + 1L;
        // floorMod keeps negative windows within days 0..335.
        return ((int) Math.floorMod(day, (long) YEAR_DAYS)) / (float) YEAR_DAYS;
    }

    /** Deterministic 0..1 hash of a window and a salt. */
    private static float hash(long window, int salt) {
        // Mixes window and salt through multiply and xor-shift rounds, then returns the top 24
        // bits over 2^24, a value in [0, 1); equal inputs always give equal output.
        long z = window * 0x9E3779B97F4A7C15L + salt * -3335678366873096957L + 0x5DEECE66DL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return (float) (z >>> 40) / 16777216.0f;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float smoothstep(float e0, float e1, float x) {
        float t = clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static int safeLayer(World world) {
        try {
            // A runtime failure while reading the layer counts as above ground, so mist is not
            // suppressed.
            return world.getPlayerLayer();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String describe() {
        // Locale.ROOT keeps the decimal separator independent of the user's locale.
        return String.format(Locale.ROOT,
                "mist=%.2f (%s, evening event=%s, morning event=%s) density=%.4f/m height=%.1fm patchy=%.2f calm=%.2f dry=%.2f clear=%.2f%s",
                amount, phase, eveningEvent, morningEvent,
                density, scaleHeight, patchiness, calmGate, dryGate, clearGate,
                SkloGraphics.useWaterMist ? "" : " (disabled)");
    }
}
