/*
 * Simulates and draws cave bats by handing state from the model thread to the render thread
 * through volatile fields: tick publishes the scanned cave, the creature snapshot and the
 * underground flag, and render reads each of them once per frame. render copies that state into
 * the Space snapshot, advances every BatFlight in fixed steps, spawns new groups, then draws each
 * bat at a point between its previous and current step. command only raises forceSpawn, which the
 * next spawn call consumes. status reads the same shared fields to build a text report.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.terrain.weather.Weather;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Cave bats, instanced. Frame loop:
 *
 * <ol>
 *   <li>tick(world) (model thread): when underground, scan the cave around the
 *       player (BatCave.build, about every 2.5 s or after moving 6 m) and
 *       snapshot creature positions for the avoidance steering;</li>
 *   <li>render(Queue) (render thread): advance the flight sim at a fixed 60 Hz,
 *       spawn new bats where the cave is roomy, fade them out towards the view
 *       distance, then submit them through the shared CreatureBatch.</li>
 * </ol>
 *
 * Three species fly inside the cave scanned by {@link BatCave} and keep clear of
 * the player, the camera and creatures. Spawn density ramps up with the
 * reachable cave area. An exception while simulating or drawing clears the
 * bats and marks the batch as failed instead of crashing the client.
 */
public final class Bats {

    private static final Logger logger = Logger.getLogger(Bats.class.getName());
    private static final Random random = new Random();

    /**
     * Used here through preload, ready, begin, reserve, data, setGlobals, flush and fail; status
     * also reads lastDrawn.
     */
    static final CreatureBatch batch = new CreatureBatch(
            "Bats3D", "material.modBat", "gpaInst", "gpaG",
            CreatureMeshes.bat(), true);

    /**
     * 2.5 s in nanoseconds, compared against the System.nanoTime difference from the cave's
     * builtNanos.
     */
    private static final long REBUILD_NANOS = 2_500_000_000L;
    /**
     * Compared squared (36) against the squared horizontal offset from where the cave was built,
     * which avoids a square root.
     */
    private static final float REBUILD_MOVE = 6.0f;

    /**
     * Readers copy this into a local once, so one frame or report works with a single cave even if
     * tick replaces it meanwhile.
     */
    private static volatile BatCave cave;                 // scanned from the model thread
    /**
     * Always replaced by a new array and never changed in place, so a reader holding the old
     * reference sees a complete set of 5-float records.
     */
    private static volatile float[] creatures = new float[0]; // x, y, hMin, hMax, radius
    private static volatile boolean underground;
    private static volatile boolean forceSpawn;           // set by the bats command

    /**
     * Model-thread only; it starts at zero, so the first underground tick takes a snapshot at
     * once.
     */
    private static int creatureCountdown;
    private static boolean loggedFailure;
    private static boolean loggedFirst;

    /**
     * Touched only from render and its helpers; the list is also passed to each BatFlight.step.
     */
    private static final ArrayList<BatFlight> live = new ArrayList<>();

    /**
     * Zero means no earlier frame, which makes the first frame's dt zero.
     */
    private static long lastNanos;
    /**
     * Simulation time not yet consumed by a whole step; what remains after the step loop becomes
     * the interpolation fraction.
     */
    private static float acc;
    /**
     * Seconds until the next spawn attempt; starting at 1 delays the first attempt by about a
     * second underground.
     */
    private static float spawnTimer = 1.0f;
    private static final Space space = new Space();
    /**
     * One reused 16-float instance record, copied into the batch for each drawn bat.
     */
    private static final float[] inst = new float[16];
    /**
     * Written by render after spawning and read by status.
     */
    static volatile int lastAlive;

    private Bats() {
    }

    public static void preload() {
        if (SkloGraphics.useBats) batch.preload();
    }

