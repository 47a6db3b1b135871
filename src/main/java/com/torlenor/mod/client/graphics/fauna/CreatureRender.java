/*
 * Owns the instanced batches that draw 3D birds, fish and bees, and runs them around the game's
 * solid particle pass. preload() prepares the enabled batches, begin() is called on all three
 * every frame, render hooks append 16-float instances through queueBird and queueFish, and flush()
 * sets per-frame uniforms and draws each batch that is both enabled and ready. flush() also
 * accumulates per-frame counts in static fields and logs a wildlife summary once more than a
 * minute has passed. command() answers the wildlife console command: it spawns test flocks,
 * schools or a lone gull in front of the player and otherwise returns the status line.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.particles.Bird;
import com.torrodex.client.renderer.particles.Fish;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.logging.Logger;

import org.lwjgl.opengl.Display;

/**
 * 3D models for the wildlife: procedural birds, fish and bees, each drawn from its own instanced
 * batch. Also the {@code wildlife} console command and its status line.
 */
public final class CreatureRender {

    private static final Logger logger = Logger.getLogger(CreatureRender.class.getName());

    static final CreatureBatch birds = new CreatureBatch("Birds3D", "material.modBird", "gpbInst", "gpbG",
            CreatureMeshes.bird(), false);
    static final CreatureBatch fish = new CreatureBatch("Fish3D", "material.modFish", "gpfInst", "gpfG",
            CreatureMeshes.fish(), true);

    /**
     * Cached reflective handle to WorldRender.projectionMatrixWorld. It stays null if the lookup
     * failed, and projectionTried keeps the lookup from being repeated every frame.
     */
    private static Field projectionField;
    private static boolean projectionTried;

    private CreatureRender() {}

    /** Load the shaders, compile the models and size the buffers for every enabled batch. */
    public static void preload() {
        if (SkloGraphics.use3DBirds) {
            birds.preload();
        }
        if (SkloGraphics.use3DFish) {
            fish.preload();
        }
        if (SkloGraphics.useBees) {
            Bees.batch.preload();
        }
    }

    /**
     * A batch counts as active only when its option is on and the batch reports ready, so flush()
     * and keepAtLowFps() ignore a batch that does not report ready.
     */
    static boolean birdsActive() {
        return SkloGraphics.use3DBirds && birds.ready();
    }

    public static boolean fishActive() {
        return SkloGraphics.use3DFish && fish.ready();
    }

    static boolean beesActive() {
        return SkloGraphics.useBees && Bees.batch.ready();
    }

    /** Particles drawn as 3D creatures are exempt from vanilla's low-fps thinning. */
    public static boolean keepAtLowFps(Object particle) {
        // Called for every live particle by the tick() body that FaunaHooks installs; returning
        // true keeps that particle from being shed when fps drops.
        if (particle instanceof Bird) {
            return birdsActive();
        }
        if (particle instanceof Fish) {
            return fishActive();
        }
        return false;
    }

    /**
     * begin() is called on every batch regardless of the options, so a batch's state is reset even
     * when it is disabled.
     */
    public static void begin() {
        birds.begin();
        fish.begin();
        Bees.batch.begin();
    }

