/*
 * Simulates and draws one 3D fish. create reads the pending school and species set by a spawn
 * batch, builds a fish, and adds it to the shared live list only if the spot is deep enough and
 * under the population cap; otherwise the fish starts dead. Each tick takes the particle's
 * position and updates wandering, schooling, bank avoidance, startle, speed, depth and swim
 * motion. It then writes dx/dy/dh for the particle and swaps in a new pose snapshot. render
 * interpolates that snapshot and queues an instance row through CreatureRender.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;

import java.util.ArrayList;
import java.util.Random;

/**
 * Live 3D fish — one instance per swimmer. Wanders with turn inertia and
 * occasional bursts, schools with spacing, startles from the player, holds
 * a depth band and turns away from banks.
 *
 * Each tick writes a snapshot of the pose; {@link #render} interpolates
 * between the previous and current snapshot per draw call.
 */
public final class FishSwim {
    // ---- Species data ----------------------------------------------------
    /** Species ids. */
    static final int PERCH = 0, ROACH = 1, TROUT = 2, CARP = 3;
    /** Body length range per species, in metres. */
    static final float[] LENGTH_MIN = {0.17f, 0.15f, 0.26f, 0.30f}, LENGTH_MAX = {0.30f, 0.25f, 0.44f, 0.55f};
    /** Cruise speed in body lengths per second, and wander noise strength. */
    static final float[] CRUISE = {1.1f, 1.4f, 1.2f, 0.7f}, WANDER = {0.7f, 0.9f, 0.6f, 0.4f};
    /** Body half-height as a fraction of length. */
    static final float[] HALF_HEIGHT = {0.128f, 0.132f, 0.104f, 0.160f};
    /** Seconds per simulation tick. */
    static final float DT = 1.0f / 24.0f;
    /** Minimum water depth a fish spawns into and steers to keep. */
    static final float MIN_DEPTH = 0.45f;
    static final float SURFACE_GAP = 0.1f;
    static final float FLOOR_GAP = 0.08f;
    private static final int SNAP = 8;
    private static final Random random = new Random();
    /**
     * This registry is what the cap counts against; entries leave it only through prune.
     */
    static final ArrayList<FishSwim> live = new ArrayList<FishSwim>();
    /** Spawn context set by {@link Fishes#spawnSchool} around its spawn loop and
     *  read by {@link #create}. */
    static FishSchool pendingSchool;
    /**
     * -1 means no batch is in progress, so create picks a random species and applies the half cap.
     */
    static int pendingSpecies = -1;

    final int species;
    final float length;
    final float seed;
    final FishSchool school;
    /** Depth the fish settles toward, 0 = shallow … 1 = deep. */
    final float depthPref;
    /** Lifetime in ticks; cut short when stranded. */
    int lifeTicks;

    // simulation state (metres, radians)
    float x, y, h, heading, turn, wanderTurn, speed, climb;
    float phase, amp, bend, pitch, hover, burst, startle;
    int ageTicks;
    /** Consecutive ticks in too-shallow water. */
    int strandedTicks;
    /** Wall time of the last simulation tick; stale fish are pruned. */
    long lastTickNanos = System.nanoTime();
    /** False once the fish has died or was refused at spawn. */
    public boolean alive = true;
    /** Motion for this tick. */
    public float dx, dy, dh;

    // snapshot: [0..7] previous tick, [8..15] current tick,
    // each {heading, pitch, bend, phase, amp, fade, hover, 0}
    private volatile float[] front = new float[16];
    /**
     * Double buffer: snapshot fills back and then swaps it with front, so render, which reads
     * front once, always sees a complete pair of poses. inst is reused as the instance row on
     * every draw.
     */
    private float[] back = new float[16];
    private final float[] inst = new float[16];

    private FishSwim(int species, FishSchool school, float x, float y, float h, float heading) {
        this.species = species;
        this.school = school;
        // Raising the random value to 1.6 skews toward small fish: for a perch, a roll of 0.5
        // gives 0.5^1.6 ≈ 0.33, so 0.17 + 0.13 × 0.33 ≈ 0.21 m before scaling.
        float len = LENGTH_MIN[species]
                + (LENGTH_MAX[species] - LENGTH_MIN[species]) *
                  (float) Math.pow(random.nextFloat(), 1.6);
        this.length = len * Math.max(0.2f, SkloGraphics.fishScale);
        this.seed = random.nextFloat();
        this.x = x; this.y = y; this.h = h; this.heading = heading;
        speed = cruise() * (0.6f + 0.5f * random.nextFloat());
        phase = random.nextFloat() * 6.2831855f;
        depthPref = school != null
                ? clamp(school.depthPref + (random.nextFloat() - 0.5f) * 0.15f, 0f, 1f)
                : random.nextFloat();
        // The lifetime is at least 10 s, jittered by a factor of 0.75 to 1.25 and converted to
        // ticks; 60 s gives 1080 to 1800 ticks.
        lifeTicks = (int) ((Math.max(10f, SkloGraphics.fishLifetime)
                * (0.75f + 0.5f * random.nextFloat())) / DT);
        amp = 0.06f;
        // It is called twice so both the previous and current halves hold the spawn pose, and the
        // first render does not interpolate from zeros.
        snapshot();
        snapshot();
    }

