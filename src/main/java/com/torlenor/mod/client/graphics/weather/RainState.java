/*
 * Smooths the server's rain and cloudiness values over time and derives from them how visible rain
 * is, how hard it falls, how much sky cover there is and how loud it sounds. `tick` is the only
 * writer of the eased state; the public getters read the latest results. Before the first tick,
 * the sky getters fall back to raw values from `Weather.getInstance()`. A new `Weather` object or
 * a gap of more than 5 s between ticks uses the raw values for 10 s instead of easing toward them.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.terrain.weather.Weather;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

public final class RainState {
    private RainState() {
    }

    private static final Logger logger = Logger.getLogger(RainState.class.getName());

    /**
     * Time constants are in seconds, because dt is computed from nanoseconds divided by 1e9.
     */
    private static final float LEVEL_TAU = 15.0F;
    private static final float CLOUD_TAU = 15.0F;
    private static final float ONSET_WIDTH = 0.06F;
    private static final float STORM_RISE_TAU = 8.0F;
    private static final float STORM_FALL_TAU = 90.0F;
    private static final float RAIN_COVER = 0.8F;
    private static final float HEAVY_RAIN = 0.6F;
    private static final float FULL_COVER_CLOUDINESS = 0.75F;
    private static final float SOUND_THRESHOLD = 0.1F;
    private static final float SETTLE_SECONDS = 10.0F;

    private static final float STALL_SECONDS = 5.0F;

    private static volatile float server = 0.0F;
    private static volatile float level = 0.0F;
    private static volatile float presence = 0.0F;
    private static volatile float intensity = 0.0F;
    private static volatile float storm = 0.0F;
    private static volatile float skyCloudiness = 0.0F;
    private static volatile float cloudiness = 0.0F;
    private static volatile boolean settling = true;
    private static volatile boolean ticked = false;

    private static Field overrideField;
    private static boolean overrideFieldFailed = false;

    private static Weather tracked;
    private static long lastNanos = 0L;
    private static float settleLeft = 0.0F;
    private static volatile float lastSignaledSound = 0.0F;

    public static void tick(final Weather weather) {
        if (weather == null) {
            return;
        }
        final long now = System.nanoTime();
        // dt is 0 on the very first tick, because there is no previous timestamp yet.
        float dt = (tracked == null) ? 0.0F : (now - lastNanos) / 1.0e9F;
        lastNanos = now;
        if (weather != tracked || dt > STALL_SECONDS) {
            if (weather != tracked) {
                logger.info("RainState: tracking weather " + weather);
            }
            tracked = weather;
            settleLeft = SETTLE_SECONDS;
            // A new weather object or a long stall starts a settling period that uses the server values directly
            dt = 0.0F;
        }
        final float raw = clamp01(weather.rain);
        final float rawCloud = clamp01(weather.getCloudiness());
        server = raw;

        final boolean settle = settleLeft > 0.0F;
        settling = settle;
        // Checked before decrementing, so the tick that begins settling is itself treated as
        // settling.
        settleLeft -= dt;

        // While settling or while the weather panel overrides the weather, take the server values as they are.
        // Otherwise ease toward them; the storm value rises faster than it falls.
        final float easedLevel;
        final float easedStorm;
        final float easedCloud;
        if (settle || isOverridden(weather)) {
            easedLevel = raw;
            easedStorm = raw;
            easedCloud = rawCloud;
        } else {
            // With dt 1 s and tau 15, each tick closes about 6.45% of the gap: level 0 toward raw
            // 1 becomes ≈0.0645.
            easedLevel = follow(level, raw, dt, LEVEL_TAU);
            // A rise uses tau 8 and a fall uses tau 90, so storm cover builds within seconds but
            // lingers for about a minute and a half.
            easedStorm = follow(storm, raw, dt, raw > storm ? STORM_RISE_TAU : STORM_FALL_TAU);
            easedCloud = follow(cloudiness, rawCloud, dt, CLOUD_TAU);
        }
        level = easedLevel;
        storm = easedStorm;
        cloudiness = easedCloud;
        ticked = true;

        final float start = startThreshold();
        final World world = CellRenderable.world;
        final boolean winter = world != null
                && world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER;
        // Rain fades in over a band 0.06 wide above the start threshold and is always zero in
        // winter. For example, with start 0.2 and level 0.23, t is 0.5 and presence is 0.5.
        final float visible = winter ? 0.0F : smoothstep(start, start + ONSET_WIDTH, easedLevel);
        presence = visible;
        intensity = visible * easedLevel;

        // Cover rises from 0.01 to the start threshold, reaching 0.8, then climbs to 1 by heavy
        // rain (0.6). The max below then forces sky cloudiness to at least 0.75 × cover.
        final float cover = smoothstep(0.01F, start, easedStorm) * (RAIN_COVER + (1.0F - RAIN_COVER) * smoothstep(start, HEAVY_RAIN, easedStorm));
        skyCloudiness = Math.max(easedCloud, cover * FULL_COVER_CLOUDINESS);

        // Signal a weather change whenever the sound level crosses the threshold
        final float sound = soundRain();
        if ((sound >= SOUND_THRESHOLD) != (lastSignaledSound >= SOUND_THRESHOLD)) {
            weather.signalWeatherChange();
            // Updated only on a crossing, so small changes on the same side of 0.1 never signal.
            lastSignaledSound = sound;
        }
    }

    public static float level() {
        return level;
    }

    public static float presence() {
        return presence;
    }

    public static float intensity() {
        return intensity;
    }

    public static float skyRain() {
        if (!ticked) {
            final Weather weather = Weather.getInstance();
            return (weather != null) ? clamp01(weather.rain) : 0.0F;
        }
        return storm;
    }

    public static float cloudiness() {
        if (!ticked) {
            final Weather weather = Weather.getInstance();
            return (weather != null) ? clamp01(weather.getCloudiness()) : 0.0F;
        }
        return cloudiness;
    }

    public static float skyCloudiness() {
        if (!ticked) {
            final Weather weather = Weather.getInstance();
            return (weather != null) ? clamp01(weather.getCloudiness()) : 0.0F;
        }
        return skyCloudiness;
    }

    public static boolean settling() {
        return settling;
    }

    /**
     * Index 0 is reserved for no rain: any positive intensity maps to at least 1. For example,
     * with listCount 5 and intensity 0.1, round(0.4) = 0 is raised to 1.
     */
    public static int dropListIndex(final int listCount) {
        final float value = intensity;
        if (value <= 0.0F) {
            return 0;
        }
        final int index = Math.round(value * (listCount - 1));
        return Math.max(1, Math.min(listCount - 1, index));
    }

    /**
     * Piecewise linear: 0..0.1 below the start threshold, then 0.1..1.0 up to level 1. With start
     * 0.2 and level 0.6, the result is 0.1 + 0.4 × 1.125 = 0.55.
     */
    public static float soundRain() {
        final float eased = level;
        final float start = startThreshold();
        if (eased < start) {
            return eased * (SOUND_THRESHOLD / start);
        }
        return SOUND_THRESHOLD + (eased - start) * (0.9F / (1.0F - start));
    }

    /**
     * Records the returned value as already signalled, so the next tick fires only if a later
     * value crosses 0.1 relative to this one.
     */
    public static float signalSoundRain() {
        final float sound = soundRain();
        lastSignaledSound = sound;
        return sound;
    }

    public static String describe() {
        final Weather weather = Weather.getInstance();
        final float cloud = (weather != null) ? weather.getCloudiness() : 0.0F;
        return String.format(Locale.ROOT,
                "rain: server %.3f, eased %.3f, start at %.2f -> visible %.0f%%, falling %.3f, sound %.3f%s"
                        + " | sky rain %.3f, cloudiness server %.3f -> drawn %.3f",
                server, level, startThreshold(), presence * 100.0F, intensity, soundRain(), settling ? " (settling)" : "",
                skyRain(), cloud, skyCloudiness());
    }

    /**
     * The field is looked up once; any failure permanently disables the check, and override edits
     * are then eased like server values.
     */
    private static boolean isOverridden(final Weather weather) {
        if (overrideFieldFailed) {
            return false;
        }
        try {
            if (overrideField == null) {
                overrideField = ReflectionUtil.getField(Weather.class, "weatherOverride");
            }
            final Boolean value = (Boolean) ReflectionUtil.getPrivateField(weather, overrideField);
            return value != null && value;
        } catch (Exception e) {
            overrideFieldFailed = true;
            logger.warning("RainState: cannot read Weather.weatherOverride, weather panel edits stay eased: " + e);
            return false;
        }
    }

    /**
     * The clamp keeps both `start` and `1 - start` away from zero, so the divisions in `soundRain`
     * stay finite.
     */
    private static float startThreshold() {
        return Math.max(0.01F, Math.min(0.9F, SkloGraphics.rainStartThreshold));
    }

    private static float follow(final float current, final float target, final float dt, final float tau) {
        return current + (target - current) * (1.0F - (float) Math.exp(-dt / tau));
    }

    private static float clamp01(final float v) {
        return (v < 0.0F) ? 0.0F : ((v > 1.0F) ? 1.0F : v);
    }

    /**
     * Hermite 3t²−2t³ of x rescaled between the edges and clamped to 0..1.
     */
    private static float smoothstep(final float edge0, final float edge1, final float x) {
        final float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3.0F - 2.0F * t);
    }
}
