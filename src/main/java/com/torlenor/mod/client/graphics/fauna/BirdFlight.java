/*
 * Simulates one bird per instance on the sim thread and hands the render thread a snapshot to
 * interpolate. create() reads the staged flock and species, rolls heading and altitude, and admits
 * the bird into the capped live list and its flock. Each tick() takes the client-supplied
 * position, decides the turn, bout, speed and climb, writes the per-tick displacements dx/dy/dh,
 * and ends with snapshot(). render() reads the front buffer once, lerps its previous and current
 * halves by frac, applies the lifetime and distance fades and queues one instance.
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
 * One live bird: integrates 3D flight every client tick and publishes a
 * double-buffered render snapshot that the render thread interpolates.
 *
 * <h3>The flight model</h3>
 * Heading is turned gradually by a wandering bias plus a flock pull, and every
 * turn is rate-limited, so birds bank into curves instead of snapping around.
 * Altitude is planned ahead along the flight path (the highest ground seen a few
 * strides in front, so a crow never tunnels through a rising hill), climb rate is
 * bounded, and wing beats alternate randomized bouts: flap for a bit, glide for a
 * species-specific stretch. Gulls and buzzards flap little (the buzzard mostly just
 * circles), pigeons flap a lot: that rhythm alone separates them at game speed.
 *
 * <h3>Population</h3>
 * Accepted birds are tracked in {@link #live}, which is capped; a bird refused by
 * the cap or spawned while roosting is returned already dead and never joins a flock.
 */
public final class BirdFlight {

    // Species ids = indices into the per-species tuning tables below, which are
    // indexed by these constants throughout. Keep both in sync.
    static final int CROW = 0;
    static final int GULL = 1;
    static final int BUZZARD = 2;
    static final int PIGEON = 3;

    /**
     * Sim-tick interval in seconds (24 tick/s).
     */
    static final float DT = 1 / 24f;

    /**
     * Gravity in m/s², used only by the coordinated bank target atan(speed·turn/G).
     */
    private static final float G = 9.81f;

    // ── Per-species tuning ────────────────────────────────────────────────────
    // Indexed CROW, GULL, BUZZARD, PIGEON (so SPAN[BUZZARD] is the buzzard's). All
    // speeds m/s, rates per second, bouts in seconds.
    /**
     * Relative wing span; multiplies {@code SkloGraphics.birdScale} and the
     * per-instance size jitter in the constructor.
     */
    static final float[] SPAN = {1.0F, 1.35F, 1.28F, 0.68F};
    /**
     * Cruise speed (m/s).
     */
    static final float[] SPEED = {11.0F, 10.0F, 8.5F, 15.0F};
    /**
     * Wing-beat rate; crows and pigeons beat fast, gulls slow, buzzards slowest.
     */
    static final float[] FLAP_HZ = {3.6F, 2.6F, 2.4F, 5.6F};
    /**
     * Fraction of bouts flown powered (vs. gliding).
     */
    static final float[] FLAP_SHARE = {0.78F, 0.38F, 0.07F, 0.88F};
    /**
     * Mean powered-bout length in seconds; each new bout is scaled by a random 0.5..1.5, and the
     * first bout after spawn is a random fraction of a full one.
     */
    static final float[] FLAP_BOUT = {3.5F, 2.5F, 1.6F, 4.0F};
    /**
     * Mean gliding-bout length in seconds, scaled like FLAP_BOUT; the buzzard's 14 s is what keeps
     * it gliding most of the time.
     */
    static final float[] GLIDE_BOUT = {1.6F, 5.0F, 14.0F, 1.4F};
    /**
     * The kick is multiplied by sqrt(DT) in tick(), so the size of the drift does not depend on
     * the tick length.
     */
    static final float[] WANDER = {0.28F, 0.16F, 0.10F, 0.32F};  // rad/s heading-bias std
    /**
     * Upper bound in rad/s on the desired turn; avoidTurn multiplies it by up to 2.5, so an urgent
     * avoidance saturates this clamp.
     */
    static final float[] MAX_TURN = {1.2F, 0.8F, 0.7F, 1.4F};
    /**
     * Floats per snapshot half: the previous state sits in slots 0..7, the current
     * one in slots 8..15.
     */
    private static final int SNAP = 8;
    /**
     * Ticks over which a bird fades out once roosting begins.
     */
    private static final int ROOST_FADE_TICKS = 96;