    /** Model thread. Never throws. */
    public static void tick(World world) {
        try {
            // A player layer below zero counts as underground.
            boolean under = world != null && world.getPlayerLayer() < 0;
            underground = under;
            if (!under) {
                // Dropping the cave makes the next render call clear every bat.
                cave = null;
                return;
            }
            // Pre-decrement with a reset to 4 snapshots on every fourth tick: snapshot, 3, 2, 1,
            // then snapshot at 0.
            if (--creatureCountdown <= 0) {
                creatureCountdown = 4;
                creatures = snapshotCreatures(world);
            }
            BatCave c = cave;
            // With no cave the offsets stay zero, since c == null already forces a build.
            float dx = c == null ? 0.0f : world.getPlayerPosX() - c.builtX;
            float dy = c == null ? 0.0f : world.getPlayerPosY() - c.builtY;
            // Example: a player 5 m east and 4 m north of the build point gives 25 + 16 = 41 > 36,
            // so the cave is rebuilt even before 2.5 s pass.
            if (c == null
                    || System.nanoTime() - c.builtNanos > REBUILD_NANOS
                    || dx * dx + dy * dy > REBUILD_MOVE * REBUILD_MOVE) {
                cave = BatCave.build(world);
            }
        } catch (Throwable t) {
            // Without a cave render clears the bats; the message is logged only on the first
            // failure.
            cave = null;
            if (!loggedFailure) {
                loggedFailure = true;
                logger.severe("Bats: cave scan failed, no bats this time: " + t);
            }
        }
    }

