/*
 * Tracks the player and nearby surface creatures in water and packs their wake state into three
 * float buffers that bind hands to each shader program. Every bind runs update, which is throttled
 * to one pass per 8 ms. Update passes the player and each creature in range through track. Track
 * keeps a Swimmer per key across updates, adds a Body when the object is wet, and calls emit to
 * write wake events into a 64-slot ring. Update then expires stale Swimmers and writes the nearest
 * six Bodies, the ring and a four-float header. All state is static and is reached only through
 * the synchronized bind.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Wakes of swimming objects: the player and every creature within range of the player.
 *
 * Each object in water is tracked with a smoothed velocity and heading and handed to the shader
 * as a body (position, half-width, speed, heading, half-length, wetness); while it moves it also
 * emits wake events ahead of its bow, and while it idles it emits occasional rings.
 *
 * A creature's size comes from its render model's bounds, scaled by the creature's scale, with a
 * fixed fallback when the model is not loaded.
 *
 * The buffers mirror the shader's gpSwimT, gpSwimEv and gpSwimBody layout.
 */
public final class SwimWakes {
    private static final Logger logger = Logger.getLogger(SwimWakes.class.getName());

    public static final int EVENTS = 64;   // gpSwimEv carries EVENTS vec4s
    public static final int BODIES = 6;    // gpSwimBody carries BODIES x 2 vec4s, nearest the player first

    private static final float RANGE = 70f;            // metres around the player that a creature is tracked
    private static final float LIFE = 3.2f;            // seconds a spawned circle lingers
    private static final double CLOCK_WRAP = 3600.0;   // seconds; keeps spawn times small for float precision

    /**
     * Map key for the player's Swimmer; creatures are keyed by their own ids.
     */
    private static final long PLAYER_KEY = Long.MIN_VALUE + 7L;
    /**
     * Minimum gap between updates. Binds that arrive sooner reuse the buffers as last written, so
     * several programs bound in one frame see the same state.
     */
    private static final long MIN_UPDATE_NANOS = 8_000_000L;  // throttle: ~125 Hz

    /**
     * Header (seconds, event count capped at EVENTS, body count, strength); zeroed and left that
     * way after a failure.
     */
    private static final FloatBuffer gpSwimT = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer gpSwimEv = BufferUtil.newFloatBuffer(4 * EVENTS);
    private static final FloatBuffer gpSwimBody = BufferUtil.newFloatBuffer(8 * BODIES);

    /**
     * Reference point for the wrapped clock stored in events and in the header.
     */
    private static final long startNanos = System.nanoTime();
    /**
     * Ring of packed events, four floats each, written at nextEvent by emit and copied whole into
     * gpSwimEv on every update; slots are overwritten, never cleared.
     */
    private static final float[] events = new float[4 * EVENTS];

    /**
     * Filter state per key, kept across updates and removed once not tracked for more than 30
     * updates.
     */
    private static final Map<Long, Swimmer> swimmers = new HashMap<>();
    /**
     * Rebuilt from empty on every update; only wet objects are added.
     */
    private static final List<Body> bodies = new ArrayList<>();
    private static final Random random = new Random();

    /**
     * Zero until the first update, which therefore runs with dt = 0.
     */
    private static long lastUpdate;
    /**
     * Previous wrapped clock value; a drop below it marks a wrap and resets the event count and
     * ring position.
     */
    private static float lastSeconds = -1f;
    /**
     * Events written since the last wrap; it can exceed EVENTS, so the header reports min(emitted,
     * EVENTS).
     */
    private static int emitted;
    private static int nextEvent;
    /**
     * Update counter against which Swimmer.seen is compared for gaps and expiry.
     */
    private static long frame;

    /**
     * Set once update throws; from then on bind returns at once and binds nothing.
     */
    private static volatile boolean failed;
    private static boolean logged;

    private SwimWakes() {
    }

