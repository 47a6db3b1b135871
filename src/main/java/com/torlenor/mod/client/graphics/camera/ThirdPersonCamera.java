/*
 * Computes where a third-person camera sits relative to the player's eye each frame, keeping it
 * out of terrain and cave walls. wheel() moves a zoom target within configured limits. offset(),
 * called once per frame, eases the current zoom toward that target and picks a pivot shifted by
 * the shoulder and height settings. It then marches outward along the view direction with
 * blocked() and CameraSweep.sweep to find how far the boom may reach. All state is static and
 * shared between these calls: the zoom pair, the smoothed boom length and the previous frame time;
 * a null result means no offset is applied.
 */
package com.torlenor.mod.client.graphics.camera;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.ItemPlacer;

public final class ThirdPersonCamera {
    private static final float STEP = 0.10F;
    private static final float CLEARANCE = 0.35F;
    private static final float RING = 0.4F;
    private static final float MIN_BOOM = 0.6F;
    private static final float TILE = 4.0F;
    private static final float[] RING_X = new float[8];
    private static final float[] RING_Z = new float[8];
    private static float currentLength = (float) 0;
    /**
     * NaN marks the zoom as not yet initialised; ensureZoom() seeds both values on first use.
     */
    private static float zoomTarget = Float.NaN;
    private static float zoomCurrent = Float.NaN;
    /**
     * Zero until the first offset() call, which makes that call's dt zero so zoom and boom snap
     * into place instead of easing.
     */
    private static long lastNanos;

    static {
        // Eight sample offsets on a circle around each probe point
        for (int i = 0; i < 8; ++i) {
            double angle = (double) ((float) i) * Math.PI / 4.0;
            RING_X[i] = (float) Math.cos(angle) * 0.4F;
            RING_Z[i] = (float) Math.sin(angle) * 0.4F;
        }

    }

    private ThirdPersonCamera() {
    }

    /**
     * Both the mod setting and the game's own third-person option must be on.
     */
    public static boolean active() {
        return SkloGraphics.useThirdPersonCamera && Options.thirdPersonCamera.value();
    }

    /**
     * Wheel input is left alone while binoculars or an active item placer are in use, so those
     * keep their own wheel handling; a zero delta, a missing world or player, or an inactive
     * camera also change nothing.
     */
    public static void wheel(World world, int wheelDelta) {
        if (wheelDelta != 0) {
            if (world != null && active()) {
                if (world.getPlayer() != null) {
                    if (world.getPlayer().isUsingBinoculars()) {
                        return;
                    }

                    if (world.getWorldRenderer() != null) {
                        ItemPlacer placer = world.getWorldRenderer().getItemPlacer();
                        if (placer != null && placer.isActive()) {
                            return;
                        }
                    }

                    ensureZoom();
                    // Each wheel unit moves the target by a fraction of the zoom step: a delta of
                    // 3 with step 2.5 moves it by 3 × 2.5 / 3.75 = 2.0, and the result is then
                    // clamped.
                    zoomTarget = clamp(zoomTarget + (float) wheelDelta * SkloGraphics.thirdPersonZoomStep / 3.75F, minZoom(), maxZoom());
                    return;
                }

            }
        }
    }

    private static float minZoom() {
        // Never below 0.8, and takes the smaller of the two settings so a minimum set above the
        // maximum still gives a usable floor.
        return Math.max(0.8F, Math.min(SkloGraphics.thirdPersonMinDistance, SkloGraphics.thirdPersonMaxDistance));
    }

    private static float maxZoom() {
        // Kept at or above minZoom() so clamp() never receives an inverted range.
        return Math.max(minZoom(), SkloGraphics.thirdPersonMaxDistance);
    }

    private static void ensureZoom() {
        if (Float.isNaN(zoomTarget)) {
            zoomTarget = clamp(SkloGraphics.thirdPersonDistance, minZoom(), maxZoom());
            zoomCurrent = zoomTarget;
        }

    }

