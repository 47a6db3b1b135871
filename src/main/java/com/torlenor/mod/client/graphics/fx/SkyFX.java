/*
 * Runs a pooled particle simulation for sky effects and draws it as quads through the client's
 * render queue. Emitters arrive through post from any thread into a concurrent queue. Once per
 * frame, render steps the existing particles, then drains and updates the emitters, which spawn
 * new particles and configure them through the index-based setters. Each particle is one slot
 * across many parallel arrays kept packed in 0..count-1, so compaction moves slots and an index is
 * only meaningful within the call that received it. Drawing splits visible particles into a
 * distance-sorted alpha-blended smoke pass and an unsorted additive pass; a successful preload
 * must come first, and any thrown error disables the system for the session.
 */
package com.torlenor.mod.client.graphics.fx;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * Billboarded sky particle pool (fireworks, meteors) drawn into the world
 * render queue. Smoke particles are alpha-blended back to front, all other
 * kinds are drawn additively; both are depth-tested without depth write.
 * Emitters are posted from any thread and updated on the render thread.
 */
public final class SkyFX
{
    private static final Logger logger = Logger.getLogger(SkyFX.class.getName());

    // ----- particle kinds ---------------------------------------------------

    public static final int SPARK = 0;
    /**
     * Smoke is the only kind that is sorted and alpha-blended; the kind number is also written as
     * a float into every vertex of the particle's quad.
     */
    public static final int SMOKE = 1;
    public static final int FLAME = 2;

    // ----- per-particle behaviour flags -------------------------------------

    public static final int FLAG_STROBE = 1;
    /**
     * Flags are bit masks combined with OR and stored in a byte, so only the low eight bits are
     * kept.
     */
    public static final int FLAG_WIND = 2;

    // ----- trail styles -----------------------------------------------------

    public static final int TRAIL_NONE = 0;
    /**
     * Each style selects a branch in emitTrail, and any other value spawns nothing there; simulate
     * skips trails entirely for TRAIL_NONE or a non-positive rate.
     */
    public static final int TRAIL_SPARKLE = 1;
    public static final int TRAIL_GOLD = 2;
    public static final int TRAIL_WILLOW = 3;
    public static final int TRAIL_EMBER = 4;
    public static final int TRAIL_ROCKET = 5;
    public static final int TRAIL_SMOKE = 6;
    public static final int TRAIL_STREAK = 7;

    // ----- capacity ---------------------------------------------------------

    private static final int MAX_PARTICLES     = 40000;
    /**
     * Each pooled vertex buffer holds this many quads, i.e. 8192 vertices; a larger pass is split
     * across several buffers and primitives.
     */
    private static final int QUADS_PER_BUFFER = 2048;
    /**
     * writeQuad's put sequence defines this layout: position, a per-kind vector, colour plus a
     * fourth channel, then corner x, corner y, radius and kind.
     */
    private static final int FLOATS_PER_VERTEX = 14;     // 3 + 3 + 4 + 4
    /**
     * Scaled per particle by grav, so a gravity scale of 0.4 pulls down on the height axis at
     * about 3.92 units per second squared.
     */
    private static final float GRAVITY = 9.81f;
    /**
     * Bounds streak length, which also bounds the extra radius added for frustum culling.
     */
    private static final float MAX_STREAK = 30f;
    // unit quad corners
    private static final float[][] CORNERS = {
            { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 }
    };

    /**
     * The single instance; its state is touched only inside render and the emitter callbacks that
     * render runs, so it has no synchronization.
     */
    private static final SkyFX INSTANCE = new SkyFX();
    // Emitters posted from other threads; drained on the render thread.
    private static final ConcurrentLinkedQueue<Emitter> incoming = new ConcurrentLinkedQueue<>();

    /**
     * Volatile because preload and render may run on different threads; null means not loaded yet
     * or the load failed.
     */
    private static volatile MaterialInstance material;
    /**
     * Set before the load attempt, so preload tries at most once, even after a failure.
     */
    private static volatile boolean materialTried = false;
    /**
     * Never cleared once set; post, render and isReady all check it.
     */
    private static volatile boolean failed = false;

