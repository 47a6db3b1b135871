/*
 * Paces terrain baking per frame and tracks the terrain load after a remote teleport. The static
 * failure flag latches on the first bake error and, in the shown code, is never cleared. deferSwap
 * counts frames a swap waits on an in-flight tesselation, and mustDrain ends the wait. onTeleport
 * starts tracking, and report then drives a BakeProgress entry until no jobs remain.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.logging.Logger;

/**
 * Per-frame budget for terrain bakes. The first bake error disables the
 * feature for the session, falling back to vanilla terrain loading.
 */
public final class TerrainBakeBudget {

    // Far-ring tesselations handed out per frame.
    private static final int FAR_TESSELATIONS_PER_FRAME = 2;

    private static final Logger logger = Logger.getLogger(TerrainBakeBudget.class.getName());

    /**
     * At 48 consecutive deferred frames mustDrain returns true.
     */
    private static final int MAX_DEFERRED_SWAPS = 48;

    /** Progress key for the terrain load shown after a remote teleport. */
    private static final String PROGRESS_KEY = "terrain";

    /**
     * Volatile so a failure latched on one thread is seen by readers on another.
     */
    private static volatile boolean failed;
    private static int deferredSwaps;
    private static int peakBusy;
    private static volatile boolean tracking;
    private static volatile long trackingSince;

    private TerrainBakeBudget() {
    }

    public static boolean active() {
        return !failed;
    }

    public static void onTerrainJobFailure() {
        // Latches only while the budget setting is on, and logs once per session.
        if (failed || !SkloGraphics.useTerrainBakeBudget) {
            return;
        }
        failed = true;
        logger.severe("TerrainBakeBudget: a terrain bake failed, back to vanilla terrain loading for this session");
    }

    /**
     * Returns true when the swap must wait one more frame because a
     * tesselation is still in flight; counts the consecutive deferrals,
     * which {@link #mustDrain()} bounds by MAX_DEFERRED_SWAPS.
     */
    public static boolean deferSwap(boolean inFlight) {
        if (!inFlight) {
            // Any frame with nothing in flight resets the run of deferrals.
            deferredSwaps = 0;
            return false;
        }
        deferredSwaps++;
        return true;
    }

    /** True when the deferral must be skipped. */
    public static boolean mustDrain() {
        return failed || deferredSwaps >= MAX_DEFERRED_SWAPS;
    }

    /** The wall-clock budget granted to bakes per frame, clamped to 0.5-50 ms. */
    public static long budgetNanos() {
        // Out-of-range settings are clamped: 0.2 ms gives 500000 ns and 100 ms gives 50 ms.
        float ms = Math.max(0.5f, Math.min(50.0f, SkloGraphics.terrainBakeBudgetMs));
        return (long) (ms * 1_000_000.0f);
    }

    /** Number of near mesh LODs, at least 1. */
    public static int nearLods() {
        return Math.max(1, SkloGraphics.terrainNearLods);
    }

    /** Far tesselations handed out per frame. */
    public static int farTesselationsPerFrame() {
        return FAR_TESSELATIONS_PER_FRAME;
    }

    /** Starts tracking the terrain load; local teleports are left alone. */
    public static void onTeleport(boolean local) {
        if (local) {
            return;
        }
        tracking = true;
        trackingSince = System.nanoTime();
    }

    /** Fed with the number of terrain jobs still busy. */
    public static void report(int busy) {
        if (!tracking) {
            return;
        }
        if (busy <= 0) {
            // With no work seen yet, wait 5 seconds before ending the tracking.
            if (peakBusy > 0 || System.nanoTime() - trackingSince > 5_000_000_000L) {
                peakBusy = 0;
                tracking = false;
                BakeProgress.end(PROGRESS_KEY);
            }
            return;
        }
        // peakBusy becomes positive right after this, so the entry is begun only once per tracking
        // run.
        if (peakBusy == 0) {
            BakeProgress.begin(PROGRESS_KEY, "Loading the terrain around you",
                    "Terrain loaded", "Nearby ground first, the distance fills in while you play.",
                    0, 750L);
        }
        // The total only grows, so progress never moves backwards: peak 40 with 10 busy shows 30
        // of 40.
        if (busy > peakBusy) {
            peakBusy = busy;
        }
        BakeProgress.set(PROGRESS_KEY, peakBusy - busy, peakBusy, "Terrain textures");
    }
}
