/*
 * Produces the sorted, de-duplicated display resolution list. Each mode source yields plain
 * {width, height, bpp, rate} arrays. build filters those arrays and groups them into
 * DisplayResolution objects. resolutions walks the sources in turn until one gives a non-empty
 * result. Query failures come back as empty lists, so they simply move the chain on.
 */
package com.torrodex.client.options.screenres;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Builds the display resolution list from either the {@code java.awt} desktop
 * modes or {@link Display#getAvailableDisplayModes()}, falling back to the
 * other source if the first yields nothing, and finally to the desktop's
 * current mode (or 1024×768@60).
 *
 * Filtering: 24 bpp minimum, 480 height minimum, 640 width minimum, one entry
 * per distinct refresh rate per resolution.
 *
 * Failures of the mode queries are logged and caught.
 */
public final class DisplayModeFallback {
    private static final Logger logger = Logger.getLogger(DisplayModeFallback.class.getName());

    private DisplayModeFallback() {
    }

    /**
     * @param preferDesktop take java.awt's mode list first, else LWJGL's.
     * @return the resolutions, compiled, in sorted order.
     */
    public static DisplayResolution[] resolutions(final boolean preferDesktop) {
        // Measured only to log, in milliseconds, how long the queries and building took.
        final long start = System.nanoTime();
        DisplayResolution[] result = build(preferDesktop ? desktopModes() : lwjglModes());
        if (result.length == 0) {
            logger.warning("No usable display modes from " + (preferDesktop ? "the desktop" : "LWJGL")
                    + ", trying " + (preferDesktop ? "LWJGL" : "the desktop"));
            result = build(preferDesktop ? lwjglModes() : desktopModes());
        }
        if (result.length == 0) {
            logger.warning("No usable display modes at all, using the current desktop size");
            // currentMode always returns at least one entry, though build may still filter it out,
            // e.g. a current mode at 16 bpp.
            result = build(currentMode());
        }
        logger.info("Display modes: " + result.length + " resolutions in "
                + (System.nanoTime() - start) / 1000000L + " ms");
        return result;
    }

    private static DisplayResolution[] build(final List<int[]> modes) {
        // Insertion-order map keyed by "height width", so 1920×1080 lands under "1080 1920"; the
        // order is irrelevant since the result is sorted afterwards.
        final Map<String, DisplayResolution> byKey = new LinkedHashMap<String, DisplayResolution>();
        for (final int[] mode : modes) {
            final int width = mode[0];
            final int height = mode[1];
            final int bpp = mode[2];
            // Modes below 24 bpp or smaller than 640×480 are dropped, e.g. 800×600 at 16 bpp or
            // 640×400 at 32 bpp.
            if (bpp < 24 || height < 480 || width < 640) {
                continue;
            }
            final String key = height + " " + width;
            DisplayResolution resolution = byKey.get(key);
            if (resolution == null) {
                resolution = new DisplayResolution(width, height);
                byKey.put(key, resolution);
            }
            // A linear scan over the rates already recorded, so two 60 Hz modes of the same size,
            // say at different bit depths or on two monitors, add the rate once.
            boolean known = false;
            for (final FrameRate rate : resolution.rateList) {
                known |= rate.rate == mode[3];
            }
            if (!known) {
                resolution.addRate(mode[3]);
            }
        }
        final DisplayResolution[] result = byKey.values().toArray(new DisplayResolution[0]);
        // Sorting uses DisplayResolution's own ordering, and each resolution is compiled only
        // after all its rates have been added.
        Arrays.sort(result);
        for (final DisplayResolution resolution : result) {
            resolution.compile();
        }
        return result;
    }

    private static List<int[]> lwjglModes() {
        final List<int[]> modes = new ArrayList<int[]>();
        try {
            for (final DisplayMode mode : Display.getAvailableDisplayModes()) {
                modes.add(new int[] { mode.getWidth(), mode.getHeight(), mode.getBitsPerPixel(),
                        mode.getFrequency() });
            }
        } catch (final Throwable t) {
            logger.log(Level.WARNING, "LWJGL display mode query failed", t);
            // A query that throws partway drops the modes already gathered, so the caller sees an
            // empty list and moves to the next source.
            modes.clear();
        }
        return modes;
    }

    private static List<int[]> desktopModes() {
        final List<int[]> modes = new ArrayList<int[]>();
        try {
            for (final GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                for (final java.awt.DisplayMode mode : device.getDisplayModes()) {
                    modes.add(awtMode(mode));
                }
            }
        } catch (final Throwable t) {
            logger.log(Level.WARNING, "Desktop display mode query failed", t);
            modes.clear();
        }
        return modes;
    }

    /** The desktop's current mode - java.awt's answer, plus 1024×768@60 if that is missing or too small. */
    private static List<int[]> currentMode() {
        final List<int[]> modes = new ArrayList<int[]>();
        try {
            modes.add(awtMode(GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDisplayMode()));
        } catch (final Throwable t) {
            logger.log(Level.WARNING, "Current desktop mode query failed", t);
        }
        // The fallback is appended when the query failed or the current mode is under 640 wide or
        // 480 high; a too-small current mode stays in the list and build filters it out.
        if (modes.isEmpty() || modes.get(0)[0] < 640 || modes.get(0)[1] < 480) {
            modes.add(new int[] { 1024, 768, 32, 60 });
        }
        return modes;
    }

    /** A java.awt mode as {width, height, bpp, refresh rate}. */
    private static int[] awtMode(final java.awt.DisplayMode mode) {
        // Multiple bit depths are counted as 32 bpp.
        final int bpp = mode.getBitDepth() == java.awt.DisplayMode.BIT_DEPTH_MULTI ? 32 : mode.getBitDepth();
        // An unknown refresh rate is counted as 60 Hz.
        final int rate = mode.getRefreshRate() == java.awt.DisplayMode.REFRESH_RATE_UNKNOWN ? 60 : mode.getRefreshRate();
        // Same index order lwjglModes uses, which build reads by position.
        return new int[] { mode.getWidth(), mode.getHeight(), bpp, rate };
    }
}
