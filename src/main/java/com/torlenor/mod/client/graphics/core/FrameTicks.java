/*
 * Counts per-tick substeps within a frame. Example: begin(3), then next() three times moves index
 * to 1, 2, 3, and last() is true at 3. After begin(0), last() is already true and count() reports
 * 1.
 */
package com.torlenor.mod.client.graphics.core;

/**
 * The game ticks the current frame has to serve, and the substep currently
 * being processed.
 */
public final class FrameTicks {

    private static int count;
    private static int index;

    private FrameTicks() {
    }

    /** Announces the game ticks the frame has to serve. */
    public static void begin(int ticks) {
        count = ticks;
        index = 0;
    }

    /** Call once at the start of each per-tick substep. */
    public static void next() {
        index++;
    }

    /** Whether the current substep is the frame's final tick. */
    public static boolean last() {
        return index >= count;
    }

    /** Game ticks this frame serves, at least 1. */
    public static int count() {
        return Math.max(1, count);
    }
}