    /** Per-object filter state: a velocity low-pass, a committed heading, and the pacing of its wake. */
    private static final class Swimmer {
        float x, z;          // previous update's position
        float velX, velZ;    // smoothed velocity, m/s
        float headX, headZ = 1f; // committed movement heading, blended gently so the wake rounds corners
        float sinceEmit;     // accumulator against the wake interval
        float nextIdle;      // randomised interval between idle-ring emissions
        float fade;          // 0..1 emergence; eases so a surfacing object doesn't flash a full wake
        long seen;           // last update it was tracked, for expiry and gap detection
    }

    /**
     * One wet object's shader record for the current update, packed as two vec4s in gpSwimBody.
     */
    private static final class Body {
        float x, z;          // metres, translated to the render origin
        float radius;        // horizontal half-width, metres
        float speed;         // m/s
        float headX, headZ;  // committed heading, unit
        float halfLen;       // half body length along the heading, metres
        float wet;           // 0..1, envelope × emergence
        float dist2;         // metres² to the player, for nearest-first ordering
    }

    /**
     * Programs without gpSwimT are skipped before any update runs. If update throws, the class is
     * marked failed and the header is zeroed. The zeroed header is still bound this once, so the
     * shader sees zero time, events and bodies.
     */
    public static synchronized void bind(Program program, ProgramBindings binding) {
        if (failed || program == null || binding == null) {
            return;
        }
        Uniform t = program.getUniformByName("gpSwimT");
        if (t == null) {
            return;
        }
        try {
            update();
        } catch (Throwable e) {
            failed = true;
            gpSwimT.clear();
            gpSwimT.put(new float[]{0f, 0f, 0f, 0f});
            gpSwimT.rewind();
            logger.severe("SwimWakes: disabled after failure: " + e);
        }
        binding.bindUniformFloat(t, gpSwimT);
        Uniform ev = program.getUniformByName("gpSwimEv");
        if (ev != null) {
            binding.bindUniformFloat(ev, gpSwimEv);
        }
        Uniform body = program.getUniformByName("gpSwimBody");
        if (body != null) {
            binding.bindUniformFloat(body, gpSwimBody);
        }
    }