    /**
     * End of the solid particle pass: set the uniforms and flush every active batch, then gather
     * counts for the wildlife statistics logged once a minute.
     */
    public static void flush(Object solidQueue, Object waterQueue) {
        // Birds and bees pass the current time, pixels per unit and their configured minimum pixel
        // size, with negative settings clamped to 0. Fish pass only the time.
        if (birdsActive()) {
            birds.setGlobals(seconds(), pixelsPerUnit(), Math.max(0.0f, SkloGraphics.birdMinPixels), 0.0f);
            birds.flush();
        }
        if (fishActive()) {
            fish.setGlobals(seconds(), 0, 0, 0);
            fish.flush();
        }
        if (beesActive()) {
            // Bees.queue runs with the solid queue before the bee uniforms are set and the batch
            // is flushed, so anything it reserves is drawn this frame.
            Bees.queue(solidQueue);
            Bees.batch.setGlobals(seconds(), pixelsPerUnit(), Math.max(0.0f, SkloGraphics.beeMinPixels), 0.0f);
            Bees.batch.flush();
        }
        // Statistics are gathered every frame whether or not any batch is active. birdCalls and
        // fishCalls, raised by the render hooks, are folded into the minute sums and zeroed for
        // the next frame.
        frames++;
        birdSum += birds.lastDrawn;
        fishSum += fish.lastDrawn;
        birdMax = Math.max(birdMax, birds.lastDrawn);
        fishMax = Math.max(fishMax, fish.lastDrawn);
        callSumBirds += birdCalls;
        callSumFish += fishCalls;
        birdCalls = 0;
        fishCalls = 0;
        long now = System.nanoTime();
        // 60 s in nanoseconds. The averages divide by max(1, frames), so an empty window reports 0
        // instead of dividing by zero; for example, 3600 frames with birdSum 18000 log an average
        // of 5.0.
        if (now - lastStatusNanos > 60_000_000_000L) {
            lastStatusNanos = now;
            logger.info("Wildlife: " + status() + " | last minute: birds in view avg "
                    + String.format(Locale.ROOT, "%.1f", (float) birdSum / Math.max(1, frames)) + " max "
                    + birdMax + " (reached render "
                    + String.format(Locale.ROOT, "%.1f", (float) callSumBirds / Math.max(1, frames))
                    + "), fish in view avg "
                    + String.format(Locale.ROOT, "%.1f", (float) fishSum / Math.max(1, frames)) + " max "
                    + fishMax + " (reached render "
                    + String.format(Locale.ROOT, "%.1f", (float) callSumFish / Math.max(1, frames))
                    + "), " + frames + " frames");
            // All window counters are cleared together, so the next line covers only the next
            // minute.
            frames = 0;
            birdSum = 0L;
            fishSum = 0L;
            birdMax = 0;
            fishMax = 0;
            callSumBirds = 0L;
            callSumFish = 0L;
        }
    }

    /** Wurm console command: {@code #wildlife} status, {@code #wildlife spawn}, {@code #wildlife skim}, {@code #wildlife bats}. */
    public static String command(String[] data) {
        // data[0] is the command word and the first argument is matched in lower case. Anything
        // unrecognised, including no argument at all, falls through to the status line.
        String arg = data.length > 1 ? data[1].toLowerCase() : "";
        if (arg.equals("spawn")) {
            World world = CellRenderable.world;
            if (world == null) {
                return "Not in game";
            }
            float px = world.getPlayerPosX();
            float py = world.getPlayerPosY();
            world.getPlayerPosH();
            // Forward vector from the player's yaw: rotation 0 faces -y and 90 degrees faces +x.
            // For example, at 90 degrees fx is 1 and fy is about 0, so the flock point lies 45 m
            // along +x, 22 m above the ground there.
            double yaw = Math.toRadians(world.getPlayerRotX());
            float fx = (float) Math.sin(yaw);
            float fy = -(float) Math.cos(yaw);
            float bx = px + fx * 45.0f;
            float by = py + fy * 45.0f;
            float bh = Birds.groundHeight(world, bx, by) + 22.0f;
            int birdsSpawned = Birds.spawnFlock(world, BirdFlight.pickSpecies(bx, by), bx, by, bh, -1);
            int fishSpawned = 0;
            // Rings of radius 3, 6, up to 24 m are probed at 12 angles each. Both loops stop once
            // a spawn returns a non-zero count; a spawn that returns 0 lets the search go on.
            for (int r = 3; r <= 24 && fishSpawned == 0; r += 3) {
                for (int k = 0; k < 12 && fishSpawned == 0; k++) {
                    // The offsets alternate sides of the facing direction in 30 degree steps
                    // through integer division. k = 0, 1, 2, 3, 4 give 0, -30, +30, -60 and +60
                    // degrees, and k = 11 reaches -180, so directions closer to dead ahead are
                    // tried first on each ring.
                    double a = Math.atan2(fy, fx) + (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2) * Math.PI / 6.0;
                    float x = px + (float) Math.cos(a) * r;
                    float y = py + (float) Math.sin(a) * r;
                    // Terrain lower than -1 counts as water at least 1 m deep.
                    if (world.getNearTerrainBuffer().getInterpolatedHeight(x, y) < -1.0f) {
                        fishSpawned = Fishes.spawnSchool(world, FishSwim.pickSpecies(), x, y, -1);
                    }
                }
            }                                           // nearest deep water within 24 m, scanning from dead ahead
            return "Spawned " + birdsSpawned + " birds 45 m in front of you, 22 m up, and " + fishSpawned
                    + " fish" + (fishSpawned == 0 ? " (no water at least 1 m deep within 24 m)"
                            : " in the nearest deep water in front of you")
                    + ". " + status();
        }
        if (arg.equals("bats")) {
            return Bats.command();
        }
        if (arg.equals("skim")) {
            World world = CellRenderable.world;
            if (world == null) {
                return "Not in game";
            }
            if (!SkloGraphics.use3DBirds || !SkloGraphics.useBirdWaterSkims) {
                return "Needs use3DBirds and useBirdWaterSkims";
            }
            double yaw = Math.toRadians(world.getPlayerRotX());
            // Uses the same forward vector as the spawn branch, 40 m out. Unlike spawn, the gull
            // is placed at an absolute height of 22 rather than relative to the ground.
            float bx = world.getPlayerPosX() + (float) Math.sin(yaw) * 40.0f;
            float by = world.getPlayerPosY() - (float) Math.cos(yaw) * 40.0f;
            // Any height above -2 is refused, so the target must be water at least 2 m deep.
            if (world.getNearTerrainBuffer().getInterpolatedHeight(bx, by) > -2.0f) {
                return "Look out over open water at least 2 m (20 dirt) deep, 40 m in front of you";
            }
            int n = Birds.spawnFlock(world, 1, bx, by, 22.0f, 1);
            // force() is called whether or not spawnFlock produced a bird, which the reply text
            // reflects.
            BirdSkim.force();
            return (n > 0 ? "Spawned a lone gull 40 m in front of you. " : "Bird limit reached, no gull spawned. ") + "The next lone gull over water skims it within 15 s if the whole path is clear (at least 2 m deep all along it, no boats, creatures or items near it).";
        }
        return status();
    }