    /** This fish's species-appropriate cruise speed, scaled to its size. */
    float cruise() { return CRUISE[species] * length; }

    /**
     * Spawn entry point for a fish at x/y/h. Never throws; returns null when
     * 3D fish are off or creation failed.
     */
    public static FishSwim create(float x, float y, float h) {
        try {
            // Any failure, including one in the env-based overload, yields null instead of an
            // exception.
            if (!SkloGraphics.use3DFish) return null;
            World world = CellRenderable.world;
            return create(world != null ? CreatureEnv.of(world) : null, x, y, h);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Spawn a fish given a {@link CreatureEnv}, or {@code null} when there is none;
     * without an env the fish is created already dead.
     */
    static FishSwim create(CreatureEnv env, float x, float y, float h) {
        try {
            FishSchool school = pendingSchool;
            int species = pendingSpecies;
            // A school spawn fixes the species, may use the full cap and skips the
            // distance check; other spawns get a random species and half the cap.
            boolean schooling = species >= 0;
            // With a cap of 40, a school fish may join while fewer than 40 are live and a lone
            // spawn only while fewer than 20 are; a cap of 1 gives lone spawns a limit of 0.
            if (species < 0) species = pickSpecies();
            float heading = school != null
                    ? school.heading + (random.nextFloat() - 0.5f) * 0.6f
                    : random.nextFloat() * 6.2831855f;
            FishSwim f = new FishSwim(species, school, x, y, h, heading);
            int cap = Math.max(1, SkloGraphics.fishMaxCount);
            // Pruning happens only when the limit looks reached, and removing stale entries may
            // free room for this fish.
            if (live.size() >= (schooling ? cap : (cap / 2))) {
                prune();
            }
            // Depth is checked at the spawn point; the view-distance check uses only horizontal
            // distance to the player and is skipped for schools.
            boolean ok = env != null && waterDepth(env, x, y) >= MIN_DEPTH
                    && (schooling || BirdFlight.sq(x - env.playerX()) + BirdFlight.sq(y - env.playerY())
                        < BirdFlight.sq(viewDistance()));
            if (ok && live.size() < (schooling ? cap : (cap / 2))) {
                live.add(f);
                if (school != null) school.members.add(f);
            } else {
                f.alive = false;  // born doomed — tick() retires it immediately
            }
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Distance from the camera at which 3D fish are fully faded out. */
    static float viewDistance() {
        return Math.max(8f, SkloGraphics.fishViewDistance);
    }

    /** Player distance past which a fish dies; slightly beyond {@link #viewDistance}. */
    static float keepDistance() {
        return viewDistance() + 6f;
    }

    /** Weighted species pick: roach 34%, perch 30%, trout 20%, carp 16%. */
    static int pickSpecies() {
        float r = random.nextFloat();
        return r < 0.34f ? ROACH : r < 0.64f ? PERCH : r < 0.84f ? TROUT : CARP;
    }

    /** Live count — prunes first, so caps read the actual population. */
    static int liveCount() {
        prune();
        return live.size();
    }

    /** Drops dead fish and fish not ticked for over 3 seconds from the live list. */
    private static void prune() {
        long now = System.nanoTime();
        // The loop walks backwards so removing index i does not shift entries not yet visited;
        // 3_000_000_000 ns is 3 s.
        for (int i = live.size() - 1; i >= 0; i--) {
            FishSwim f = live.get(i);
            if (!f.alive
                    || now - f.lastTickNanos > 3_000_000_000L) {
                f.alive = false;
                live.remove(i);
            }
        }
    }

    // ---- Simulation ------------------------------------------------------

    /** Ticks in shallow water before the fish's lifetime is cut short. */
    private static final int STRANDED_DEATH = 12;

    /** Water depth at world x/y; negative on land. */
    static float waterDepth(CreatureEnv env, float x, float y) {
        // Terrain height is negated, so points below height 0 give a positive depth.
        return -env.terrain(x, y);
    }

    /**
     * One simulation tick at the particle's current position; sets the
     * motion for the next tick and publishes a new snapshot.
     */
    public void tick(World world, float px, float py, float ph) {
        tick(CreatureEnv.of(world), px, py, ph);
    }

    void tick(CreatureEnv env, float px, float py, float ph) {
        // The time is stamped before the dead check, so a dying fish still counts as fresh until
        // prune sees alive false.
        this.lastTickNanos = System.nanoTime();
        x = px; y = py; h = ph;
        ageTicks++;
        // Later ticks of a dead fish land here again; die then only zeroes motion again and finds
        // nothing left to remove from the school.
        if (!alive || ageTicks > lifeTicks) {
            die();
            return;
        }
        float camX = env.playerX(), camY = env.playerY();
        float ox = x - camX, oy = y - camY;
        float playerDist = (float) Math.sqrt(ox * ox + oy * oy);
        if (playerDist > keepDistance()) {
            die();
            return;
        }
        float depth = waterDepth(env, x, y);
        // Stranded in too-shallow water: the lifetime runs out shortly after.
        if (depth < 0.27f) {
            // 43 ticks at 24 per second is about 1.8 s, the same length as the fade-out ramp, so
            // the fish fades fully before the lifetime ends.
            if (++strandedTicks > STRANDED_DEATH) lifeTicks = Math.min(lifeTicks, ageTicks + 43); // ~1.8 s death throe
        } else {
            strandedTicks = 0;
        }

        // Wandering heading — momentum + noise.
        wanderTurn += -wanderTurn * 0.9f * DT
                + (float) random.nextGaussian() * WANDER[species] * (float) Math.sqrt(DT);
        // This is mean-reverting noise: wanderTurn decays at 0.9 per second toward 0 and gains
        // Gaussian noise scaled by the square root of DT. For a perch the noise per tick is about
        // 0.7 × 0.204 ≈ 0.14.
        float desired = wanderTurn;
        if (school != null) desired += school.steer(this);

        // Bank / shallows look-ahead: probe the water depth ahead and turn toward
        // the deeper side before the fish reaches the bank.
        float fx = -(float) Math.sin(heading), fy = -(float) Math.cos(heading);
        // A 0.3 m fish at 0.33 m/s probes max(0.6, 0.9) + 0.26 ≈ 1.16 m ahead; the shallower of
        // the full and half probe points decides.
        float probe = Math.max(0.6f, length * 3.0f) + speed * 0.8f;          // metres — scales with body length
        float aheadDepth = Math.min(
                waterDepth(env, x + fx * probe, y + fy * probe),
                waterDepth(env, x + fx * probe * 0.5f, y + fy * probe * 0.5f));
        // The threshold adds the body height: a 0.3 m perch has a half-height of 0.038, so it
        // turns when the water ahead is shallower than about 0.53 m.
        if (aheadDepth < MIN_DEPTH + HALF_HEIGHT[species] * length * 2f) {    // bank close / about to breach
            // turn toward whichever side is deeper
            float la = heading + 0.9f, ra = heading - 0.9f;
            float left  = waterDepth(env, x - (float) Math.sin(la) * probe, y - (float) Math.cos(la) * probe);
            float right = waterDepth(env, x - (float) Math.sin(ra) * probe, y - (float) Math.cos(ra) * probe);
            // Ties favour the +0.9 side. The turn strength runs from 2.6 up to 5.2, the maximum
            // applying once the probe point is 0.05 m or more above height 0.
            float avoid = left >= right ? 1.0f : -1.0f;
            desired += avoid * 2.6f * (1f + clamp((MIN_DEPTH - aheadDepth) * 2f, 0f, 1f));
            speed *= 0.97f;                                                   // ease up in the shallows
        }

        // Startle when the player is close and below 1.8 height.
        float playerH = env.playerH();
        float reach = 2.2f + length * 4.0f;                                   // metres
        // A startle starts only when none is running, so a player standing nearby does not keep
        // refreshing it; a 0.3 m fish reacts within 3.4 m.
        if (playerDist < reach && playerH < 1.8f && startle <= 0f) {
            startle = 0.9f + 0.4f * random.nextFloat();
            if (school != null) school.alarm(x, y);                           // alarm the rest of the school
        }
        // Members near a running alarm flee as well.
        if (school != null && school.alarmed(this) && startle <= 0f) {
            // Startles triggered by the school run 0.7 to 1.1 s, shorter than the 0.9 to 1.3 s of
            // a direct one.
            startle = 0.7f + 0.4f * random.nextFloat();
        }
        if (startle > 0f) {
            startle -= DT;
            // flee = straight away from the player, desired turn biased hard that way + burst
            float flee = (float) Math.atan2(-ox, -oy);
            // ox/oy point from the player to the fish, so this heading leads directly away from
            // the player.
            desired += BirdFlight.angleDiff(flee, heading) * 3.0f;
            burst = Math.max(burst, 1.0f);
        }

        // Turn toward desired, rate-limited (inertia); bursts turn faster.
        float maxTurn = 2.5f + 3.0f * burst;
        // Bursts widen the limit from 2.5 rad/s to 5.5 rad/s at burst 1, and the turn converges
        // faster, by 10/24 ≈ 0.42 of the gap per tick instead of 4/24.
        desired = clamp(desired, -maxTurn, maxTurn);
        turn += (desired - turn) * Math.min(1f, DT * (4f + 6f * burst));
        heading += turn * DT;

        // Speed: cruise with slow drift; random bursts give the zip-and-coast rhythm.
        if (burst <= 0f && random.nextFloat() < 0.0020833334f) burst = 0.4f + 0.4f * random.nextFloat();
        // A random burst chance of 1/480 per tick averages one burst every 20 s. The sine drift
        // moves speed between 0.4 and 1.0 of cruise, and a burst multiplies it by up to 3.6.
        float target = cruise() * (0.7f + 0.3f * (float) Math.sin(ageTicks * DT * 0.35f + seed * 20f))
                * (1f + 2.6f * burst);
        // Schools set a minimum speed so stragglers keep up with the group.
        if (school != null) target = Math.max(target, school.pace * length);
        speed += (target - speed) * Math.min(1f, DT * (burst > 0f ? 5f : 1.2f));
        // Burst falls by 1.4 per second, so a full burst fades in about 17 ticks.
        burst = Math.max(0f, burst - 0.058333334f);

        // Depth: climb/dive toward the preferred band, staying under the surface and off the floor.
        float halfH = HALF_HEIGHT[species] * length;
        float ceiling = -0.10f - halfH;                                       // keep body under the waterline
        float floorH = -depth + 0.08f + halfH;                                // keep body off the bottom
        float targetH;
        // When the water is shallower than the body plus both gaps, the floor limit lies above the
        // ceiling, and the fish aims midway between them.
        if (floorH > ceiling) {
            targetH = (floorH + ceiling) * 0.5f;                              // shallows: settle midway
        } else {
            // In deep water, depthPref 0.5 targets ceiling - 0.575, for example -0.715 for a 0.04
            // half-height, never below the floor limit.
            targetH = Math.max(floorH, ceiling - 0.15f - 0.85f * depthPref);
        }
        // Vertical speed is proportional to the height error, clamped to 0.25 m/s, and eased in
        // over about half a second.
        float vTarget = clamp((targetH - h) * 0.8f, -0.25f, 0.25f);
        climb += (vTarget - climb) * Math.min(1f, DT * 2f);
        float next = h + climb * DT;
        // If the next step would cross a limit, climb is set to close half the remaining gap this
        // tick; the floor rule applies only when a proper band exists.
        if (next > ceiling) climb = (ceiling - h) / DT * 0.5f;
        if (next < floorH && floorH <= ceiling) climb = (floorH - h) / DT * 0.5f;

        // Swim phase: tail-beat frequency and amplitude rise with body lengths per second.
        float bodyLengthsPerSec = speed / Math.max(length, 0.05f);
        // A perch at cruise, 1.1 body lengths per second, beats at 0.9 + 1.375 ≈ 2.3 Hz with an
        // amplitude target of 0.035 + 0.05 ≈ 0.085.
        float hz = 0.9f + 1.25f * bodyLengthsPerSec;                          // cycles/sec
        phase += 6.2831855f * hz * DT;
        float ampTarget = clamp(0.035f + 0.045f * bodyLengthsPerSec, 0.035f, 0.17f);
        amp += (ampTarget - amp) * Math.min(1f, DT * 4f);
        float bendTarget = clamp(-turn * 0.10f, -0.32f, 0.32f);               // body arcs into the turn
        bend += (bendTarget - bend) * Math.min(1f, DT * 6f);
        float pitchTarget = clamp((float) Math.atan2(climb, Math.max(speed, 0.05f)) * 0.7f, -0.35f, 0.35f);
        pitch += (pitchTarget - pitch) * Math.min(1f, DT * 3f);
        // Hover is 1 for a still fish and 0 at 2.5 body lengths per second or faster.
        float hoverTarget = 1f - clamp(bodyLengthsPerSec / 2.5f, 0f, 1f);
        hover += (hoverTarget - hover) * Math.min(1f, DT * 2f);

        // Motion for the next tick, then publish the snapshot.
        dx = -(float) Math.sin(heading) * speed * DT;
        dy = -(float) Math.cos(heading) * speed * DT;
        dh = climb * DT;
        // The snapshot records this tick's final pose, so the next renders interpolate toward it.
        snapshot();
    }

    /** Retire cleanly: freeze motion, stop rendering, tell the school. */
    private void die() {
        alive = false;
        dx = dy = dh = 0f;
        // Removing the fish from the school lets the next living member take over as leader and
        // shrinks the loose radius.
        if (school != null) school.members.remove(this);
    }

    /** Opacity ramp so neither the spawn nor the end pops. */
    float fade() {
        float age = ageTicks * DT, left = (lifeTicks - ageTicks) * DT;
        // Fade ramps in over 1.2 s and out over the final 1.8 s; at an age of 0.6 s it is 0.5.
        return clamp(Math.min(age / 1.2f, left / 1.8f), 0f, 1f);
    }

    private void snapshot() {
        float[] b = back;
        float[] f = front;
        // The current values become the previous half; fresh values fill the current half.
        System.arraycopy(f, SNAP, b, 0, SNAP);
        b[8] = heading; b[9] = pitch; b[10] = bend; b[11] = phase; b[12] = amp;
        b[13] = fade(); b[14] = hover; b[15] = 0f;
        back = f;
        front = b;
    }

    /** Heading in degrees. */
    public float headingDegrees() {
        return (float) Math.toDegrees(heading);
    }

    /** Swim flap for the vanilla fish, derived from the current phase. */
    public float vanillaFlap() {
        return (float) Math.sin(phase) * 2f;
    }

    // ---- Render ----------------------------------------------------------

    /**
     * Queues the 3D fish for a render call. Returns false when {@code state}
     * is not a fish, 3D fish rendering is inactive, there is no world or
     * queueing failed; true once the fish was handled (drawn or faded out).
     */
    public static boolean render(Object state, Object queueArg, float frac,
                                 float px, float py, float ph) {
        // fishCalls counts only fish states seen while the renderer is active.
        if (!(state instanceof FishSwim) || !CreatureRender.fishActive()) return false;
        FishSwim f = (FishSwim) state;
        CreatureRender.fishCalls++;
        try {
        World world = CellRenderable.world;
        if (world == null) return false;
        // front is read once, so both interpolation halves come from one snapshot even if a tick
        // swaps the buffers meanwhile.
        float[] s = f.front;
        float t = clamp(frac, 0f, 1f);
        // Life fade, then a distance fade over the last 30% of the view distance.
        float fade = lerp(s[5], s[13], t);
        if (!f.alive || fade <= 0.001f) return true;   // consume: no 2D fallback on this path
        WorldRender wr = world.getWorldRenderer();
        float view = viewDistance();
        // Camera Y is height and camera Z is the world y axis, so ph and py trade places here and
        // in the instance row.
        float camDist = (float) Math.sqrt(
                BirdFlight.sq(px - wr.getCameraX())
                        + BirdFlight.sq(ph - wr.getCameraY())
                        + BirdFlight.sq(py - wr.getCameraZ()));
        fade *= BirdFlight.distanceFade(camDist, view * 0.7f, view);
        if (fade <= 0.001f) return true;               // fully faded: draw nothing
        // Per-fish instance row handed to the queue.
        float[] o = f.inst;
        // Positions are made relative to the render origin, and the row order is x, height, y.
        o[0] = px - world.getRenderOriginX();
        o[1] = ph;
        o[2] = py - world.getRenderOriginY();
        o[3] = lerp(s[0], s[8], t);        // heading
        o[4] = lerp(s[1], s[9], t);        // pitch
        o[5] = lerp(s[2], s[10], t);       // bend
        o[6] = lerp(s[3], s[11], t);       // phase
        o[7] = lerp(s[4], s[12], t);       // amp
        o[8] = f.species;
        o[9] = f.length;
        o[10] = fade;
        o[11] = lerp(s[6], s[14], t);      // hover
        o[12] = f.seed;
        o[13] = 0f;
        o[14] = 0f;
        o[15] = 0f;
        // The result of queueFish is returned unchanged; exceptions go to CreatureRender.fish.fail
        // and the call returns false.
        return CreatureRender.queueFish((Queue) queueArg, o);
        } catch (Throwable t) {
            CreatureRender.fish.fail(t);
            return false;
        }
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

}