    private static void update() {
        long now = System.nanoTime();
        if (lastUpdate != 0L && now - lastUpdate < MIN_UPDATE_NANOS) {
            return;
        }
        // Seconds since the previous update, capped at 0.25 so a stall doesn't read as one long
        // motion step; e.g. a 1 s pause becomes dt = 0.25.
        float dt = (lastUpdate == 0L) ? 0f : Math.min((now - lastUpdate) / 1e9f, 0.25f);
        lastUpdate = now;

        // Wrapped to an hour so event spawn times stay small; when the value falls back, emitted
        // and nextEvent restart so the header counts only events spawned after the wrap.
        float seconds = (float) (((now - startNanos) / 1e9) % CLOCK_WRAP);
        if (seconds < lastSeconds) {
            emitted = 0;
            nextEvent = 0;
        }
        lastSeconds = seconds;
        frame++;

        bodies.clear();

        World world = CellRenderable.world;
        // Negative settings clamp to zero, which skips all tracking for this update and leaves
        // zero bodies.
        float strength = Math.max(0f, SkloGraphics.swimWakeStrength);
        if (world != null && strength > 0f) {
            float originX = world.getRenderOriginX();
            float originZ = world.getRenderOriginY();

            // The player swims like anything else, unless carried by a creature or vehicle.
            float px = world.getPlayerPosX();
            float pz = world.getPlayerPosY();
            PlayerObj player = world.getPlayer();
            if (player != null && player.getCarrierCreature() == null) {
                // The player passes distance 0, so it always sorts first among bodies, with a
                // fixed half-width of 0.3 m, half-length of 0.35 m and height of 1.8 m.
                track(PLAYER_KEY, px, pz, world.getPlayerPosH(), 0.3f, 0.35f, 1.8f, dt, seconds, originX, originZ, 0f);
            }

            // Every surface creature that is not carried; the water test in track sorts out
            // which of them are swimming.
            Map<Long, CreatureCellRenderable> creatures = null;
            try {
                // Any exception while reaching the creature map leaves it null and skips creatures
                // for this update.
                creatures = world.getClient().getConnectionListener().getCreatures();
            } catch (Throwable ignored) {
            }
            if (creatures != null) {
                float tickFraction = world.getTickFraction();
                for (CreatureCellRenderable c : creatures.values()) {
                    // Skipped: null entries, creatures on a negative layer, and creatures carried
                    // by another.
                    if (c == null || c.getLayer() < 0 || c.getCarrierCreature() != null) {
                        continue;
                    }
                    float cx = c.getXPosValue(tickFraction);
                    float cz = c.getYPosValue(tickFraction);
                    float dx = cx - px;
                    float dz = cz - pz;
                    float d2 = dx * dx + dz * dz;
                    // Squared distance is compared against RANGE² = 4900, which avoids a square
                    // root per creature.
                    if (d2 > RANGE * RANGE) {
                        continue;
                    }
                    // Size from the model bounds: half-length from the longer horizontal extent,
                    // half-width from the shorter, and the real height for the wet band.
                    float axis = 0.4f;
                    float across = 0.3f;
                    float height = 1.6f;
                    try {
                        ModelResourceWrapper w = c.getModelWrapper();
                        ModelDataBounds b = (w != null && w.isLoaded()) ? w.getBounds() : null;
                        if (b != null) {
                            // The larger of the x and y scales, clamped to 0.2..5, scales both
                            // horizontal extents; the height uses the h scale with the same clamp.
                            float scale = Math.max(0.2f, Math.min(5f, Math.max(c.getXScale(), c.getYScale())));
                            float mx = (b.getX1() - b.getX0()) * scale;
                            float my = (b.getY1() - b.getY0()) * scale;
                            float mh = (b.getH1() - b.getH0()) * Math.max(0.2f, Math.min(5f, c.getHScale()));
                            // Extents outside 0..30 m are rejected and the 0.4 m by 0.3 m fallback
                            // stays; e.g. a 2 m by 0.8 m model gives axis 1.0 and across 0.4.
                            if (mx > 0f && my > 0f && mx < 30f && my < 30f) {
                                axis = 0.5f * Math.max(mx, my);
                                across = 0.5f * Math.min(mx, my);
                            }
                            if (mh > 0.1f && mh < 30f) {
                                height = mh;
                            }
                        }
                    } catch (Throwable ignored) {
                        // fixed fallback size
                    }
                    float h;
                    try {
                        // Falls back to the tick-interpolated height if the final height can't be
                        // read.
                        h = c.getFinalHPos();
                    } catch (Throwable t) {
                        h = c.getHPosValue(tickFraction);
                    }
                    // Half-width is clamped to 0.2..2 m and half-length to 0.25..4 m before
                    // tracking.
                    track(c.getId(), cx, cz, h, Math.max(0.2f, Math.min(2f, across)),
                            Math.max(0.25f, Math.min(4f, axis)), height, dt, seconds, originX, originZ, d2);
                }
            }
        }

        // Expire swimmers not tracked for 30 updates.
        Iterator<Map.Entry<Long, Swimmer>> it = swimmers.entrySet().iterator();
        while (it.hasNext()) {
            // At the 8 ms throttle, 30 updates is at least 0.24 s. Out-of-water objects are still
            // tracked, so only objects that leave range, get carried or go unvisited expire.
            if (frame - it.next().getValue().seen > 30L) {
                it.remove();
            }
        }

        // Pack the BODIES nearest bodies for the shader, nearest the player first.
        bodies.sort((a, b) -> Float.compare(a.dist2, b.dist2));
        int count = Math.min(BODIES, bodies.size());
        gpSwimBody.clear();
        for (int i = 0; i < BODIES; i++) {
            if (i < count) {
                Body b = bodies.get(i);
                gpSwimBody.put(b.x).put(b.z).put(b.radius).put(b.speed);
                gpSwimBody.put(b.headX).put(b.headZ).put(b.halfLen).put(b.wet);
            } else {
                for (int k = 0; k < 8; k++) {
                    gpSwimBody.put(0f);
                }
            }
        }
        gpSwimBody.rewind();

        // Slots that have never been written still hold their initial zeros.
        gpSwimEv.clear();
        gpSwimEv.put(events);
        gpSwimEv.rewind();

        gpSwimT.clear();
        gpSwimT.put(seconds).put(Math.min(emitted, EVENTS)).put(count).put(strength);
        gpSwimT.rewind();

        if (!logged && (emitted > 0 || count > 0)) {
            logged = true;
            logger.info("SwimWakes: first swimmer wake on water (" + count + " in water)");
        }
    }