    /**
     * Climb rate in m/s forced when the next step would enter the ground; avoidTurn assumes 60% of
     * it when judging whether a rise can be cleared.
     */
    private static final float MAX_CLIMB = 6.0f;
    /**
     * Look-ahead horizon in seconds for avoidTurn, sampled at quarters: 0.75, 1.5, 2.25 and 3 s.
     */
    private static final float AVOID_SECONDS = 3.0f;
    /**
     * Angular offset in radians of the left and right flank probes from the heading.
     */
    private static final float AVOID_SIDE = 0.8f;

    private static final Random random = new Random();

    /**
     * Live pool: bounds the population against the bird cap.
     */
    static final ArrayList<BirdFlight> live = new ArrayList<>();

    // ── Staged spawn fields ──────────────────────────────────────────────────
    // Set by the spawner before calling create(): the flock to join and, if
    // wanted, a forced species.
    static BirdFlock pendingFlock;
    /**
     * forced species (boids assigns per-species counts), or -1 to roll.
     */
    static int pendingSpecies = -1;

    // ── Identity ──────────────────────────────────────────────────────────────
    final int species;
    /**
     * per-instance wing span
     */
    final float span;
    /**
     * 0..1 per-bird identity (beat rate); stable for the flight
     */
    final float seed;
    /**
     * non-null in a formation
     */
    BirdFlock flock;
    /**
     * Fixed at construction; each tick the target height is groundAhead() plus this value.
     */
    final float altitude;             // height above terrain; flock members share a band

    // ── Live state (sim thread) ───────────────────────────────────────────────
    float heading;
    float turn;       // rad/s, last applied
    /**
     * low-passed heading-bias
     */
    float wanderTurn;
    float speed;
    float climb;      // m/s, signed
    /**
     * current bout is powered
     */
    boolean flapping;
    /**
     * s left in the current bout
     */
    float boutLeft;
    /**
     * 0..1, eased between bouts
     */
    float flapAmount;
    /**
     * Only ever incremented and never wrapped, so the lerp between the two snapshot halves stays
     * continuous.
     */
    float phase;      // wing-beat phase, radians (continuous)
    float bank;
    float pitch;
    float tailSpread;
    float effort;     // 0..1 recent climb demand, pumps the beat
    /**
     * buzzard circling turn rate; 0 for other species
     */
    float circleTurn;
    int ageTicks;
    /**
     * prune() drops any bird whose last tick is more than 3 s older than this.
     */
    long lastTickNanos = System.nanoTime(); // last tick time, for stale-bird pruning
    /**
     * Set to 110..200 s of flight, which is 2640..4800 ticks at 24 ticks/s; roosting can only
     * shorten it.
     */
    int lifeTicks;
    /**
     * Flow-skim glide-path state, non-null while skimming (shared state machine in
     * {@link BirdSkim}).
     */
    BirdSkim skim;

    /**
     * flips false on despawn or when refused by the cap
     */
    public boolean alive = true;

    // ── Render snapshot (double-buffered: the sim fills BACK and swaps it with
    //    FRONT, the render thread dereferences FRONT once per call) ──
    float x, y, h;       // world position; h = absolute height
    /**
     * World units per sim tick, derived from heading, speed and climb; die() zeroes them.
     */
    public float dx, dy, dh; // per sim tick (frame interpolants)

    /**
     * snapshot() fills the back array completely before this volatile write publishes it as the
     * new front.
     */
    private volatile float[] front = new float[16];
    private float[] back = new float[16];
    private final float[] inst = new float[16];  // render-thread scratch (never escapes the queue call)