    /** Underground creatures within 60 m: x, y, foot height, head height, radius. */
    private static float[] snapshotCreatures(World world) {
        // Without a client or listener the steering simply sees no creatures.
        if (world.getClient() == null || world.getClient().getConnectionListener() == null) {
            return new float[0];
        }
        ServerConnectionListenerClass listener = world.getClient().getConnectionListener();
        Map<Long, CreatureCellRenderable> map = listener.getCreatures();
        if (map == null || map.isEmpty()) return new float[0];

        float px = world.getPlayerPosX();
        float py = world.getPlayerPosY();
        // Works on an array copy of the map's values and re-checks each element's type before
        // casting.
        Object[] all = map.values().toArray();
        // Sized for every creature kept; cut down to the real count at the end.
        float[] out = new float[all.length * 5];
        int n = 0;
        for (Object o : all) {
            if (!(o instanceof CreatureCellRenderable)) continue;
            CreatureCellRenderable c = (CreatureCellRenderable) o;
            if (c.getLayer() >= 0) continue;
            float x = c.getXPos();
            float y = c.getYPos();
            // 3600 is 60 m squared, compared against the squared horizontal distance.
            if ((x - px) * (x - px) + (y - py) * (y - py) > 3600.0f) continue;
            float[] size = creatureSize(c);
            out[n++] = x;
            out[n++] = y;
            out[n++] = c.getHPos();
            // Head height is foot height plus the model height from creatureSize.
            out[n++] = c.getHPos() + size[1];
            out[n++] = size[0];
        }
        // Trimming leaves exactly 5 floats per kept creature, which the Space loops rely on.
        float[] trimmed = new float[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    /** Radius and height of a creature from its model bounds, or a default when unknown. */
    private static float[] creatureSize(CreatureCellRenderable c) {
        try {
            ModelResourceWrapper w = c.getModelWrapper();
            ModelDataBounds b = w != null && w.isLoaded() ? w.getBounds() : null;
            if (b != null) {
                float scale = 1.0f;
                if (c instanceof MobileModelRenderable) {
                    MobileModelRenderable m = (MobileModelRenderable) c;
                    // Larger of the X and Y scales, held to 1..5: a 0.6 scale counts as 1 and a 7
                    // scale as 5.
                    scale = Math.max(1.0f, Math.min(5.0f, Math.max(m.getXScale(), m.getYScale())));
                }
                float ex = Math.max(Math.abs(b.getX0()), Math.abs(b.getX1())) * scale;
                float ey = Math.max(Math.abs(b.getY0()), Math.abs(b.getY1())) * scale;
                // Radius is the diagonal of the largest extents: ex 0.6 and ey 0.8 give r = 1.0.
                float r = (float) Math.sqrt(ex * ex + ey * ey);
                float top = b.getH1() * scale;
                // Sizes of zero or below, or of 30 or more, fall to the default; kept ones get at
                // least 0.5 m radius and 1 m height.
                if (r > 0.0f && r < 30.0f && top > 0.0f && top < 30.0f) {
                    return new float[]{Math.max(0.5f, r), Math.max(1.0f, top)};
                }
            }
        } catch (Throwable ignored) {
            // fall back to the default size
        }
        // Default radius 1.5 m and height 2.8 m.
        return new float[]{1.5f, 2.8f};
    }

    /** Render thread. Never throws out. */
    public static void render(Object queueArg) {
        if (!SkloGraphics.useBats || !(queueArg instanceof Queue) || !batch.ready()) return;
        Queue queue = (Queue) queueArg;
        World world = CellRenderable.world;
        if (world == null || world.getWorldRenderer() == null) return;

        long now = System.nanoTime();
        // dt is capped at 0.25 s, so a 2 s stall advances the sim by only 0.25 s.
        float dt = lastNanos == 0L ? 0.0f : Math.min(0.25f, (now - lastNanos) / 1.0E9f);
        lastNanos = now;

        BatCave c = cave;
        // Checks the player layer directly as well as the model-thread flag; leaving the cave
        // drops all bats and the leftover step time.
        if (c == null || !underground || world.getPlayerLayer() >= 0) {
            live.clear();
            lastAlive = 0;
            acc = 0.0f;
            return;
        }
        try {
            WorldRender wr = world.getWorldRenderer();
            // The view distance used for spawning, fading and culling is at least 8 m.
            space.update(world, wr, creatures, Math.max(8.0f, SkloGraphics.batViewDistance));

            acc += dt;
            int steps = 0;
            // Fixed 1/60 s steps, at most 8 per frame; with dt 0.04 two steps run and 0.00667 s
            // remains, giving t = 0.4 for drawing.
            while (acc >= 0.016666668f && steps < 8) {
                // Every bat steps before any removal, so each step sees the full list including
                // bats that die this step.
                for (int i = 0; i < live.size(); i++) live.get(i).step(c, space, live);
                // Walks backwards so removals don't shift indices still to be visited.
                for (int i = live.size() - 1; i >= 0; i--) if (!live.get(i).alive) live.remove(i);
                acc -= 0.016666668f;
                steps++;
            }
            // Reaching 8 steps discards the backlog: a capped 0.25 s frame holds 15 steps, and the
            // other 7 are dropped rather than carried.
            if (steps == 8) acc = 0.0f;

            Frustum frustum = queue.getFrustum();
            // Spawning comes after the steps, so new bats are drawn this frame before they have
            // stepped.
            spawn(world, c, frustum, dt);
            lastAlive = live.size();
            draw(world, wr, queue, frustum, acc / 0.016666668f);
        } catch (Throwable t) {
            live.clear();
            batch.fail(t);
        }
    }

    // ------------------------------------------------------------------ spawn

    private static void spawn(World world, BatCave c, Frustum frustum, float dt) {
        boolean forced = forceSpawn;
        spawnTimer -= dt;
        if (!forced && spawnTimer > 0.0f) return;
        // Next attempt in 0.4 to 1.4 s; a forced call resets the timer too.
        spawnTimer = 0.4f + 1.0f * random.nextFloat();
        // The forced request is consumed here even if no probe below succeeds.
        forceSpawn = false;

        if (c.spawnCells.length == 0) return;
        int alive = live.size();
        // Example: batCount 10 with 10 alive and forced gives min(13, 10) - 10 = 0, raised to 1,
        // so a forced spawn can pass the cap by one.
        int target = forced ? alive + 3 : target(world, c);
        int need = Math.min(target, Math.max(1, SkloGraphics.batCount)) - alive;
        if (forced) need = Math.max(need, 1);
        if (need <= 0) return;

        float roll = random.nextFloat();
        // Group sizes 1, 2, 3, 4 with chances 40%, 30%, 20%, 10%, then cut to the number still
        // needed.
        int group = roll < 0.4f ? 1 : roll < 0.7f ? 2 : roll < 0.9f ? 3 : 4;
        group = Math.min(need, group);

        // Up to 40 probes; the first probe that places any bat ends the call.
        for (int attempt = 0; attempt < 40; attempt++) {
            // Probe a random spawn cell: not too close to the camera, not beyond
            // the view, and not popping up right in front of it unless forced.
            int k = c.spawnCells[random.nextInt(c.spawnCells.length)];
            float x = c.cellX(k);
            float y = c.cellY(k);
            // Height between 35% and 65% of the cell's lo..hi span: lo 1 and hi 5 give 2.4 to 3.6.
            float h = c.lo[k] + (c.hi[k] - c.lo[k]) * (0.35f + 0.3f * random.nextFloat());
            float cd = space.cameraDistance(x, y, h);
            if (cd < 8.0f || cd > space.view * 0.9f) continue;
            // sphereInFrustum takes height as its second argument, in the same x, height, y order
            // as the instance record.
            boolean inView = frustum != null && frustum.sphereInFrustum(x, h, y, 0.5f) != 0;
            // A forced spawn may appear in view from 8 m; otherwise visible spots closer than 16 m
            // are skipped.
            if (!forced && inView && cd < 16.0f) continue;

            int species = pickSpecies();
            int made = 0;
            // Up to four jittered tries per wanted bat, each within 0.6 m of the probe on both
            // axes.
            for (int g = 0; g < group * 4 && made < group; g++) {
                float bx = x + (random.nextFloat() - 0.5f) * 1.2f;
                float by = y + (random.nextFloat() - 0.5f) * 1.2f;
                int kk = c.index(bx, by);
                if (!c.open(kk) || !c.reached(kk)) continue;
                // Height is held inside the jittered cell's own lo..hi range.
                float bh = BatFlight.clamp(h + (random.nextFloat() - 0.5f) * 0.4f,
                        c.lo[kk], c.hi[kk]);
                // Rejects points inside any clear zone, using a 0.3 span.
                if (space.intrusion(bx, by, bh, 0.3f) > 0.0f) continue;
                // Every bat in one group shares a species; heading is random in [-π, π).
                live.add(new BatFlight(species, bx, by, bh,
                        random.nextFloat() * 6.2831855f - 3.1415927f));
                made++;
            }
            if (made > 0) {
                if (!loggedFirst) {
                    loggedFirst = true;
                    logger.info("Bats: first bats out (" + made + ") - "
                            + c.reachable + " open cells reachable, "
                            + c.spawnCells.length + " spawn spots");
                }
                return;
            }
        }
    }

    /** Species 0 half the time, species 1 28% and species 2 22%. */
    private static int pickSpecies() {
        float r = random.nextFloat();
        return r < 0.5f ? 0 : r < 0.78f ? 1 : 2;
    }

    private static int target(World world, BatCave c) {
        float night = 1.0f;
        try {
            // night is 1 - day factor; when the weather can't be read it stays 1.
            night = 1.0f - Weather.getInstance().sky.getDayFactor();
        } catch (Throwable ignored) {
            // no weather available: assume night
        }
        // Activity runs from 0.8 in full day to 1.0 at night, and winter cuts it by 30%.
        float activity = 0.8f + 0.2f * BatFlight.clamp(night, 0.0f, 1.0f);
        if (Birds.winter(world)) activity *= 0.7f;
        // Each cell is a 50-centimetre square, so a quarter of the reachable
        // cell count is the area in square metres. Spawn density ramps up
        // between 12 m2 and 100 m2.
        float area = c.reachable * 0.5f * 0.5f;
        // Example: 224 reachable cells is 56 m², and (56 - 12) / 88 gives room 0.5.
        float room = BatFlight.clamp((area - 12.0f) / 88.0f, 0.0f, 1.0f);
        float want = Math.max(1, SkloGraphics.batCount) * activity * room;
        int n = (int) want;
        // The fraction acts as a probability: want 3.4 gives 3, or 4 in 40% of calls.
        if (random.nextFloat() < want - n) n++;
        return n;
    }

    // ------------------------------------------------------------------ draw

    private static void draw(World world, WorldRender wr, Queue queue,
                             Frustum frustum, float t) {
        float view = space.view;
        float rox = world.getRenderOriginX();
        float roy = world.getRenderOriginY();
        // t is the leftover step fraction, clamped so a lag can't extrapolate past the current
        // state.
        t = BatFlight.clamp(t, 0.0f, 1.0f);

        batch.begin();
        for (int i = 0; i < live.size(); i++) {
            BatFlight b = live.get(i);
            float x = lerp(b.px, b.x, t);
            float y = lerp(b.py, b.y, t);
            float h = lerp(b.ph, b.h, t);

            // The result is stored on the bat; culled bats skip fading and submission.
            b.visible = frustum == null || frustum.sphereInFrustum(x, h, y, b.span) != 0;
            if (!b.visible) continue;

            // Fade out over the last 30% of the view distance.
            float d = space.cameraDistance(x, y, h);
            // Example: view 40 and distance 34 give smooth(28, 40, 34) = 0.5, halving the bat's
            // own fade.
            float fade = lerp(b.pfade, b.fade, t)
                    * (1.0f - smooth(view * 0.7f, view, d));
            if (fade <= 0.01f) continue;

            // Position relative to the render origin, height in the middle slot.
            inst[0] = x - rox;
            inst[1] = h;
            inst[2] = y - roy;
            // Yaw adds BatFlight.angleDiff(yaw, pyaw) * t to the previous yaw rather than lerping
            // the raw angles.
            inst[3] = b.pyaw + BatFlight.angleDiff(b.yaw, b.pyaw) * t;
            inst[4] = lerp(b.pbank, b.bank, t);
            inst[5] = lerp(b.ppitch, b.pitch, t);
            inst[6] = lerp(b.pphase, b.phase, t);
            inst[7] = lerp(b.pflap, b.flap, t);
            inst[8] = b.species;
            inst[9] = b.span;
            inst[10] = fade;
            inst[11] = lerp(b.pmaneuver, b.maneuver, t);
            inst[12] = b.seed;
            // The last three slots stay zero so each record fills 16 floats.
            inst[13] = 0.0f;
            inst[14] = 0.0f;
            inst[15] = 0.0f;
            int at = batch.reserve(queue);
            // A negative slot means no room; the remaining bats are not drawn this frame.
            if (at < 0) break;
            System.arraycopy(inst, 0, batch.data(), at, 16);
        }
        // Globals are set after all instances are written; the minimum pixel size is floored at 0.
        batch.setGlobals(CreatureRender.seconds(), CreatureRender.pixelsPerUnit(),
                Math.max(0.0f, SkloGraphics.batMinPixels), 0.0f);
        batch.flush();
    }

    // ---------------------------------------------------------------- command

    static String command() {
        // Returns text for the user; only sets forceSpawn when bats are on and the player is
        // underground.
        World world = CellRenderable.world;
        if (world == null) return "Not in game";
        if (!SkloGraphics.useBats) return "Bats are off (useBats=false)";
        if (world.getPlayerLayer() >= 0) {
            return "Bats only fly in caves - go underground. " + status();
        }
        // The next spawn call on the render thread sees this and skips the timer and time-of-day
        // target.
        forceSpawn = true;
        return "Releasing bats in the nearest roomy spot at least 9 m away through "
                + "the tunnels, ignoring time of day and season. " + status();
    }

    static String status() {
        BatCave c = cave;
        StringBuilder sb = new StringBuilder();
        sb.append("bats ").append(SkloGraphics.useBats
                ? (batch.ready() ? "3D" : "3D not ready") : "off");
        sb.append(", underground ").append(underground);
        if (c != null) {
            // Square metres use the same quarter factor as target, so 224 cells show as 56 m².
            sb.append(", cave cells reachable ").append(c.reachable)
                    .append(" (").append(Math.round(c.reachable * 0.5f * 0.5f))
                    .append(" m2), spawn spots ").append(c.spawnCells.length);
        } else if (underground) {
            sb.append(", cave not scanned yet");
        }
        sb.append(", alive ").append(lastAlive)
                .append(", drawn last frame ").append(batch.lastDrawn);
        return sb.toString();
    }

    // ---------------------------------------------------------------- helpers

    /** One snapshot of the world as the bats see it: player, camera, creatures. */
    static final class Space {
        float playerX, playerY, playerH;
        float camX, camY, camH;
        float view;
        float[] creatures = new float[0]; // x, y, hMin, hMax, radius

        /**
         * Called once per rendered frame before the steps, so steps, spawning and drawing share
         * one snapshot.
         */
        void update(World world, WorldRender wr, float[] creatures, float view) {
            playerX = world.getPlayerPosX();
            playerY = world.getPlayerPosY();
            playerH = world.getPlayerPosH();
            camX = wr.getCameraX();
            camY = wr.getCameraZ(); // render camera Y is the height
            // Height comes from the render camera's Y.
            camH = wr.getCameraY();
            this.creatures = creatures;
            this.view = view;
        }

        /** Straight-line distance from the render camera. */
        float cameraDistance(float x, float y, float h) {
            float dx = x - camX, dy = y - camY, dh = h - camH;
            return (float) Math.sqrt(dx * dx + dy * dy + dh * dh);
        }

        /**
         * How deep a point pokes into the space kept clear around the player
         * (horizontally, only near the player's own height band), the camera,
         * and creatures. Positive = inside.
         */
        float intrusion(float x, float y, float h, float span) {
            // Half the span is added to every clear radius.
            float pad = span * 0.5f;
            // Player: horizontal aura 1.1 m.
            float worst = 0.0f;
            // The player zone spans from 0.5 m below to 2.6 m above the player's height and only
            // counts horizontal distance.
            if (h > playerH - 0.5f && h < playerH + 2.6f) {
                float dx = x - playerX, dy = y - playerY;
                worst = Math.max(worst,
                        1.1f + pad - (float) Math.sqrt(dx * dx + dy * dy));
            }
            // Camera: aura 1.0 m, any height.
            worst = Math.max(worst, 1.0f + pad - cameraDistance(x, y, h));
            // Steps 5 floats per creature; i + 4 < length never reads past the last whole record.
            for (int i = 0; i + 4 < creatures.length; i += 5) {
                // Example: radius 1.5 with span 0.3 gives a clear radius of 2.35, so a bat 2 m
                // away intrudes by 0.35.
                if (h < creatures[i + 2] - 0.4f || h > creatures[i + 3] + 0.6f) continue;
                float dx = x - creatures[i], dy = y - creatures[i + 1];
                worst = Math.max(worst, creatures[i + 4] + 0.7f + pad
                        - (float) Math.sqrt(dx * dx + dy * dy));
            }
            return worst;
        }

        /**
         * Flee direction: away from the deepest-penetrating source, or NaN when
         * no source touches the point or it sits exactly on the source.
         */
        float awayYaw(float x, float y, float h, float span) {
            float pad = span * 0.5f;
            float worst = 0.0f;
            float ax = 0.0f, ay = 0.0f;
            if (h > playerH - 0.5f && h < playerH + 2.6f) {
                // Same bands and radii as intrusion, so a positive intrusion always has a matching
                // source here.
                float d = 1.1f + pad - (float) Math.hypot(x - playerX, y - playerY);
                if (d > worst) {
                    worst = d;
                    ax = x - playerX;
                    ay = y - playerY;
                }
            }
            float d = 1.0f + pad - cameraDistance(x, y, h);
            if (d > worst) {
                worst = d;
                // The camera source is deepest here, but the flee vector uses only its horizontal
                // offset.
                ax = x - camX;
                ay = y - camY;
            }
            for (int i = 0; i + 4 < creatures.length; i += 5) {
                if (h < creatures[i + 2] - 0.4f || h > creatures[i + 3] + 0.6f) continue;
                d = creatures[i + 4] + 0.7f + pad
                        - (float) Math.hypot(x - creatures[i], y - creatures[i + 1]);
                if (d > worst) {
                    worst = d;
                    ax = x - creatures[i];
                    ay = y - creatures[i + 1];
                }
            }
            if (worst <= 0.0f || ax * ax + ay * ay < 1.0e-6f) return Float.NaN;
            // atan2 with x first makes yaw 0 point along +y: offset (0, 1) gives 0, offset (1, 0)
            // gives π/2.
            return (float) Math.atan2(ax, ay);
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float smooth(float a, float b, float x) {
        // Smoothstep from 0 at a to 1 at b; the midpoint gives 0.5.
        float t = BatFlight.clamp((x - a) / (b - a), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }
}