    // Parallel per-particle channels, indexed by particle.
    private final float[] px = new float[MAX_PARTICLES];
    /**
     * x and y are the ground plane and h is height; draw and writeQuad reorder them into render
     * axes (x, h, y).
     */
    private final float[] py = new float[MAX_PARTICLES];
    private final float[] ph = new float[MAX_PARTICLES];
    private final float[] vx = new float[MAX_PARTICLES];
    private final float[] vy = new float[MAX_PARTICLES];
    private final float[] vh = new float[MAX_PARTICLES];
    /**
     * age is seconds since spawn, life the lifetime; age / life is the 0..1 progress that drives
     * size, colour and fades.
     */
    private final float[] age = new float[MAX_PARTICLES];
    private final float[] life = new float[MAX_PARTICLES];
    /**
     * Start and end radius, eased between by currentSize.
     */
    private final float[] size0 = new float[MAX_PARTICLES];
    private final float[] size1 = new float[MAX_PARTICLES];
    /**
     * Start and end colours; for smoke, r0..b0 is instead the emissive glow and r1..b1 the lit
     * base colour.
     */
    private final float[] r0 = new float[MAX_PARTICLES];
    private final float[] g0 = new float[MAX_PARTICLES];
    private final float[] b0 = new float[MAX_PARTICLES];
    private final float[] r1 = new float[MAX_PARTICLES];
    private final float[] g1 = new float[MAX_PARTICLES];
    private final float[] b1 = new float[MAX_PARTICLES];
    /**
     * hot becomes the fourth colour channel of non-smoke quads, scaled by intensity; alpha is the
     * peak intensity, or the opacity for smoke.
     */
    private final float[] hot = new float[MAX_PARTICLES];
    private final float[] alpha = new float[MAX_PARTICLES];
    /**
     * drag is an exponential decay rate per second; grav multiplies GRAVITY.
     */
    private final float[] drag = new float[MAX_PARTICLES];
    private final float[] grav = new float[MAX_PARTICLES];
    /**
     * Seconds of travel that a spark's streak covers; other kinds ignore it.
     */
    private final float[] stretch = new float[MAX_PARTICLES];
    /**
     * Random in [0,1) per particle; offsets smoke rotation and strobe timing.
     */
    private final float[] seed = new float[MAX_PARTICLES];
    private final float[] spin = new float[MAX_PARTICLES];
    /**
     * fadeOut is the life fraction where fading starts; glowFade is the smoke emissive decay time
     * in seconds.
     */
    private final float[] fadeOut = new float[MAX_PARTICLES];
    private final float[] glowFade = new float[MAX_PARTICLES];
    /**
     * Trail spawns per second, and a fractional accumulator carried between frames.
     */
    private final float[] trailRate = new float[MAX_PARTICLES];
    private final float[] trailAcc = new float[MAX_PARTICLES];
    /**
     * Age at which a particle with a positive splitCount bursts.
     */
    private final float[] splitAt = new float[MAX_PARTICLES];
    private final byte[] kind = new byte[MAX_PARTICLES];
    private final byte[] trail = new byte[MAX_PARTICLES];
    private final byte[] flags = new byte[MAX_PARTICLES];
    private final byte[] splitCount = new byte[MAX_PARTICLES];
    /**
     * Set during simulate and cleared by compaction, so no slot below count is dead between
     * frames.
     */
    private final boolean[] dead = new boolean[MAX_PARTICLES];

    /**
     * Number of live particles; slots 0..count-1 are packed and anything above holds stale data.
     */
    private int count = 0;
    /**
     * Holds emitters until update returns false or throws.
     */
    private final ArrayList<Emitter> active = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Zero means no frame has run yet.
     */
    private long lastNanos = 0;
    /**
     * Sum of the clamped frame steps rather than wall time; drives strobe flicker.
     */
    private float time = 0;
    /**
     * Wind from the last frame that had a Weather instance; kept unchanged while there is none.
     */
    private float windX = 0;
    private float windY = 0;

    /**
     * Grows to the most buffers any frame has needed and is reused; buffersUsed resets to zero on
     * each draw.
     */
    private final ArrayList<VertexBuffer> buffers = new ArrayList<>();
    private int buffersUsed = 0;
    // Smoke sort keys: distance-squared float bits in the high word, particle index in the low word.
    private long[] smokeKeys = new long[1024];
    /**
     * Indices of this frame's visible non-smoke particles, grown on demand like smokeKeys.
     */
    private int[] additive = new int[4096];
    /**
     * Vertices are already in render coordinates, so every primitive is queued with this identity
     * transform.
     */
    private final Matrix identity = new Matrix();
    /**
     * Reused four-float buffer for the fxCamera uniform.
     */
    private final FloatBuffer cameraUniform = BufferUtil.newFloatBuffer(4);
    private boolean loggedFirstDraw = false;

    private SkyFX()
    {
        // Set once here and only read afterwards.
        identity.identity();
    }

    /** Load the particle material once; on failure the whole system stays disabled. */
    public static void preload()
    {
        // Later calls return at once, whether or not the first attempt worked.
        if (materialTried) return;
        materialTried = true;
        try {
            // A null result and a thrown error both leave failed set for good.
            Material mat = Material.load("material.modSkyFX");
            if (mat != null) {
                // This one instance serves every primitive this class queues.
                material = mat.instance();
                logger.info("SkyFX: particle material loaded");
            } else {
                failed = true;
                logger.severe("SkyFX: material.modSkyFX failed to resolve - no fireworks/meteor particles");
            }
        }
        catch (Throwable t) {
            failed = true;
            logger.severe("SkyFX: material.modSkyFX load threw - no fireworks/meteor particles: " + t);
        }
    }

    public static boolean isReady()
    {
        // Both checks are needed: material stays set after a later render failure sets failed.
        return material != null && !failed;
    }

    /** Queue an emitter; it is picked up on the next rendered frame. */
    public static void post(Emitter emitter)
    {
        // Before preload runs, emitters still queue and wait for the first frame that has a
        // material.
        if (failed || emitter == null) return;
        incoming.add(emitter);
    }

    /** Per-frame entry; any failure disables sky particles for the session. */
    public static void render(Queue queue)
    {
        // Without a material nothing is simulated either, so queued emitters wait and particles do
        // not age.
        if (failed || material == null || queue == null) return;
        try {
            INSTANCE.frame(queue);
        }
        catch (Throwable t) {
            // Emitter exceptions are caught inside frame, so this catches failures in simulation,
            // spawning from trails or bursts, and drawing.
            failed = true;
            logger.severe("SkyFX: render failed, sky particles disabled for this session: " + t);
            t.printStackTrace();
        }
    }

    // ----- spawning primitives (for emitters) ------------------------------