    /**
     * Filters one object and emits its wake. Wetness comes from how deep the object's height sits
     * below the water surface relative to its own height; a moving swimmer emits wake events ahead
     * of its bow, an idle one emits occasional rings.
     */
    private static void track(long key, float x, float z, float h, float halfWid, float halfLen,
                              float height, float dt, float seconds, float originX, float originZ, float dist2) {
        // Depth is -h, so wet rises from 0 at 8 cm depth to 1 at 45 cm. It falls back to 0 as
        // depth nears the object's own height. E.g. h = -0.3 with height 1.8 gives depth 0.3 and
        // wet ≈ 0.64; the upper factor stays 1 until depth passes 1.53 m.
        float depth = -h;
        float wet = smoothstep(0.08f, 0.45f, depth) * (1f - smoothstep(height * 0.85f, height * 1.05f, depth));

        Swimmer s = swimmers.get(key);
        // A new Swimmer starts at the current position, so its first step is zero, and its first
        // idle ring is 0.4..1.2 s away.
        if (s == null) {
            s = new Swimmer();
            s.x = x;
            s.z = z;
            s.seen = frame;
            s.nextIdle = 0.4f + random.nextFloat() * 0.8f;
            swimmers.put(key, s);
        }
        // frame has already advanced this update, so a gap over 2 means at least two updates went
        // by without this object.
        if (frame - s.seen > 2L) {
            // Not tracked for a few updates: drop the velocity rather than take the jump as motion.
            s.velX = 0f;
            s.velZ = 0f;
        } else if (dt > 0f) {
            float stepX = x - s.x;
            float stepZ = z - s.z;
            if (stepX * stepX + stepZ * stepZ > 16f) {
                // teleport (>4 m between updates): drop the velocity this update, follow the next one
                s.velX = 0f;
                s.velZ = 0f;
            } else {
                // Low-pass with weight dt × 5, a time constant of about 0.2 s. E.g. dt = 0.008
                // gives k = 0.04, moving the velocity 4% of the way toward the measured step
                // speed.
                float k = Math.min(1f, dt * 5f);
                s.velX += (stepX / dt - s.velX) * k;
                s.velZ += (stepZ / dt - s.velZ) * k;
            }
        }
        s.x = x;
        s.z = z;
        s.seen = frame;

        // Dry objects keep their Swimmer and position but add no Body and emit nothing; fade drops
        // by 2 per second, so it empties from full in 0.5 s.
        if (wet <= 0.01f) {
            // Out of water: fade the presence out but keep the track.
            s.fade = Math.max(0f, s.fade - dt * 2f);
            return;
        }
        s.fade = Math.min(1f, s.fade + dt * 2f);

        // Heading only changes above 0.2 m/s, so a near-still swimmer keeps its last heading. The
        // blend weight is dt × 8 and the result is renormalised; a near-zero blend resets the
        // heading to +z.
        float speed = (float) Math.sqrt(s.velX * s.velX + s.velZ * s.velZ);
        if (speed > 0.2f) {
            float k = Math.min(1f, dt * 8f);
            s.headX += (s.velX / speed - s.headX) * k;
            s.headZ += (s.velZ / speed - s.headZ) * k;
            float hl = (float) Math.sqrt(s.headX * s.headX + s.headZ * s.headZ);
            if (hl > 1.0e-4f) {
                s.headX /= hl;
                s.headZ /= hl;
            } else {
                s.headX = 0f;
                s.headZ = 1f;
            }
        }

        // A swimmer entering water starts at fade 0, so its presence reaches full over 0.5 s.
        float presence = wet * s.fade;
        Body b = new Body();
        b.x = x - originX;
        b.z = z - originZ;
        b.radius = halfWid;
        b.speed = speed;
        b.headX = s.headX;
        b.headZ = s.headZ;
        b.halfLen = halfLen;
        b.wet = presence;
        b.dist2 = dist2;
        bodies.add(b);

        s.sinceEmit += dt;
        // Emit less often the farther the swimmer is from the player.
        float distanceSlow = 1f + (float) Math.sqrt(dist2) / 30f;
        if (speed > 0.25f) {
            // Shrinks with speed inside 0.12..0.5 s before scaling: 1 m/s gives 0.42 s, 4 m/s hits
            // the 0.12 s floor, and 0.5 m/s caps at 0.5 s.
            float interval = Math.max(0.12f, Math.min(0.5f, 0.42f / speed)) * distanceSlow;
            if (s.sinceEmit >= interval) {
                s.sinceEmit = 0f;
                // Spawns three quarters of the half-length ahead along the heading, at 0.9 ×
                // half-width; strength is presence × min(1, 0.35 + 0.35 × speed), e.g. 0.7 ×
                // presence at 1 m/s.
                float bow = halfLen * 0.75f;
                emit(x + s.headX * bow - originX, z + s.headZ * bow - originZ,
                        seconds, halfWid * 0.9f, presence * Math.min(1f, 0.35f + speed * 0.35f),
                        headingCode(s.headX, s.headZ));
            }
        } else if (s.sinceEmit >= s.nextIdle * distanceSlow) {
            // After each idle ring the next interval is redrawn in 1.3..2.5 s, before the
            // distanceSlow scaling.
            s.sinceEmit = 0f;
            s.nextIdle = 1.3f + random.nextFloat() * 1.2f;
            // heading code 64 marks an idle ring without a heading
            emit(x - originX, z - originZ, seconds, halfWid * 1.1f, presence * 0.4f, 64);
        }
    }