    public static float[] offset(World world, float x, float y, float z, float rotX, float rotY, boolean freeCamera) {
        long now = System.nanoTime();
        // Elapsed seconds since the previous call, capped at 0.25 so a stall cannot make the zoom
        // or boom jump far in one frame.
        float dt = (float) (lastNanos == 0L ? 0L : now - lastNanos) / 1.0E9F;
        if (dt > 0.25F) {
            dt = 0.25F;
        }

        lastNanos = now;
        if (!freeCamera && world != null && active()) {
            ensureZoom();
            // Frame-rate independent easing: at 60 fps dt ≈ 0.0167 and exp(-0.2) ≈ 0.819, so about
            // 18% of the remaining zoom gap closes each frame.
            float follow = dt <= 0.0F ? 1.0F : 1.0F - (float) Math.exp((double) (-dt * 12.0F));
            zoomCurrent += (zoomTarget - zoomCurrent) * follow;
            float cosY = (float) Math.cos((double) rotY);
            // Unit vector from the pivot toward the camera, built from yaw rotX and pitch rotY.
            float dx = (float) (-Math.sin((double) rotX) * (double) cosY);
            float dy = (float) Math.sin((double) rotY);
            float dz = (float) (Math.cos((double) rotX) * (double) cosY);
            float lift = Math.max(0.0F, SkloGraphics.thirdPersonHeight);
            // The shoulder offset runs along (cos rotX, sin rotX), which is perpendicular to the
            // horizontal view direction (-sin rotX, cos rotX).
            float sx = (float) Math.cos((double) rotX) * SkloGraphics.thirdPersonShoulder;
            float sz = (float) Math.sin((double) rotX) * SkloGraphics.thirdPersonShoulder;
            float ox = x + sx;
            float oy = y + lift;
            float oz = z + sz;
            // Drop the shoulder/height offset when it would place the pivot inside geometry
            if (blocked(world, ox, oy, oz) || CameraSweep.sweep(world, x, y, z, sx, lift, sz) < 1.0F) {
                // The sweep result is treated as the fraction of the segment travelled, so a value
                // below 1 means the eye-to-pivot path is obstructed; the boom then starts from the
                // eye itself.
                ox = x;
                oy = y;
                oz = z;
                sx = 0.0F;
                sz = 0.0F;
                lift = 0.0F;
            }

            float wanted = Math.max(0.0F, zoomCurrent);
            float free = 0.0F;

            // Steps out in 0.1 increments and stops at the first blocked sample, so free is the
            // last clear distance and stays 0 when even 0.1 is blocked. The 1e-4 slack lets
            // accumulated float error still reach wanted.
            for (float t = 0.1F; t <= wanted + 1.0E-4F && !blocked(world, ox + dx * t, oy + dy * t, oz + dz * t); t += 0.1F) {
                free = t;
            }

            // A continuous sweep along the full boom catches thin obstacles that the 0.1 samples
            // can step over, and it caps free at the fraction it reports.
            float sweep = CameraSweep.sweep(world, ox, oy, oz, dx * wanted, dy * wanted, dz * wanted);
            if (sweep < 1.0F) {
                free = Math.min(free, sweep * wanted);
            }

            // Keeps a 0.2 margin before the obstacle. The growth rate scales with boom length:
            // wanted 4 gives 10 per second, which is at most 2.5 per frame under the dt cap.
            float desired = Math.max(0.0F, free - 0.2F);
            float rate = Math.max(2.0F, wanted * 2.5F);
            // Pull in instantly, extend gradually
            if (desired < currentLength || dt <= 0.0F) {
                currentLength = desired;
            } else {
                currentLength = Math.min(desired, currentLength + rate * dt);
            }

            // A boom shorter than 0.6 would sit almost on the eye, so the camera falls back to no
            // offset.
            if (currentLength < 0.6F) {
                return null;
            } else {
                // The offset is relative to the given eye position and includes any shoulder and
                // height shift that survived the pivot check.
                return new float[]{sx + dx * currentLength, lift + dy * currentLength, sz + dz * currentLength};
            }
        } else {
            // Reset so that when the camera turns back on, the boom grows out from the pivot
            // instead of jumping to its old length.
            currentLength = 0.0F;
            return null;
        }
    }