    public float time()           { return time; }
    /**
     * Emitters use this clock and generator rather than their own; time is the clamped simulation
     * time.
     */
    public float random()         { return random.nextFloat(); }

    /**
     * Add a particle and return its index (or -1 if the pool is full or the
     * life is not positive). h is the height coordinate.
     */
    public int spawn(int particleKind, float x, float y, float h,
            float velX, float velY, float velH, float lifeSeconds)
    {
        // The particle is appended at count; a -1 result can go straight to the setters, which
        // ignore negative indices.
        if (count >= MAX_PARTICLES || lifeSeconds <= 0f) return -1;
        int i = count++;
        px[i] = x; py[i] = y; ph[i] = h;
        vx[i] = velX; vy[i] = velY; vh[i] = velH;
        age[i] = 0f;   life[i] = lifeSeconds;
        size0[i] = 1f; size1[i] = 1f;
        r0[i] = g0[i] = b0[i] = 1f;
        r1[i] = g1[i] = b1[i] = 1f;
        hot[i] = 0f;   alpha[i] = 1f;
        drag[i] = 0f;  grav[i] = 0f; stretch[i] = 0f;
        // trailAcc starts at a random fraction, so particles spawned together do not emit trail
        // children on the same frame.
        seed[i] = random.nextFloat();
        spin[i] = 0f;
        // By default fading starts at 60% of life; glowFade 0 makes smoke non-emissive.
        fadeOut[i] = 0.6f; glowFade[i] = 0f;
        trailRate[i] = 0f; trailAcc[i] = random.nextFloat();
        splitAt[i] = 0f;   splitCount[i] = 0;
        kind[i] = (byte) particleKind;
        trail[i] = TRAIL_NONE;
        flags[i] = 0;
        dead[i]  = false;
        return i;
    }

    // ----- setters (by particle index) --------------------------------------

    public void color(int i, float rStart, float gStart, float bStart, float rEnd, float gEnd, float bEnd)
    {
        // A negative index from a failed spawn is ignored here and in every setter; indices are
        // not checked against count.
        if (i < 0) return;
        r0[i] = rStart; g0[i] = gStart; b0[i] = bStart;
        r1[i] = rEnd; g1[i] = gEnd; b1[i] = bEnd;
    }

    public void size(int i, float start, float end) { if (i >= 0) { size0[i] = start; size1[i] = end; } }

    /**
     * Set the hot-core weight, peak opacity, and the life fraction at which
     * fade-out starts.
     */
    public void look(int i, float hotCore, float opacity, float fadeOutFrom)
    {
        if (i < 0) return;
        // Example: with fadeOutFrom 0.25, intensity stays full until a quarter of life, then
        // smoothstep fades it to zero at the end of life.
        hot[i] = hotCore; alpha[i] = opacity; fadeOut[i] = fadeOutFrom;
    }

    public void physics(int i, float dragPerSecond, float gravityScale)
    {
        if (i < 0) return;
        drag[i] = dragPerSecond; grav[i] = gravityScale;
    }

    /** Quad stretches along its travel direction by speed * seconds. */
    public void streak(int i, float seconds) { if (i >= 0) stretch[i] = seconds; }

    public void trail(int i, int style, float perSecond)
    {
        if (i < 0) return;
        // style is cast to a byte; only the TRAIL_ constants match a branch in emitTrail.
        trail[i] = (byte) style; trailRate[i] = perSecond;
    }

    /** At the given age, die and burst into up to 8 pieces. */
    public void split(int i, float atAge, int pieces)
    {
        if (i < 0) return;
        // simulate checks the split before the life limit, but a splitAt later than life is only
        // reached if both are crossed in the same step.
        splitAt[i]    = atAge;
        // Clamped to 0..8 so the byte cast cannot wrap; zero disables the split.
        splitCount[i] = (byte) Math.max(0, Math.min(8, pieces));
    }

    public void flags(int i, int particleFlags)  { if (i >= 0) flags[i] = (byte) particleFlags; }

    /** Smoke: tumble rate; emissive decay seconds (0 = not emissive). */
    public void smoke(int i, float spinPerSecond, float emissiveSeconds)
    {
        if (i < 0) return;
        spin[i]  = spinPerSecond;
        // emissiveSeconds is the time constant of exp(-age / emissiveSeconds) in writeQuad; with
        // 0.4, the glow is down to about 37% at 0.4 s.
        glowFade[i] = emissiveSeconds;
    }

    // ----- the frame --------------------------------------------------------