    private BirdFlight(int species, BirdFlock flock, float x, float y, float h, float heading) {
        this.species = species;
        this.flock = flock;
        // Example: a crow with a jitter of 1.05 at birdScale 1.2 gets span 1.0·1.05·1.2 = 1.26;
        // the scale is floored at 0.2.
        this.span = SPAN[species] * (0.9f + 0.2f * random.nextFloat())
                * Math.max(0.2f, SkloGraphics.birdScale);
        this.seed = random.nextFloat();
        this.x = x;
        this.y = y;
        this.h = h;
        this.heading = heading;
        this.speed = SPEED[species] * (0.9f + 0.2f * random.nextFloat());
        this.flapping = random.nextFloat() < FLAP_SHARE[species];
        // A random fraction of a full bout, so birds spawned together do not switch bouts in
        // unison.
        this.boutLeft = random.nextFloat() * (flapping ? FLAP_BOUT[species] : GLIDE_BOUT[species]);
        this.flapAmount = flapping ? 1 : 0;
        this.phase = random.nextFloat() * (float) (Math.PI * 2);
        // Formation mates share one altitude band; lone birds pick their own.
        this.altitude = flock != null
                ? flock.altitude + (random.nextFloat() - 0.5f) * flock.spacing * 0.8f
                : randomAltitude();
        // The lifetime in seconds is divided by DT to get ticks.
        this.lifeTicks = (int) ((110 + 90 * random.nextFloat()) / DT);
        // Only buzzards circle: the direction is a random sign and the rate is 0.32..0.57 rad/s.
        this.circleTurn = species == BUZZARD
                ? (random.nextBoolean() ? 1 : -1) * (0.32f + 0.25f * random.nextFloat())
                : 0;
        this.tailSpread = species == BUZZARD ? 0.6f : 0.2f;
        // The first call copies the all-zero current half of front into the previous slots; the
        // second call copies the real state there.
        snapshot();
        snapshot(); // primes interpolation so the first frame doesn't lerp from zero
    }

    /**
     * Spawn a bird at a world position.
     *
     * <p>Returns null when 3D birds are disabled or on error. While roosting, or
     * when the live population is at the cap, the bird is returned already dead and
     * does not join its flock.
     */
    public static BirdFlight create(float x, float y, float h) {
        // Anything thrown while setting up the bird is swallowed below, so the spawner gets null
        // rather than an exception.
        try {
            if (!SkloGraphics.use3DBirds) return null;
            BirdFlock flock = pendingFlock;
            int species = pendingSpecies;
            // No forced species was staged, so the species is rolled from the terrain under the
            // spawn point.
            if (species < 0) species = pickSpecies(x, y);

            // Formation members start near the flock's heading.
            float heading = flock != null
                    ? flock.heading + (random.nextFloat() - 0.5f) * 0.3f
                    : random.nextFloat() * (float) (Math.PI * 2);
            // The bird is built before the roosting and cap checks, so the caller always gets an
            // object unless birds are disabled or setup failed.
            BirdFlight b = new BirdFlight(species, flock, x, y, h, heading);

            // Roosting: don't fly more birds into the dark.
            if (Birds.roosting(CellRenderable.world)) {
                b.alive = false;
                return b;
            }
            // The list is pruned only when it is at the cap, which reclaims dead and stale entries
            // lazily; the second check decides with the pruned count.
            int cap = Birds.birdCap(CellRenderable.world);
            if (live.size() >= cap) prune();
            if (live.size() >= cap) {
                b.alive = false; // refused by the cap
            } else {
                live.add(b);
            }
            // A refused bird never joins: a flock's math counts only live members.
            if (flock != null && b.alive) flock.members.add(b);
            return b;
        } catch (Throwable t) {
            return null; // darkness for one bird, not a dead scene graph
        }
    }

    /**
     * View radius used for despawn, turn-back and draw fade; never below 40.
     */
    static float viewDistance() {
        return Math.max(40, SkloGraphics.birdViewDistance);
    }

    /**
     * Uniform between the configured minimum and maximum heights; if the maximum is below the
     * minimum the result is the minimum.
     */
    static float randomAltitude() {
        return SkloGraphics.birdMinHeight + random.nextFloat()
                * Math.max(0, SkloGraphics.birdMaxHeight - SkloGraphics.birdMinHeight);
    }