    /**
     * A negative player layer selects the cave buffer, otherwise the near terrain buffer is used;
     * a missing buffer counts as clear. The point and eight ring samples of radius 0.4 are all
     * tested, so the camera behaves like a small disk rather than a point.
     */
    private static boolean blocked(World world, float x, float y, float z) {
        if (world.getPlayerLayer() < 0) {
            CaveDataBuffer cave = world.getCaveBuffer();
            if (cave == null) {
                return false;
            } else {
                Field2D floor = cave::getInterpolatedFloor;
                Field2D ceiling = cave::getInterpolatedCeiling;
                if (caveBlocked(cave, floor, ceiling, x, y, z)) {
                    return true;
                } else {
                    for (int i = 0; i < 8; ++i) {
                        if (caveBlocked(cave, floor, ceiling, x + RING_X[i], y, z + RING_Z[i])) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        } else {
            NearTerrainDataBuffer terrain = world.getNearTerrainBuffer();
            if (terrain == null) {
                return false;
            } else {
                // Terrain corners may be spaced wider than one tile: a step size of 2 gives a
                // corner spacing of 8.
                float tile = 4.0F * (float) Math.max(1, terrain.getStepSize());
                Field2D height = terrain::getInterpolatedHeight;
                if (y < upper(height, x, z, tile) + 0.35F) {
                    return true;
                } else {
                    for (int i = 0; i < 8; ++i) {
                        if (y < upper(height, x + RING_X[i], z + RING_Z[i], tile) + 0.35F) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        }
    }

    private static boolean caveBlocked(CaveDataBuffer cave, Field2D floor, Field2D ceiling, float x, float y, float z) {
        // Positions outside valid cave data, or not over a cave floor, always count as blocked.
        // Otherwise the point needs 0.35 of clearance above the floor and below the ceiling.
        if (cave.isValid(x, z) && cave.isFloor(x, z)) {
            return y < upper(floor, x, z, 4.0F) + 0.35F || y > lower(ceiling, x, z, 4.0F) - 0.35F;
        } else {
            return true;
        }
    }

    // Highest of bilinear and both triangulations, so the check holds whichever way the tile is split
    private static float upper(Field2D f, float x, float z, float tile) {
        float[] c = corners(f, x, z, tile);
        float bil = c[0] * (1.0F - c[4]) * (1.0F - c[5]) + c[1] * c[4] * (1.0F - c[5]) + c[2] * (1.0F - c[4]) * c[5] + c[3] * c[4] * c[5];
        return Math.max(bil, Math.max(diagonalA(c), diagonalB(c)));
    }

    /**
     * Mirror of upper(), used for ceilings: it takes the lowest of the three interpolations.
     */
    private static float lower(Field2D f, float x, float z, float tile) {
        float[] c = corners(f, x, z, tile);
        float bil = c[0] * (1.0F - c[4]) * (1.0F - c[5]) + c[1] * c[4] * (1.0F - c[5]) + c[2] * (1.0F - c[4]) * c[5] + c[3] * c[4] * c[5];
        return Math.min(bil, Math.min(diagonalA(c), diagonalB(c)));
    }

    // Four corner samples of the containing tile followed by the local u, v fractions
    private static float[] corners(Field2D f, float x, float z, float tile) {
        // Floor division keeps negative coordinates in the right tile: x = -1 with tile 4 gives tx
        // = -4 and u = 0.75, while x = 5 gives tx = 4 and u = 0.25.
        float tx = (float) Math.floor((double) (x / tile)) * tile;
        float tz = (float) Math.floor((double) (z / tile)) * tile;
        return new float[]{f.at(tx, tz), f.at(tx + tile, tz), f.at(tx, tz + tile), f.at(tx + tile, tz + tile), (x - tx) / tile, (z - tz) / tile};
    }

    /**
     * Triangle split along the diagonal from corner 0 (u=0, v=0) to corner 3 (u=1, v=1).
     */
    private static float diagonalA(float[] c) {
        float u = c[4];
        float v = c[5];
        return u >= v ? c[0] + (c[1] - c[0]) * u + (c[3] - c[1]) * v : c[0] + (c[3] - c[2]) * u + (c[2] - c[0]) * v;
    }

    /**
     * Split along the other diagonal, from corner 1 to corner 2, choosing the triangle by u + v.
     */
    private static float diagonalB(float[] c) {
        float u = c[4];
        float v = c[5];
        return u + v <= 1.0F ? c[0] + (c[1] - c[0]) * u + (c[2] - c[0]) * v : c[3] + (c[2] - c[3]) * (1.0F - u) + (c[1] - c[3]) * (1.0F - v);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Height lookup at world x, z, supplied by method references to the buffers' interpolators.
     */
    private interface Field2D {
        float at(float x, float z);
    }
}