    private void frame(Queue queue)
    {
        // Existing particles step first and emitters run afterwards, so new particles are drawn
        // once at their spawn point before they ever move.
        long now = System.nanoTime();
        // The first frame has no previous one, so it steps by zero.
        float dt = lastNanos == 0 ? 0f : (now - lastNanos) * 1.0e-9f;
        lastNanos = now;
        // A 250 ms hitch is stepped as 0.1 s, and a clock that goes backwards gives 0, so no step
        // is negative or huge.
        dt = Math.max(0f, Math.min(dt, 0.1f));
        time += dt;

        Weather weather = Weather.getInstance();
        if (weather != null)
        {
            // Wind is scaled by 6 and clamped to ±10 per axis; e.g. an xWind of 2.5 gives 10, not
            // 15.
            windX = clampAbs(weather.xWind * 6f, 10f);
            windY = clampAbs(weather.yWind * 6f, 10f);
        }

        simulate(dt);

        Emitter e;
        // Drained fully each frame, so emitters posted from other threads join in arrival order.
        while ((e = incoming.poll()) != null) {
            active.add(e);
        }
        for (int k = 0; k < active.size(); k++) {
            // A throwing emitter is dropped instead of failing the whole frame.
            boolean keep;
            try {
                keep = active.get(k).update(this, dt);
            }
            catch (Throwable t) {
                logger.warning("SkyFX: emitter failed and was dropped: " + t);
                keep = false;
            }
            if (!keep) {
                // Decrementing k revisits the slot that the next emitter shifted into.
                active.remove(k);
                k--;
            }
        }

        // Simulation and emitters have already run, so effects keep advancing even on frames that
        // draw nothing.
        if (count == 0 || !queue.isModern()) {
            return;
        }
        Frustum frustum = queue.getFrustum();
        // A frustum with surfaceVisible false skips the whole draw; with no frustum at all, every
        // particle is drawn uncut.
        if (frustum != null && !frustum.surfaceVisible) {
            return;
        }
        draw(queue, frustum);
    }

    private void simulate(float dt)
    {
        // A zero step, as on the first frame, neither ages particles nor emits trails.
        if (dt <= 0f) return;

        // n0 fixes the loop bound, so children spawned in this pass are not stepped until the next
        // frame.
        int n0 = count;
        for (int i = 0; i < n0; i++) {
            age[i] += dt;

            // Splitting is checked before the life limit, so a split at exactly the life age still
            // bursts.
            if (splitCount[i] > 0 && age[i] >= splitAt[i]) {
                splitStar(i);
                dead[i] = true;
                continue;
            }
            if (age[i] >= life[i]) {
                dead[i] = true;
                continue;
            }

            // Exponential drag does not depend on frame rate: drag 2 at dt 0.016 gives k ≈ 0.968.
            float k = drag[i] > 0f ? (float)Math.exp(-drag[i] * dt) : 1f;
            // Gravity acts only on the height velocity; with grav 0.4 and dt 0.016 it takes about
            // 0.063 off vh.
            vx[i] *= k; vy[i] *= k; vh[i] = vh[i] * k - GRAVITY * grav[i] * dt;

            // The pre-step position is kept so trail children can be placed anywhere along this
            // step's path.
            float ox = px[i], oy = py[i], oh = ph[i];
            px[i] += vx[i] * dt; py[i] += vy[i] * dt; ph[i] += vh[i] * dt;
            // Wind carriers opt in - smoke drifts, fire doesn't.
            if ((flags[i] & FLAG_WIND) != 0) {
                // Wind moves the position directly and never enters the velocity, so it does not
                // accumulate.
                px[i] += windX * dt; py[i] += windY * dt;
            }

            if (trail[i] != TRAIL_NONE && trailRate[i] > 0f) {
                float t = age[i] / life[i];
                // The rate tapers linearly to 30% at the end of life; 10 per second at half life
                // gives 6.5 per second.
                trailAcc[i] += trailRate[i] * dt * (1f - 0.7f * t);
                // Several children can come out of one step when the accumulator passes several
                // whole units; each lands at a random point along the segment.
                while (trailAcc[i] >= 1f) {
                    trailAcc[i] -= 1f;
                    float f = random.nextFloat();
                    emitTrail(i, ox + (px[i] - ox) * f, oy + (py[i] - oy) * f, oh + (ph[i] - oh) * f);
                }
            }
        }

        // compact dead particles from the packed channels
        int w = 0;
        // Runs to count, not n0, so children appended above are kept and shift down with the rest;
        // survivors keep their order.
        for (int i = 0; i < count; i++) {
            if (dead[i]) continue;
            if (w != i) {
                // move copies every channel by hand, so a new per-particle array must also be
                // copied there or it keeps stale values after compaction.
                move(i, w);
            }
            w++;
        }
        count = w;
    }

    private void move(int from, int to)
    {
        px[to] = px[from]; py[to] = py[from]; ph[to] = ph[from];
        vx[to] = vx[from]; vy[to] = vy[from]; vh[to] = vh[from];
        age[to] = age[from]; life[to] = life[from];
        size0[to] = size0[from]; size1[to] = size1[from];
        r0[to] = r0[from]; g0[to] = g0[from]; b0[to] = b0[from];
        r1[to] = r1[from]; g1[to] = g1[from]; b1[to] = b1[from];
        hot[to] = hot[from]; alpha[to] = alpha[from];
        drag[to] = drag[from]; grav[to] = grav[from]; stretch[to] = stretch[from];
        seed[to] = seed[from]; spin[to] = spin[from]; fadeOut[to] = fadeOut[from];
        glowFade[to] = glowFade[from];
        trailRate[to] = trailRate[from]; trailAcc[to] = trailAcc[from];
        splitAt[to] = splitAt[from]; splitCount[to] = splitCount[from];
        kind[to] = kind[from]; trail[to] = trail[from]; flags[to] = flags[from];
        // The destination is always live after a move.
        dead[to] = false;
    }