    /**
     * Treats a point as water when the interpolated terrain height is below -1; a failed lookup
     * counts as land.
     */
    static int pickSpecies(float x, float y) {
        boolean water = false;
        World world = CellRenderable.world;
        try {
            if (world != null)
                water = world.getNearTerrainBuffer().getInterpolatedHeight(x, y) < -1.0F;
        } catch (Throwable ignored) {
        }
        // Over water: 72% gull, 14% crow, 8% pigeon, 6% buzzard. Over land: 38% crow, 28% pigeon,
        // 20% buzzard, 14% gull.
        float r = random.nextFloat();
        if (water)
            return r < 0.72f ? GULL : r < 0.86f ? CROW : r < 0.94f ? PIGEON : BUZZARD;
        return r < 0.38f ? CROW : r < 0.66f ? PIGEON : r < 0.86f ? BUZZARD : GULL;
    }

    // ── Sim thread ────────────────────────────────────────────────────────────

    /**
     * Per-tick update with the bird's new position from the client.
     */
    public void tick(World world, float px, float py, float ph) {
        // Wraps the world in a CreatureEnv so the flight logic below reads terrain, player
        // position and roosting through one interface.
        tick(CreatureEnv.of(world), px, py, ph);
    }

    /**
     * The client owns the position: x, y and h are overwritten each tick, and this method only
     * decides the next dx/dy/dh and the attitude.
     */
    void tick(CreatureEnv env, float px, float py, float ph) {
        lastTickNanos = System.nanoTime();
        x = px;
        y = py;
        h = ph;
        ageTicks++;

        // Roosting: shrink the deadline to a short fade.
        if (env.roosting() && lifeTicks > ageTicks + ROOST_FADE_TICKS)
            lifeTicks = ageTicks + ROOST_FADE_TICKS;

        // A bird that was refused by the cap or roosting in create() dies on its first tick.
        if (!alive || ageTicks > lifeTicks) {
            die();
            return;
        }

        // Too far from the player: despawn.
        float camX = env.playerX(), camY = env.playerY();
        float ddx = x - camX, ddy = y - camY;
        float playerDist = (float) Math.sqrt(ddx * ddx + ddy * ddy);
        float view = viewDistance();
        // Example: with view 100 the bird despawns beyond 140 m, while the turn-back pull below
        // already starts at 70 m.
        if (playerDist > view * 1.4f) {
            die();
            return;
        }
        World world = CellRenderable.world;

        // Start a water skim when one is available.
        if (skim == null)
            skim = BirdSkim.tryStart(this, env);
        BirdSkim sk = skim;

        // Attitude before this tick's update, handed to the skim's water hold.
        float prevBank = bank, prevPitch = pitch, prevFlap = flapAmount;

        // A mean-reverting random walk: the bias decays toward zero at 0.5 per second and takes a
        // Gaussian kick each tick.
        wanderTurn += -wanderTurn * 0.5f * DT
                + gaussian() * WANDER[species] * (float) Math.sqrt(DT) * 0.9f;
        float desired = wanderTurn;
        if (species == BUZZARD) {
            // Mostly circle, sometimes soar a straighter line: long soaring
            // stretches with circles sprinkled in.
            boolean circling = !flapping && (ageTicks / 480) % 3 != 2;
            desired = circling ? circleTurn + wanderTurn * 0.3f : wanderTurn;
        }
        // In a flock the bird's own wish keeps only 20% of its weight, and the flock's steering
        // dominates.
        if (flock != null)
            desired = desired * 0.2f + flock.steer(this);

        float avoid = avoidTurn(env); // steer around rising terrain ahead
        desired += avoid;

        // Heading h flies along -(sin h, cos h), so atan2(ddx, ddy) is the heading that points
        // back at the player.
        float turnBack = view * 0.7f;
        if (playerDist > turnBack) {
            float toward = (float) Math.atan2(ddx, ddy);
            // The pull ramps from 0 at 70% of view to 1 at 100%, and the gain grows from 0.4 to
            // 1.6; example with view 100 at 85 m: pull 0.5, gain 1.0.
            float pull = clamp((playerDist - turnBack) / (view * 0.3f), 0, 1);
            desired += angleDiff(toward, heading) * (0.4f + 1.2f * pull);
        }
        if (sk != null) {
            desired = sk.steer(this, desired, avoid);
        }

        // Clamp to the species' turn rate and ease the applied turn toward it, so
        // turns roll on and off.
        float maxTurn = MAX_TURN[species];
        desired = clamp(desired, -maxTurn, maxTurn);
        // Only a fixed fraction of the gap is closed each tick, so a change in the desired turn
        // takes several ticks to apply fully.
        turn += (desired - turn) * Math.min(1f, 0.09166667f);
        // The heading accumulates without wrapping; angleDiff normalises every comparison made
        // with it.
        heading += turn * DT;

        // Flap/glide bouts. The flap share shifts with altitude error:
        // fly higher than asked and you're more likely to be gliding.
        boutLeft -= DT;
        // The highest ground a few seconds ahead, so the bird starts climbing before it reaches a
        // hill.
        float ground = groundAhead(env);
        float targetH = ground + altitude;
        // Positive when the bird is below its target height, negative when it is above.
        float need = targetH - h;

        // Example for a crow (share 0.78): with need above 12 the share rises to 0.9, and with
        // need below -12 it drops to 0.234.
        if (boutLeft <= 0) {
            float share = FLAP_SHARE[species];
            if (need > 12) share = Math.max(share, 0.9f);
            if (need < -12) share *= 0.3f;
            flapping = random.nextFloat() < share;
            float bout = flapping ? FLAP_BOUT[species] : GLIDE_BOUT[species];
            boutLeft = bout * (0.5f + random.nextFloat());
        }
        // A large climb demand forces powered flight. Buzzards aren't forced:
        // their scarce wing-beats make their soaring look more lifelike.
        if (need > 25 && species != BUZZARD) flapping = true;
        // The skim dictates the wing beat, and boutLeft is kept at least one full flap bout so no
        // bout switch fires mid-skim.
        if (sk != null) {
            flapping = sk.flapping(); // the skim owns the wing beat
            boutLeft = Math.max(boutLeft, FLAP_BOUT[species]);
        }
        // At DT = 1/24 the flap amount closes 12.5% of the gap per tick, so bouts blend over about
        // a second instead of popping.
        flapAmount += ((flapping ? 1f : 0f) - flapAmount) * Math.min(1f, 0.125f * (DT / (1 / 24f))); // ease in/out of a beat
        // Example: need 10 with full flapping gives effort 0.4; a gliding bird's effort sinks
        // toward 0 with its flap amount.
        effort = clamp(need / 25, 0, 1) * flapAmount;

        // Speed: cruise, slightly slower when gliding, a little faster under
        // climb effort, adjusted by flock position and skim. Eased, not instant.
        float cruise = SPEED[species];
        // Example: a flapping crow at effort 0.5 with no flock or skim aims for 11·1·1.03 = 11.33
        // m/s.
        float targetSpeed = cruise * (flapping ? 1f : 0.92f) * (1f + 0.06f * effort)
                * (flock != null ? flock.speedFactor(this) : 1f)
                * (sk != null ? sk.speedFactor() : 1f);
        speed += (targetSpeed - speed) * Math.min(1f, 0.033333335f);
        // Climb follows the throttle: flapping asks for up (demand-scaled),
        // gliding sinks a little. Buzzards rise while turning (circling in
        // lift) and sink slowly on straight glides.
        float base = flapping ? 0.4f + 1.2f * effort
                : species == BUZZARD ? (Math.abs(turn) > 0.2f ? 0.6f : -0.5f) : -0.7f;
        if (sk != null) {
            climb = sk.climb(this, env, world, climb);
        } else {
            // Example: need 20 gives 3 m/s (the cap is 5 because need > 15); a flapping crow at
            // effort 0.8 adds base 1.36·0.5, for 3.68 m/s.
            float vTarget = clamp(need * 0.15f, -2.5f, need > 15 ? 5f : 3f) + base * 0.5f;
            climb += (vTarget - climb) * Math.min(1f, 0.050000004f);

            // Absolute floor: keep a minimum clearance above the ground below.
            float floor = groundHere(env) + Math.max(3f, SkloGraphics.birdTerrainClearance * 0.5f);
            // Only when the next step would go below the floor is the climb raised, to at least
            // 0.8·gap + 1 but no more than 8 m/s; a stronger existing climb is kept.
            if (h + climb * DT < floor)
                climb = Math.max(climb, Math.min(8f, (floor - h) * 0.8f + 1f));
        }

        // Wing beat: rate raised by effort plus a per-bird seed variation.
        float hz = FLAP_HZ[species] * (0.92f + 0.16f * effort) * (0.95f + 0.1f * seed);
        // The rate is scaled by up to +16% from effort and by ±5% from the per-bird seed.
        phase += (float) (Math.PI * 2) * hz * DT;

        // Bank into the turn: atan(omega*v/g), limited to ±1 rad.
        float bankTarget = clamp((float) Math.atan(speed * turn / G), -1.0f, 1.0F);
        // Skim wobble on top of the coordinated bank.
        if (sk != null)
            bankTarget += sk.bankWobble();
        // Bank, pitch and tail each close a fixed fraction of their gap per tick, so the attitude
        // lags the flight state smoothly.
        bank += (bankTarget - bank) * Math.min(1f, 0.14583334f);

        // Pitch follows the climb angle; slight nose-up while powered.
        float pitchTarget = clamp((float) Math.atan2(climb, Math.max(speed, 1)) * 0.8f
                * (sk != null ? sk.pitchScale() : 1f), -0.45f, 0.45f);
        // Applied after the clamp, so a powered bird's pitch target can reach 0.49.
        pitchTarget += flapping ? 0.04f : 0f;
        pitch += (pitchTarget - pitch) * Math.min(1f, 0.10416667f);

        // Tail spread: fanned for soaring, folded for flapping flight, wider in turns.
        float tailTarget = (species == BUZZARD && !flapping ? 0.75f
                : (flapping ? 0.15f : 0.45f)) + Math.min(0.5f, Math.abs(turn) * 0.6f);
        // Example: a gliding crow turning at 0.5 rad/s aims for 0.45 + 0.3 = 0.75.
        tailSpread += (tailTarget - tailSpread) * Math.min(1f, 0.083333336f);

        // Per-tick displacement.
        dx = -(float) Math.sin(heading) * speed * DT;
        // Heading 0 moves toward -y; example: at 12 m/s each tick moves 0.5 m.
        dy = -(float) Math.cos(heading) * speed * DT;
        dh = climb * DT;
        // While skimming over water, the skim holds the height itself and the
        // ground check below is skipped.
        boolean overWater = sk != null && world != null
                && sk.holdAboveWater(this, env, world, prevBank, prevPitch, prevFlap);

        // Would the next step go into the ground? Stop horizontally, slow down
        // and climb out.
        float nextFloor = env.birdGround(x + dx, y + dy) + 1.0f;
        // The probe is taken where the step would land, one unit above the ground; an upward step
        // is capped at 0.25 per tick so the bird rises out gradually rather than jumping.
        if (!overWater && h + dh < nextFloor) {
            dx = 0;
            dy = 0;
            speed *= 0.6f;
            climb = Math.max(climb, MAX_CLIMB);
            dh = Math.max(dh, Math.min(0.25f, nextFloor - h));
        }

        // The skim's end state is checked after the displacement is set, so the last skim tick
        // still moves as the skim decided.
        if (sk != null && sk.finished(this, env)) {
            endSkim();
        }

        // Runs last so the published state includes every change made in this tick.
        snapshot();
    }