    static String status() {
        // Each kind reports vanilla when its option is off, and "3D not ready" when the option is
        // on but the batch does not report ready.
        return "birds " + (SkloGraphics.use3DBirds ? (birds.ready() ? "3D" : "3D not ready") : "vanilla")
                + ", alive " + BirdFlight.live.size() + ", drawn last frame " + birds.lastDrawn
                + " | fish " + (SkloGraphics.use3DFish ? (fish.ready() ? "3D" : "3D not ready") : "vanilla")
                + ", alive " + FishSwim.live.size() + ", drawn last frame " + fish.lastDrawn + nearest()
                + " | " + BirdSkim.status() + " | " + Bees.status() + " | " + Bats.status();
    }

    /** Where the closest live creatures are, and how far from the camera (for the "where is it" question). */
    private static String nearest() {
        // Any failure while reading the renderer or the creature lists yields an empty string, so
        // status() and the console command still answer.
        try {
            World world = CellRenderable.world;
            WorldRender wr = world != null ? world.getWorldRenderer() : null;
            if (wr == null) {
                return "";
            }
            float cx = wr.getCameraX();
            float ch = wr.getCameraY();              // the renderer's Y axis is height
            float cy = wr.getCameraZ();
            StringBuilder sb = new StringBuilder();
            Object[] birdsNow = BirdFlight.live.toArray();   // snapshot to iterate over
            BirdFlight nb = null;
            float bd = Float.MAX_VALUE;
            // Only BirdFlight entries that are still alive are considered, and distance is
            // measured from the camera, not from the player.
            for (Object o : birdsNow) {
                if (o instanceof BirdFlight) {
                    BirdFlight b = (BirdFlight) o;
                    float d = dist(b.x - cx, b.h - ch, b.y - cy);
                    if (b.alive && d < bd) {
                        bd = d;
                        nb = b;
                    }
                }
            }
            if (nb != null) {
                // heading is in radians. After % 360 the degree value keeps its sign, so a
                // negative heading prints as negative.
                sb.append(String.format(Locale.ROOT, " | nearest bird %.0f m from camera at %.0f,%.0f, %.0f m up, heading %.0f deg",
                        bd, nb.x, nb.y, nb.h, Math.toDegrees(nb.heading) % 360.0));
            }
            Object[] fishNow = FishSwim.live.toArray();
            FishSwim nf = null;
            float fd = Float.MAX_VALUE;
            for (Object o : fishNow) {
                if (o instanceof FishSwim) {
                    FishSwim f = (FishSwim) o;
                    float d = dist(f.x - cx, f.h - ch, f.y - cy);
                    if (f.alive && d < fd) {
                        fd = d;
                        nf = f;
                    }
                }
            }
            if (nf != null) {
                // Depth is printed as -h; a fish at h = -3.2 shows depth 3.2.
                sb.append(String.format(Locale.ROOT, " | nearest fish %.1f m from camera at %.1f,%.1f, depth %.1f m",
                        fd, nf.x, nf.y, -nf.h));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    private static float dist(float a, float b, float c) {
        return (float) Math.sqrt(a * a + b * b + c * c);
    }

    // ---------------------------------------------------------------------------------- shared bits

    private static final long startNanos = System.nanoTime();
    private static long lastStatusNanos;
    /** Creatures that reached the render hooks this frame (for the statistics). */
    static int birdCalls, fishCalls;
    /**
     * Per-minute window: frame count, summed and peak lastDrawn values, and summed render-hook
     * calls, all reset after each log line.
     */
    private static int frames;
    private static long birdSum, fishSum;
    private static int birdMax, fishMax;
    private static long callSumBirds, callSumFish;

    /**
     * Seconds since class load, in whole milliseconds and wrapped to an hour so the {@code float}
     * keeps its precision.
     */
    static float seconds() {
        // The whole-millisecond count is reduced modulo 3 600 000 before the float division. For
        // example, 3 700 000 ms since load becomes 100 000 ms, so 100.0 s. The value drops back to
        // 0 every hour.
        return ((System.nanoTime() - startNanos) / 1_000_000L % 3_600_000L) / 1000f;
    }

    /**
     * Pixels per world unit at unit distance: half the screen height times the projection's
     * {@code m11}, read from {@code WorldRender.projectionMatrixWorld} by reflection when available.
     */
    static float pixelsPerUnit() {
        // 1080 is used if the display height cannot be read, and a height of 0 is raised to 1.
        float screenH = 1080f;
        try {
            screenH = Math.max(1, Display.getHeight());
        } catch (Throwable ignored) {}
        float m11 = 1.73f;                      // 1 / tan(30 deg): a 60 degree vertical fov
        try {
            World world = CellRenderable.world;
            WorldRender wr = world != null ? world.getWorldRenderer() : null;
            if (wr != null) {
                // The lookup runs once, and only after a world renderer exists. If
                // getDeclaredField throws, projectionTried is already true and projectionField
                // stays null, so later frames use the default m11 without retrying.
                if (!projectionTried) {
                    projectionTried = true;
                    Field f = WorldRender.class.getDeclaredField("projectionMatrixWorld");
                    f.setAccessible(true);
                    projectionField = f;
                }
                if (projectionField != null) {
                    Matrix p = (Matrix) projectionField.get(wr);
                    // An m11 at or below 0.1 is ignored and the default is kept.
                    if (p != null && p._m11() > 0.1f) {
                        m11 = p._m11();
                    }
                }
            }
        } catch (Throwable t) {
            // The fallback is logged only when no field was obtained; a failure while reading an
            // obtained field passes without a message.
            if (projectionField == null) {
                logger.fine("CreatureRender: projection matrix unavailable, assuming 60 degree view: " + t);
            }
        }
        // With the defaults, 1.73 x 1080 x 0.5 gives about 934 pixels per unit at unit distance.
        return m11 * screenH * 0.5f;
    }

    /** Copy one 16-float instance into the bird batch; false if there is no room. */
    static boolean queueBird(Queue queue, float[] inst) {
        // reserve gives the float offset of a free 16-float slot in data(), or a negative value
        // when the batch has no room. inst must hold at least 16 floats.
        int at = birds.reserve(queue);
        if (at < 0) {
            return false;
        }
        System.arraycopy(inst, 0, birds.data(), at, 16);
        return true;
    }

    /** Copy one 16-float instance into the fish batch; false if there is no room. */
    static boolean queueFish(Queue queue, float[] inst) {
        int at = fish.reserve(queue);
        if (at < 0) {
            return false;
        }
        System.arraycopy(inst, 0, fish.data(), at, 16);
        return true;
    }
}