    private void emitTrail(int i, float x, float y, float h)
    {
        // The parent's life progress, used by the gold and streak styles.
        float t = age[i] / life[i];

        switch (trail[i]) {
        case TRAIL_SPARKLE: {
            // Sparkle children keep 15% of the parent velocity, start halfway between the parent's
            // start colour and white, and strobe.
            int c = spawn(SPARK, x, y, h,
                    vx[i] * 0.15f + jitter(1.5f),
                    vy[i] * 0.15f + jitter(1.5f),
                    vh[i] * 0.15f + jitter(1.5f),
                    0.35f + 0.35f * random.nextFloat());
            color(c, mix(r0[i], 1f, 0.5f), mix(g0[i], 1f, 0.5f), mix(b0[i], 1f, 0.5f),
                    r1[i] * 0.6f, g1[i] * 0.6f, b1[i] * 0.6f);
            size(c, size0[i] * 0.45f, size0[i] * 0.2f);
            look(c, 0.6f, 1f, 0.2f);
            physics(c, 2f, 0.35f);
            flags(c, FLAG_STROBE);
            break;
        }

        case TRAIL_GOLD: {
            // The gold hot-core weight shrinks with the parent's age, from 0.35 at launch to 0 at
            // end of life.
            int c = spawn(SPARK, x, y, h,
                    vx[i] * 0.10f + jitter(2.5f),
                    vy[i] * 0.10f + jitter(2.5f),
                    vh[i] * 0.10f + jitter(2.5f),
                    0.6f + 0.6f * random.nextFloat());
            color(c, 1f, 0.78f, 0.38f, 0.75f, 0.22f, 0.03f);
            size(c, size0[i] * 0.42f, size0[i] * 0.18f);
            look(c, 0.35f * (1f - t), 1f, 0.25f);
            physics(c, 1.6f, 0.45f);
            streak(c, 0.05f);
            break;
        }

        case TRAIL_WILLOW: {
            // Willow children live 1.8 to 3.2 s, barely move and have no hot core.
            int c = spawn(SPARK, x, y, h,
                    vx[i] * 0.05f + jitter(0.8f),
                    vy[i] * 0.05f + jitter(0.8f),
                    vh[i] * 0.05f + jitter(0.8f),
                    1.8f + 1.4f * random.nextFloat());
            color(c, 0.85f, 0.56f, 0.22f, 0.45f, 0.12f, 0.02f);
            size(c, size0[i] * 0.55f, size0[i] * 0.3f);
            look(c, 0f, 1f, 0.35f);
            physics(c, 2.5f, 0.3f);
            streak(c, 0f);
            break;
        }

        case TRAIL_EMBER: {
            // Ember children ignore the parent velocity and get an upward bias of 1 on height.
            int c = spawn(SPARK, x, y, h,
                    jitter(2f),
                    jitter(2f),
                    jitter(2f) + 1f,
                    0.5f + 0.8f * random.nextFloat());
            color(c, 1f, 0.6f, 0.2f, 0.7f, 0.12f, 0.02f);
            size(c, size0[i] * 0.55f, size0[i] * 0.2f);
            look(c, 0.25f, 1f, 0.2f);
            physics(c, 1.5f, 0.2f);
            break;
        }

        case TRAIL_ROCKET: {
            // Rocket exhaust is pushed down by 2 on height and has opacity 1.3, so its colour can
            // exceed full brightness early in life.
            int c = spawn(SPARK, x, y, h,
                    jitter(3f),
                    jitter(3f),
                    -2f + jitter(2f),
                    0.45f + 0.5f * random.nextFloat());
            color(c, 1f, 0.85f, 0.5f, 0.9f, 0.32f, 0.05f);
            size(c, size0[i] * 0.5f, size0[i] * 0.15f);
            look(c, 0.6f, 1.3f, 0.15f);
            physics(c, 2.5f, 0.8f);
            streak(c, 0.04f);
            break;
        }

        case TRAIL_SMOKE: {
            // Smoke children grow from 1.6 to 7 times the parent's start size, drift with the wind
            // and glow only briefly.
            int c = spawn(SMOKE, x, y, h,
                    jitter(0.8f),
                    jitter(0.8f),
                    0.6f + jitter(0.4f),
                    3.0f + 2.5f * random.nextFloat());
            color(c, 0.6f, 0.27f, 0.072000004f,   // emissive glow
                      0.45f, 0.43f, 0.41f);        // lit grey smoke
            size(c, size0[i] * 1.6f, size0[i] * 7f);
            look(c, 0f, 0.22f, 0.35f);
            physics(c, 0.5f, 0f);
            smoke(c, jitter(0.3f), 0.4f);
            flags(c, FLAG_WIND);
            break;
        }

        case TRAIL_STREAK: {
            // Uses the parent's current colour on the same pow(t, 0.7) curve as writeQuad, then
            // dims it to 42% at start and 18% at end.
            float ct = (float) Math.pow(t, 0.7);
            float cr = r0[i] + (r1[i] - r0[i]) * ct;
            float cg = g0[i] + (g1[i] - g0[i]) * ct;
            float cb = b0[i] + (b1[i] - b0[i]) * ct;
            int c = spawn(SPARK, x, y, h,
                    vx[i] * 0.2f,
                    vy[i] * 0.2f,
                    vh[i] * 0.2f,
                    0.3f + 0.15f * random.nextFloat());
            color(c, cr * 0.42f, cg * 0.42f, cb * 0.42f, cr * 0.18f, cg * 0.18f, cb * 0.18f);
            size(c, size0[i] * 0.6f, size0[i] * 0.35f);
            look(c, 0f, 1f, 0f);
            physics(c, 3f, 0.2f);
            streak(c, 0.1f);
            break;
        }
        default:
            break;
        }
    }