    /**
     * End the current skim glide and return to the wing-beat machine, keeping every
     * other piece of flight state continuous.
     */
    private void endSkim() {
        // The wing-beat machine resumes in a fresh flap bout of 0.5..1.5 times the mean length.
        BirdSkim.release(this);
        skim = null;
        flapping = true;
        boutLeft = FLAP_BOUT[species] * (0.5f + random.nextFloat());
    }

    /**
     * The skim slot is released first; the bird then leaves its flock and its displacements are
     * zeroed so it does not keep drifting.
     */
    private void die() {
        if (skim != null) {
            BirdSkim.release(this);
            skim = null;
        }
        alive = false;
        dx = dy = dh = 0;
        if (flock != null) flock.members.remove(this);
    }

    /**
     * Fade in after takeoff and out at the end of the flight.
     */
    float fade() {
        // Fades in over the first 3 s and out over the last 4 s, which matches the 96-tick roost
        // fade; example at 1.5 s of age: 0.5.
        float age = ageTicks * DT;
        float left = (lifeTicks - ageTicks) * DT;
        return clamp(Math.min(age / 3.0f, left / 4.0F), 0, 1);
    }

    /**
     * Publish this instant's flight state to the render thread by flipping the
     * buffers.
     */
    private void snapshot() {
        // The previous current half (slots 8..15 of front) moves to slots 0..7, so render can lerp
        // each slot k against slot k+8; the swap then recycles the old front as the next back.
        float[] b = back;
        System.arraycopy(front, SNAP, b, 0, SNAP);
        b[8] = heading;
        b[9] = bank;
        b[10] = pitch;
        b[11] = phase;
        b[12] = flapAmount;
        b[13] = fade();
        b[14] = tailSpread;
        b[15] = effort;
        back = front;
        front = b;
    }