    /** 64-step heading code, 0 along +z, preserving both axis signs. */
    private static int headingCode(float hx, float hz) {
        // atan2(hx, hz) is the angle from +z toward +x, shifted into 0..2π and scaled to 64 steps;
        // e.g. heading (1, 0) gives π/2 and code 16. A round up to 64 wraps to 0 through % 64, so
        // codes stay 0..63 and 64 is free for idle rings.
        double ang = Math.atan2(hx, hz);
        if (ang < 0.0) {
            ang += 2.0 * Math.PI;
        }
        return ((int) Math.round(ang / (2.0 * Math.PI) * 64.0)) % 64;
    }

    private static void emit(float x, float z, float seconds, float size, float strength, int heading) {
        // Weak events are dropped without using a ring slot or counting toward emitted.
        if (strength <= 0.02f) {
            return;
        }
        // Writes the oldest slot, overwriting it once the ring has filled.
        int o = nextEvent * 4;
        events[o] = x;
        events[o + 1] = z;
        events[o + 2] = seconds;
        // Packs three values into one float: strength quantised to 0..255 times 65, plus heading
        // 0..64, then times 8 plus size clamped to 0.05..7.9. E.g. strength 0.5, heading 16, size
        // 0.45: 127 × 65 + 16 = 8271, × 8 = 66168, + 0.45 = 66168.45. The largest value is about
        // 133120, where float spacing is 1/64.
        events[o + 3] = ((float) Math.floor(Math.max(0f, Math.min(1f, strength)) * 255f)) * 65f
                + heading;
        events[o + 3] = events[o + 3] * 8f + Math.max(0.05f, Math.min(7.9f, size));
        nextEvent = (nextEvent + 1) % EVENTS;
        emitted++;
    }

    /** smoothstep(e0, e1, x). */
    private static float smoothstep(float e0, float e1, float x) {
        // t is clamped to 0..1, so x below e0 gives 0, above e1 gives 1, and between the edges
        // follows 3t² − 2t³.
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }
}