    /** Burst a dying star into a ring of pieces perpendicular to its travel. */
    private void splitStar(int i)
    {
        int pieces = splitCount[i];
        // The unit travel direction; a nearly stopped star uses straight up.
        float speed = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i] + vh[i] * vh[i]);
        float ux, uy, uh;
        if (speed > 0.001f) {
            ux = vx[i] / speed; uy = vy[i] / speed; uh = vh[i] / speed;
        } else {
            ux = 0f; uy = 0f; uh = 1f;
        }
        // first ring axis: horizontal, perpendicular to travel
        float ax = -uy, ay = ux, ah = 0f;
        // (ax, ay, 0) is the travel direction turned 90 degrees in the ground plane; it vanishes
        // for vertical travel, so the x axis is used instead.
        float al = (float) Math.sqrt(ax * ax + ay * ay);
        if (al < 0.001f) {
            ax = 1f; ay = 0f; al = 1f;
        }
        ax /= al; ay /= al;
        // second ring axis: travel x first axis
        float bx = uy * ah - uh * ay;
        float by = uh * ax - ux * ah;
        float bh = ux * ay - uy * ax;
        // A random start angle keeps repeated bursts from lining up; pieces are spaced evenly,
        // e.g. 6 pieces at 60 degree steps.
        float phase = random.nextFloat() * 6.2832f;
        // Ring speed is 22 times Fireworks.scale(); each piece also keeps 30% of the parent
        // velocity.
        float outSpeed = 22f * Fireworks.scale();
        for (int k = 0; k < pieces; k++) {
            float a = phase + k * 6.2832f / pieces;
            float ca = (float) Math.cos(a);
            float sa = (float) Math.sin(a);
            float dx = ax * ca + bx * sa;
            float dy = ay * ca + by * sa;
            float dh = ah * ca + bh * sa;
            int c = spawn(SPARK, px[i], py[i], ph[i],
                    vx[i] * 0.3f + dx * outSpeed,
                    vy[i] * 0.3f + dy * outSpeed,
                    vh[i] * 0.3f + dh * outSpeed,
                    1.1f + 0.4f * random.nextFloat());
            // Pieces start 60% of the way from the parent's end colour to white and fade to that
            // end colour.
            color(c, r1[i] * 0.4f + 0.6f, g1[i] * 0.4f + 0.6f, b1[i] * 0.4f + 0.6f, r1[i], g1[i], b1[i]);
            size(c, size0[i] * 0.85f, size0[i] * 0.5f);
            look(c, 0.8f, 1f, 0.55f);
            physics(c, 1.3f, 0.4f);
            streak(c, 0.07f);
            // Each piece trails sparkles at 10 per second, starting from the next frame's
            // simulate.
            trail(c, TRAIL_SPARKLE, 10f);
        }
    }

    private void draw(Queue queue, Frustum frustum)
    {
        // Returning here only skips drawing; particles have already been stepped this frame.
        World world = CellRenderable.world;
        if (world == null) return;
        WorldRender worldRender = world.getWorldRenderer();
        if (worldRender == null) return;

        float originX = world.getRenderOriginX();
        float originY = world.getRenderOriginY();
        float camX = worldRender.getCameraX();
        // Camera Y is height and camera Z is the ground-plane y, the same reordering writeQuad
        // uses.
        float camH = worldRender.getCameraY();
        float camY = worldRender.getCameraZ();
        float light = sceneLight();

        int smokeCount = 0;
        int addCount = 0;
        // Both scratch arrays grow to at least count, doubling each time, so every particle fits
        // in one pass with no bounds check.
        if (additive.length < count) {
            additive = new int[Math.max(count, additive.length * 2)];
        }
        if (smokeKeys.length < count) {
            smokeKeys = new long[Math.max(count, smokeKeys.length * 2)];
        }
        for (int i = 0; i < count; i++) {
            float radius = currentSize(i);
            // The cull radius includes the streak length so a stretched spark is kept while its
            // tail is on screen; the frustum takes render order (x, h, y).
            if (frustum != null && frustum.sphereInFrustum(px[i], ph[i], py[i], radius + streakLength(i)) == 0) {
                continue;
            }
            if (kind[i] == SMOKE) {
                float dx = px[i] - camX;
                float dy = py[i] - camY;
                float dh = ph[i] - camH;
                float d2 = dx * dx + dy * dy + dh * dh;
                // Squared distance is never negative, so its float bits sort in the same order as
                // its value; the index in the low word breaks ties and is read back by an int
                // cast.
                smokeKeys[smokeCount++] = (long) Float.floatToIntBits(d2) << 32 | i & 0xffffffffL;
            } else {
                additive[addCount++] = i;
            }
        }
        if (smokeCount == 0 && addCount == 0) return;

        cameraUniform.clear();
        // Camera position relative to the render origin in render axes, matching the vertex
        // positions; it is bound only if the program declares fxCamera.
        cameraUniform.put(camX - originX).put(camH).put(camY - originY).put(0f);
        cameraUniform.rewind();
        MaterialInstance mat = material;
        Program program = mat.getProgram();
        ProgramBindings bindings = mat.getProgramBindings();
        Uniform camUniform = program.getUniformByName("fxCamera");
        if (camUniform != null) {
            bindings.bindUniformFloat(camUniform, cameraUniform);
        }

        // Each frame takes buffers from the start of the pool again.
        buffersUsed = 0;
        if (smokeCount > 0) {
            // farthest first, so alpha blending composites back to front
            Arrays.sort(smokeKeys, 0, smokeCount);
            int written = 0;
            VertexBuffer vbo = null;
            FloatBuffer out = null;
            // Walks the ascending keys from the end: distances 4, 25, 9 sort to 4, 9, 25 and are
            // written 25, 9, 4.
            for (int s = smokeCount - 1; s >= 0; s--) {
                if (vbo == null) {
                    vbo = nextBuffer();
                    out = vbo.lock();
                    // A buffer that will not lock ends this frame's draw; primitives already
                    // flushed stay queued.
                    if (out == null) return;
                    written = 0;
                }
                // The int cast keeps only the low word, the particle index.
                writeQuad(out, (int) smokeKeys[s], originX, originY, light);
                // A full buffer becomes its own primitive, so 5000 smoke quads become primitives
                // of 2048, 2048 and 904.
                if (++written == QUADS_PER_BUFFER) {
                    flush(queue, vbo, written, Primitive.BlendMode.ALPHABLEND);
                    vbo = null;
                }
            }
            if (vbo != null) {
                flush(queue, vbo, written, Primitive.BlendMode.ALPHABLEND);
            }
        }
        if (addCount > 0) {
            int written = 0;
            VertexBuffer vbo = null;
            FloatBuffer out = null;
            // Additive blending does not depend on order, so these quads go out in particle order.
            for (int a = 0; a < addCount; a++) {
                if (vbo == null) {
                    vbo = nextBuffer();
                    out = vbo.lock();
                    if (out == null) return;
                    written = 0;
                }
                writeQuad(out, additive[a], originX, originY, light);
                if (++written == QUADS_PER_BUFFER) {
                    flush(queue, vbo, written, Primitive.BlendMode.ADD);
                    vbo = null;
                }
            }
            if (vbo != null) {
                flush(queue, vbo, written, Primitive.BlendMode.ADD);
            }
        }
        if (!loggedFirstDraw) {
            loggedFirstDraw = true;
            logger.info("SkyFX: first particles drawn (" + addCount + " light, " + smokeCount + " smoke)");
        }
    }

    private VertexBuffer nextBuffer()
    {
        // A buffer is handed out at most once per frame, so nothing flushed earlier in the same
        // frame gets overwritten.
        if (buffersUsed < buffers.size()) {
            return buffers.get(buffersUsed++);
        }
        // Sized for QUADS_PER_BUFFER quads at four vertices each; the new buffer stays in the pool
        // for later frames.
        VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, QUADS_PER_BUFFER * 4, true, false, true,
                true, false, 4, 0, true, true);
        buffers.add(vbo);
        buffersUsed++;
        return vbo;
    }

    private void flush(Queue queue, VertexBuffer vbo, int quads, Primitive.BlendMode blend)
    {
        // Unlocking comes before the empty check, so a locked buffer is always released.
        vbo.unlock();
        if (quads <= 0) return;
        MaterialInstance mat = material;
        Primitive p = queue.reservePrimitive();
        p.type = Primitive.Type.QUADS;
        p.vertex = vbo;
        p.index = null;
        p.offset = 0;
        p.num = quads;
        p.texture[0] = null;
        p.texturematrix = null;
        p.lightManager = null;
        // The depth, blend and lighting fields are set after setDefaultState; depth is tested but
        // not written, so scenery hides particles while particles never hide each other.
        p.setDefaultState();
        p.depthtest = Primitive.TestFunc.LESSEQUAL;
        p.depthwrite = false;
        p.blendmode = blend;
        p.nolight = true;
        p.nofog = true;
        p.twosided = true;
        p.setColor(1f, 1f, 1f, 1f);
        p.materialInstance = mat;
        p.program = mat.getProgram();
        p.bindings = mat.getProgramBindings();
        queue.queue(p, identity);
    }

    /** Size eased out over the particle's life. */
    private float currentSize(int i)
    {
        // Ease-out curve: at t 0.5, e is 0.75, so a size going from 1 to 3 is 2.5; the clamp holds
        // a particle past its life at size1.
        float t = clamp01(age[i] / life[i]);
        float e = 1f - (1f - t) * (1f - t);
        return size0[i] + (size1[i] - size0[i]) * e;
    }

    private float streakLength(int i)
    {
        // Example: speed 50 with stretch 0.07 gives 3.5; the result is capped at MAX_STREAK.
        if (kind[i] != SPARK || stretch[i] <= 0f) return 0f;
        float s = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i] + vh[i] * vh[i]) * stretch[i];
        return Math.min(s, MAX_STREAK);
    }

    /** Write one particle as four vertices of FLOATS_PER_VERTEX floats each. */
    private void writeQuad(FloatBuffer out, int i, float originX, float originY, float light)
    {
        float t = clamp01(age[i] / life[i]);
        float radius = currentSize(i);
        // Render axes put height in the middle: (x - originX, h, y - originY).
        float rx = px[i] - originX;
        float ry = ph[i];
        float rz = py[i] - originY;
        int k = kind[i];
        float nx, ny, nz;
        float cr, cg, cb, ca;
        if (k == SMOKE) {
            // For smoke the vector carries the seed and a rotation angle that grows by spin per
            // second; for sparks it carries the streak offset.
            nx = seed[i];
            ny = seed[i] * 6.2832f + spin[i] * age[i];
            nz = 0f;
            // The emissive glow is added on top of the lit colour and decays with age; light
            // scales only the base colour.
            float glow = glowFade[i] > 0f ? (float) Math.exp(-age[i] / glowFade[i]) : 0f;
            cr = r1[i] * light + r0[i] * glow;
            cg = g1[i] * light + g0[i] * glow;
            cb = b1[i] * light + b0[i] * glow;
            // Smoke fades in over the first 12% of life and fades out from fadeOut to the end of
            // life.
            float fadeIn = smoothstep(0f, 0.12f, t);
            float fadeAway = 1f - smoothstep(fadeOut[i], 1f, t);
            ca = alpha[i] * fadeIn * fadeAway;
        } else {
            // The fade-in here lasts 0.03 s of age, not a fraction of life; lifetimes under 0.02 s
            // skip it.
            float fadeIn = life[i] < 0.02f ? 1f : smoothstep(0f, 0.03f, age[i]);
            float intensity = alpha[i] * fadeIn * (1f - smoothstep(fadeOut[i], 1f, t));
            if ((flags[i] & FLAG_STROBE) != 0) {
                // pseudo-random on/off flicker, 16 slots per second
                float slot = (float) Math.floor(time * 16f + seed[i] * 37f);
                // The slot changes 16 times per second and the seed shifts each particle's slots;
                // a hashed value above 0.45 leaves the particle on, otherwise it drops to 6%.
                float h = fract((float) Math.sin(slot * 12.9898f + seed[i] * 78.233f) * 43758.547f);
                intensity *= h > 0.45f ? 1f : 0.06f;
            }
            // pow(t, 0.7) reaches the end colour sooner than a linear blend would: at t 0.5 it is
            // already about 0.62.
            float ct = (float) Math.pow(t, 0.7);
            cr = (r0[i] + (r1[i] - r0[i]) * ct) * intensity;
            cg = (g0[i] + (g1[i] - g0[i]) * ct) * intensity;
            cb = (b0[i] + (b1[i] - b0[i]) * ct) * intensity;
            // For non-smoke kinds the fourth channel is the hot-core weight, not opacity.
            ca = hot[i] * intensity;
            if (k == SPARK) {
                // streak vector along the velocity, in render axes
                float len = streakLength(i);
                float speed = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i] + vh[i] * vh[i]);
                if (len > 0f && speed > 0.0001f) {
                    // Scaling the velocity by len / speed gives a vector of length len along the
                    // travel direction, in render order (x, h, y).
                    float f = len / speed;
                    nx = vx[i] * f;
                    ny = vh[i] * f;
                    nz = vy[i] * f;
                } else {
                    nx = ny = nz = 0f;
                }
            } else {
                // Non-smoke kinds other than SPARK, such as FLAME, get the smoke-style seed and
                // rotation values.
                nx = seed[i];
                ny = seed[i] * 6.2832f + spin[i] * age[i];
                nz = 0f;
            }
        }
        // Kind is written as a float in every vertex.
        float kindValue = k;
        // All four corners share position, colour and radius; only the corner offsets differ from
        // vertex to vertex.
        for (float[] corner : CORNERS) {
            out.put(rx).put(ry).put(rz);
            out.put(nx).put(ny).put(nz);
            out.put(cr).put(cg).put(cb).put(ca);
            out.put(corner[0]).put(corner[1]).put(radius).put(kindValue);
        }
    }

    /** Scene brightness from the sun uniforms, used to light smoke. */
    private static float sceneLight()
    {
        try {
            // Missing uniform state or a buffer that is too short ends in the catch and falls back
            // to 0.6.
            FloatBuffer sun = StateUniformManager.get().getSunData();
            // Channel 1 times 4 plus 0.3, clamped to 0..1, weights the sun term.
            float sunUp = Math.max(0f, Math.min(1f, sun.get(1) * 4f + 0.3f));
            // Channels 4-6 and 8-10 are each reduced to one value with the standard luma weights.
            float sunLum = 0.299f * sun.get(4) + 0.587f * sun.get(5) + 0.114f * sun.get(6);
            float ambLum = 0.299f * sun.get(8) + 0.587f * sun.get(9) + 0.114f * sun.get(10);
            // Clamped to 0.05..1.1; e.g. ambient 0.2 and sun 0.8 at full weight give 0.28 + 0.48 =
            // 0.76.
            return Math.max(0.05f, Math.min(1.1f, ambLum * 1.4f + sunLum * sunUp * 0.6f));
        }
        catch (Throwable t) {
            return 0.6f;
        }
    }

    /**
     * Uniform in [-amount, amount).
     */
    private float jitter(float amount) { return (random.nextFloat() * 2f - 1f) * amount; }
    static float mix(float a, float b, float t) { return a + (b - a) * t; }
    static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    static float smoothstep(float e0, float e1, float x)
    {
        // Example: smoothstep(0, 0.12, 0.03) has t 0.25 and returns 0.25 × 0.25 × 2.5 ≈ 0.156.
        float t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3f - 2f * t);
    }

    private static float fract(float v) { return v - (float) Math.floor(v); }
    /**
     * Used for wind; e.g. clampAbs(-14, 10) is -10.
     */
    private static float clampAbs(float v, float max) { return v > max ? max : v < -max ? -max : v; }

    /** Per-frame particle source; returning false removes it. */
    public interface Emitter
    {
        /**
         * Called on the render thread once per frame, after particles are stepped; indices from
         * spawn are only meaningful during this call.
         */
        boolean update(SkyFX fx, float dt);
    }
}