    // ── Render thread ─────────────────────────────────────────────────────────

    /**
     * Heading in degrees; the sim fields are radians.
     */
    public float headingDegrees() {
        return (float) Math.toDegrees(heading);
    }

    /**
     * The flap angle for the vanilla model, from the continuous phase: amplitude 2
     * scaled by the flap amount, with a small minimum so gliding birds still move.
     */
    public float vanillaFlap() {
        return (float) Math.sin(phase) * 2f * Math.max(0.15f, flapAmount);
    }

    /**
     * Per-frame draw: interpolates the snapshot by {@code frac} within the sim tick,
     * applies the distance fade and queues one bird instance.
     *
     * <p>Returns false when {@code state} is not a bird, birds are inactive, the
     * world is missing or drawing failed; true when the bird was handled (including
     * dead or fully faded birds), otherwise the queue result.
     */
    public static boolean render(Object state, Object queueArg, float frac, float px, float py, float ph) {
        // State arrives as Object and is type-checked, so any non-bird state is rejected here with
        // false.
        if (!(state instanceof BirdFlight)) return false;
        if (!CreatureRender.birdsActive()) return false;
        BirdFlight b = (BirdFlight) state;
        // Every call that gets this far is counted, including calls that fail later.
        CreatureRender.birdCalls++;
        try {
            World world = CellRenderable.world;
            if (world == null) return false;
            float[] s = b.front; // one volatile read
            // frac is clamped so the interpolation never extrapolates beyond the two snapshot
            // states.
            float t = clamp(frac, 0, 1);
            float fade = lerp(s[5], s[13], t);
            if (!b.alive || fade <= 0.001f) return true; // nothing to draw
            // Fade out toward the view radius.
            WorldRender wr = world.getWorldRenderer();
            float view = viewDistance();
            // The world's x and y map to camera X and Z, and height maps to camera Y.
            float camDist = (float) Math.sqrt(sq(px - wr.getCameraX()) + sq(ph - wr.getCameraY())
                    + sq(py - wr.getCameraZ()));
            // A smoothstep fade from 72% of the view radius down to zero at the full radius.
            fade *= distanceFade(camDist, view * 0.72f, view);
            if (fade <= 0.001f) return true;

            float[] o = b.inst; // render-thread scratch, only valid inside this call
            // The position is made relative to the render origin and laid out as x, height, y.
            o[0] = px - world.getRenderOriginX();
            o[1] = ph;
            o[2] = py - world.getRenderOriginY();
            o[3] = lerp(s[0], s[8], t);     // heading
            o[4] = lerp(s[1], s[9], t);     // bank
            o[5] = lerp(s[2], s[10], t);    // pitch
            o[6] = lerp(s[3], s[11], t);    // wing-beat phase
            o[7] = lerp(s[4], s[12], t);    // flap amount
            // Species, span and seed are per-bird constants, so they are read directly instead of
            // being interpolated.
            o[8] = b.species;    // species
            o[9] = b.span;       // wing span
            o[10] = fade;         // fade
            o[11] = lerp(s[6], s[14], t);   // tail spread
            o[12] = b.seed;       // per-bird seed
            o[13] = lerp(s[7], s[15], t);   // effort
            // The scratch array is reused on every call, so these slots are cleared explicitly.
            o[14] = 0;
            o[15] = 0;
            return CreatureRender.queueBird((Queue) queueArg, o);
        } catch (Throwable e) {
            // One bad bird is darkness, not a dead frame.
            CreatureRender.birds.fail(e);
            return false;
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    static int liveCount() {
        // Prunes first so the returned count excludes dead and stale birds.
        prune();
        return live.size();
    }

    /**
     * Drop dead birds and birds that have not ticked for 3 seconds, so a lost
     * handle can't permanently consume the cap.
     */
    private static void prune() {
        long now = System.nanoTime();
        // Iterates backward so that removing index i does not shift the entries still to be
        // visited.
        for (int i = live.size() - 1; i >= 0; i--) {
            BirdFlight b = live.get(i);
            // 3_000_000_000 ns is 3 s.
            if (!b.alive || now - b.lastTickNanos > 3_000_000_000L) {
                b.alive = false;
                live.remove(i);
            }
        }
    }

    private float groundHere(CreatureEnv env) {
        return env.birdGround(x, y);
    }

    /**
     * Steer away from a rise in the flight path (a sample every ~0.75 s of flight),
     * comparing both flanks to turn toward the lower side, with urgency scaling on
     * how near the rise is. Returns 0 when clear.
     */
    private float avoidTurn(CreatureEnv env) {
        // The speed is floored at 1 so a slowed bird still probes some distance ahead.
        float s = Math.max(speed, 1f);
        for (int i = 1; i <= 4; i++) {
            // Example for a crow at 11 m/s: probes at 8.25, 16.5, 24.75 and 33 m; the reachable
            // height grows by 3.6 m per second of look-ahead.
            float t = AVOID_SECONDS * i / 4f, d = s * t, reach = h + MAX_CLIMB * 0.6f * t;
            // A sample is clear when the ground plus a 2 m margin is within reach; only the
            // nearest blocked sample decides the result.
            if (env.birdGround(x - (float) Math.sin(heading) * d, y - (float) Math.cos(heading) * d) + 2f <= reach)
                continue;
            float left = env.birdGround(x - (float) Math.sin(heading + AVOID_SIDE) * d,
                    y - (float) Math.cos(heading + AVOID_SIDE) * d);
            float right = env.birdGround(x - (float) Math.sin(heading - AVOID_SIDE) * d,
                    y - (float) Math.cos(heading - AVOID_SIDE) * d);
            // Urgency is 2.5 at the nearest sample and 1.0 at the farthest.
            float urgency = 1 + (4 - i) * 0.5f;
            // A positive turn is returned when the +AVOID_SIDE flank is lower or equal, so ties go
            // that way.
            return (left <= right ? 1 : -1) * MAX_TURN[species] * urgency;
        }
        return 0;
    }

    /**
     * Highest terrain along a few sample points ahead in the flight heading, so a
     * crow climbs before a hill in its path rather than reacting the instant before.
     */
    private float groundAhead(CreatureEnv env) {
        // Samples at 1.2, 2.4 … 6 s of flight ahead, which is up to 60 m at 10 m/s, plus the
        // ground directly below.
        float fx = -(float) Math.sin(heading), fy = -(float) Math.cos(heading);
        float g = groundHere(env);
        for (int i = 1; i <= 5; i++) {
            float d = i * speed * 1.2f; // ~1.2 s ahead per sample
            g = Math.max(g, env.birdGround(x + fx * d, y + fy * d));
        }
        return g;
    }

    /**
     * Reduces any difference to [-π, π], so a turn always takes the short way round; the loops
     * handle any number of whole turns.
     */
    static float angleDiff(float a, float b) {
        float d = a - b;
        while (d > Math.PI) d -= (float) (Math.PI * 2);
        while (d < -Math.PI) d += (float) (Math.PI * 2);
        return d;
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    static float sq(float v) { return v * v; }

    static float distanceFade(float d, float start, float end) {
        // Inverted smoothstep: 1 up to start, 0 from end on; example: halfway between them k =
        // 0.5, giving 0.5. The max() guards a zero-width range.
        float k = clamp((d - start) / Math.max(end - start, 0.001f), 0, 1);
        return 1 - k * k * (3 - 2 * k);
    }

    static float gaussian() {
        return (float) random.nextGaussian();
    }

}
