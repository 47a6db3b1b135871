/*
 * Builds and serves a per-texel terrain horizon field for sun shadows from the player's
 * surroundings: heights are sampled into three nested grids, the sun ray is marched through them,
 * and each texel stores the highest obstruction projected back to it along with its distance.
 * prepareFrame runs every frame on the rendering thread; it hands a Job to a worker pool through
 * schedule, picks up the volatile finished Result, uploads it one cascade per frame with
 * uploadNextLevel, and fills the uniform buffers that bindUniforms and bindTextures later hand to
 * a shader. A new field is written into the half of each texture not being shown, and the halves
 * then swap and crossfade. Worker threads only touch Job, Grid and Result objects, plus the
 * volatile busy and finished fields.
 */
package com.torlenor.mod.client.graphics.shadow;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TimeSpeed;
import com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement;
import com.torlenor.mod.client.graphics.sky.MoonLight;
import com.torrodex.client.game.DistantTerrainDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Horizon shadows cast by the terrain.
 *
 * Three cascades of heights, centered on the player, are sampled from the near
 * and distant terrain buffers; for every texel the sun ray is marched through
 * them and the highest obstruction above the ray is stored. The field is
 * rebuilt on worker threads, uploaded one cascade per frame into the unused
 * half of each texture, and crossfaded against the previous half.
 */
public final class TerrainShadows {
    private static final Logger logger = Logger.getLogger(TerrainShadows.class.getName());

    /** Cascades. */
    static final int LEVELS = 3;
    /** Texels per cascade side. */
    static final int SIZE = 512;
    /** Texel size per cascade, metres. */
    private static final float[] TEXEL = {8f, 32f, 64f};
    /** Per-cascade stability snap: keep origins multiples of this many texels. */
    private static final int SNAP_TEXELS = 16;
    /** Texture units of the cascades. */
    private static final int[] TEXTURE_UNIT = {11, 12, 13};

    // -- March -------------------------------------------------------------
    /** Within this many tiles of the player the near buffer is used, blended
     *  into the distant one over the last NEAR_BLEND_TILES. */
    private static final float NEAR_TILES = 120f;
    /**
     * Example: at 108 tiles from the player the near weight is 1 - (108 - 96) / 24 = 0.5, so
     * height() returns the average of the near and distant values.
     */
    private static final float NEAR_BLEND_TILES = 24f;
    /** Reach, metres. */
    private static final float MAX_MARCH = 24000f;
    /** Growth factor of the march step. */
    private static final float STEP_GROWTH = 1.04f;

    /** The march starts this far below the texel's own height. */
    private static final float BELOW_GROUND = 60f;

    /** Cap of the crease allowance, in texels. */
    private static final float MAX_CREASE_TEXELS = 1f;

    // -- Timing ------------------------------------------------------------
    private static final float FADE_SECONDS = 2.5f;
    /** Time for the shadows to fade fully in or out. */
    private static final float VISIBILITY_SECONDS = 1.5f;

    /** Sun movement beyond this cosine triggers a rebuild. */
    private static final float SUN_MOVE_COS = 0.99999046f;
    /** Sun drift beyond this cosine makes the shown field stale. */
    private static final float SUN_STALE_COS = 0.9975641f;
    /** The same pair while TimeSpeed is running. */
    private static final float SUN_MOVE_COS_FAST = 0.9999995f;
    /**
     * These are used instead of the pair above while TimeSpeed.isRunning(), for both the rebuild
     * test in needsRecompute and the staleness test in staleCos.
     */
    private static final float SUN_STALE_COS_FAST = 0.9063078f;
    /** Recenter threshold, metres. */
    private static final float RECENTER_METRES = 256f;
    /** Full refresh interval. */
    private static final long REFRESH_NANOS = 20_000_000_000L;

    /**
     * Created on the first call and kept for the life of the process, together with its worker
     * pool.
     */
    public static TerrainShadows getInstance() {
        if (instance == null) instance = new TerrainShadows();
        return instance;
    }
    private static TerrainShadows instance;

    // -----------------------------------------------------------------------
    // GL-thread state
    // -----------------------------------------------------------------------
    /** One texture per cascade, holding two halves side by side: an update
     *  writes the half that is not the new one. */
    private final int[] textures = new int[LEVELS];
    /**
     * Set once by ensureTextures on any creation error; it switches the feature off for good,
     * because prepareFrame returns early and ensureTextures never tries again.
     */
    private boolean texturesFailed;
    /**
     * Holds exactly one cascade, SIZE * SIZE texels of four floats, which is the amount
     * uploadNextLevel copies per frame.
     */
    private final FloatBuffer uploadBuffer = BufferUtil.newFloatBuffer(SIZE * SIZE * 4);

    /**
     * Index, 0 or 1, of the texture half holding the most recent complete field; the other half
     * holds the previous field that the crossfade starts from.
     */
    private int newHalf = 1;
    /**
     * newValid becomes true after the first full upload; oldValid is true only when the previous
     * field was shown and its sun was close to the new one, so blending the two makes sense.
     */
    private boolean oldValid, newValid;
    /** Per half, per cascade: texture origins. */
    private final float[][] halfOrigin = new float[2][LEVELS * 2];
    /**
     * Sun direction of the field in the new half, compared against the live sun to judge staleness
     * and against pending results to detect jumps.
     */
    private final float[] shownSun = new float[3];
    private long fadeStart;
    /**
     * Crossfade position from 0 to 1; while below 1, uploads and new schedules wait, because the
     * next upload would overwrite the half being faded from.
     */
    private float fade = 1f;
    /**
     * Fades in and out over VISIBILITY_SECONDS and scales both the published strength and
     * params2.w.
     */
    private float visibility;
    private long lastFrameNanos;

    /**
     * A finished Result that is being uploaded; pendingLevel is the next cascade to upload, from 0
     * to LEVELS - 1.
     */
    private Result pending;
    private int pendingLevel;
    private final float[] requestedSun = new float[3];
    /**
     * NaN until the first schedule, which makes needsRecompute request the first build. These
     * fields record the sun, position and time of the last request, not of the shown field.
     */
    private float requestedX = Float.NaN, requestedY = Float.NaN;
    private long requestedAt;

    private boolean loggedFailure;
    /**
     * Written on the rendering thread and volatile, so other threads read the latest value.
     */
    private volatile boolean active;
    private volatile float strength;

    /** Per cascade: old origin, then new origin, minus render origin (2 comps each). */
    private final FloatBuffer[] originBuffer = new FloatBuffer[LEVELS];
    private final FloatBuffer texelBuffer = BufferUtil.newFloatBuffer(4);
    /** x new half, y fade, z tan(penumbra), w net strength. */
    private final FloatBuffer paramsBuffer = BufferUtil.newFloatBuffer(4);
    /** x reserved, y bias, z fixed 0.35, w visibility. */
    private final FloatBuffer params2Buffer = BufferUtil.newFloatBuffer(4);

    // -----------------------------------------------------------------------
    // Compute
    // -----------------------------------------------------------------------
    private final ExecutorService pool;
    /**
     * Number of row workers per computation; runRows splits each pass into this many parts.
     */
    private final int threads;
    private volatile boolean busy;
    /**
     * Written by a worker at the end of compute and taken, then cleared, by prepareFrame when
     * nothing else is pending.
     */
    private volatile Result finished;

    private TerrainShadows() {
        for (int c = 0; c < LEVELS; c++) originBuffer[c] = BufferUtil.newFloatBuffer(4);
        // Half the processors, clamped to 1..3: 8 processors give 3 workers, 2 processors give 1.
        threads = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 2));
        // One thread more than the row workers, because the thread running compute blocks in
        // invokeAll while the other threads process the rows. Daemon, minimum-priority threads
        // keep the work in the background and do not hold up JVM exit.
        pool = Executors.newFixedThreadPool(threads + 1, new ThreadFactory() {
            private int n;

            @Override public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SkloGraphics-TerrainShadows-" + n++);
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
    }

    /** Per-frame update: uploads finished work, schedules rebuilds and publishes the uniforms. */
    public void prepareFrame(World world, float renderOriginX, float renderOriginY) {
        if (!SkloGraphics.useTerrainShadows || world == null || texturesFailed) {
            active = false;
            return;
        }
        try {
            // The light vector's Y and Z are swapped, and Z is negated, so that sy is the upward
            // component and (sx, sz) maps to the world x, y plane used by the height grids.
            RenderVector sv = MoonLight.lightVector(Weather.getInstance().sky);
            float sx = sv.getX(), sy = -sv.getZ(), sz = sv.getY();
            float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // A zero-length light vector has no direction to march along, so shadows are switched
            // off for this frame.
            if (len < 1e-6f) { active = false; return; }
            sx /= len; sy /= len; sz /= len;

            Result done = finished;
            // A new result is taken only once the previous one has been fully uploaded, so two
            // results never mix cascades.
            if (done != null && pending == null) { finished = null; pending = done; pendingLevel = 0; }
            // A result for a sun far from the shown one is a jump: fade out before uploading it.
            boolean collapsed = pending != null && pendingLevel == 0 && newValid
                    && dot(shownSun, pending.sun[0], pending.sun[1], pending.sun[2]) < staleCos();
            // One cascade per frame.
            if (pending != null && fade >= 1f && !(collapsed && visibility > 0f))
                uploadNextLevel();

            float px = world.getPlayerPosX(), py = world.getPlayerPosY();
            // A rebuild is started only when no work is running, waiting or uploading, when no
            // crossfade is in progress and when the sun is above the horizon (sy > 0). This keeps
            // at most one computation in flight.
            if (!busy && pending == null && finished == null && fade >= 1f
                    && sy > 0f && needsRecompute(sx, sy, sz, px, py)) {
                schedule(world, sx, sy, sz, px, py);
            }

            updateFade();
            // The shown field counts as stale when the live sun has drifted past staleCos() from
            // the sun the field was built for; shadows then fade out until a fresh field arrives.
            boolean stale = !newValid || dot(shownSun, sx, sy, sz) < staleCos();
            // Allows a small margin below the horizon, so a shown field can still be used just
            // after sunset even though no new one is scheduled.
            active = !stale && sy > -0.02f;
            long now = System.nanoTime();
            // Zero on the first frame; capped at 0.25 s, so a long stall changes visibility by at
            // most a sixth. At 60 frames per second the step is about 0.0167 / 1.5 = 0.011.
            float dt = lastFrameNanos == 0L ? 0f : Math.min(0.25f, (now - lastFrameNanos) / 1e9f);
            lastFrameNanos = now;
            float rate = dt / VISIBILITY_SECONDS;
            visibility = active && !collapsed ? Math.min(1f, visibility + rate)
                                              : Math.max(0f, visibility - rate);
            // Strength is the product of the configured strength, the cloud fade factor from
            // SunShadows and the current visibility.
            strength = SkloGraphics.terrainShadowStrength * SunShadows.cloudShadowFadeFactor() * visibility;
            publishUniforms(renderOriginX, renderOriginY);
        } catch (Throwable t) {
            // Never leave the flag raised after a partial update.
            active = false;
            // Resetting visibility and params.w, the published strength, makes the shader see zero
            // strength from the buffers already bound. The failure is logged once, and later
            // frames still try again.
            visibility = 0f;
            paramsBuffer.put(3, 0f);
            if (!loggedFailure) {
                loggedFailure = true;
                logger.severe("TerrainShadows: frame update failed, terrain shadows off: " + t);
            }
        }
    }

    /**
     * Cosine limit between the shown sun and the live or pending sun; below it, the two fields are
     * too far apart to blend or to show.
     */
    private static float staleCos() { return TimeSpeed.isRunning() ? SUN_STALE_COS_FAST : SUN_STALE_COS; }

    private boolean needsRecompute(float sx, float sy, float sz, float px, float py) {
        // True until the first request has been made.
        if (Float.isNaN(requestedX)) return true;
        if (dot(requestedSun, sx, sy, sz) < (TimeSpeed.isRunning() ? SUN_MOVE_COS_FAST : SUN_MOVE_COS)) return true;
        float dx = px - requestedX, dy = py - requestedY;
        // Compared with squared distances to avoid a square root: moving more than 256 m from the
        // last requested position forces a rebuild.
        if (dx * dx + dy * dy > RECENTER_METRES * RECENTER_METRES) return true;
        // Even with no change, the field is rebuilt every 20 seconds, which picks up terrain that
        // has loaded in since the last build.
        return System.nanoTime() - requestedAt > REFRESH_NANOS;
    }

    private void schedule(World world, float sx, float sy, float sz, float px, float py) {
        // The request is recorded before the work runs, so needsRecompute measures later changes
        // against what was asked for, even if the computation fails.
        requestedSun[0] = sx; requestedSun[1] = sy; requestedSun[2] = sz;
        requestedX = px; requestedY = py; requestedAt = System.nanoTime();
        // The world, position and sun are captured into an immutable Job, so the worker never
        // reads values the rendering thread is still changing.
        final Job job = new Job(world, px, py, sx, sy, sz);
        busy = true;
        pool.submit(new Runnable() {
            @Override public void run() {
                try {
                    finished = compute(job);
                } catch (Throwable t) {
                    // Leave the previous field untouched.
                    if (!loggedFailure) {
                        loggedFailure = true;
                        logger.severe("TerrainShadows: computation failed, keeping the previous result: " + t);
                    }
                } finally {
                    // Cleared in finally, so a failed computation still lets prepareFrame schedule
                    // again.
                    busy = false;
                }
            }
        });
    }

    private void updateFade() {
        if (fade >= 1f) return;
        // Linear ramp over FADE_SECONDS from fadeStart; 1.25 s after a swap, fade is 0.5.
        fade = Math.min(1f, (System.nanoTime() - fadeStart) / (FADE_SECONDS * 1e9f));
    }

    private static float dot(float[] a, float x, float y, float z) { return a[0] * x + a[1] * y + a[2] * z; }

    // -----------------------------------------------------------------------
    // Textures
    // -----------------------------------------------------------------------
    private boolean ensureTextures() {
        // Texture ids from glGenTextures are nonzero, so a nonzero first id means all three
        // textures exist.
        if (textures[0] != 0) return true;
        // Never retry after a failure.
        if (texturesFailed) return false;
        try {
            // Drain stale errors.
            for (int i = 0; i < 16 && GL11.glGetError() != GL11.GL_NO_ERROR; i++) { }
            for (int c = 0; c < LEVELS; c++) {
                int id = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Twice as wide as a cascade, so that both halves of one cascade live side by side
                // in one 32-bit float RGBA texture; no data is supplied, only storage is
                // allocated.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, SIZE * 2, SIZE,
                        0, GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
                textures[c] = id;
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            int err = GL11.glGetError();
            // Any GL error marks the feature as failed through the catch below, even if some
            // textures were already created.
            if (err != GL11.GL_NO_ERROR) throw new IllegalStateException("GL error " + err);
            logger.info("TerrainShadows: textures created (" + LEVELS + " levels, " + SIZE + " texels, " + threads + " worker threads)");
            return true;
        } catch (Throwable t) {
            texturesFailed = true;
            active = false;
            logger.severe("TerrainShadows: texture creation failed, terrain shadows off: " + t);
            return false;
        }
    }

    /** Uploads ONE cascade of the pending result; after the last one the halves swap. */
    private void uploadNextLevel() {
        // With no textures the result is dropped; texturesFailed then stops later frames from
        // trying again.
        if (!ensureTextures()) { pending = null; return; }
        // With nothing shown yet, write straight into the new half.
        int half = (!oldValid && !newValid) ? newHalf : 1 - newHalf;
        int c = pendingLevel;
        uploadBuffer.clear();
        uploadBuffer.put(pending.data[c]);
        uploadBuffer.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[c]);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, half * SIZE, 0, SIZE, SIZE,
                GL11.GL_RGBA, GL11.GL_FLOAT, uploadBuffer);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // The origin is stored per half, so the old and new fields can sit at different snapped
        // positions and still be sampled correctly during the fade.
        halfOrigin[half][c * 2] = pending.minX[c];
        halfOrigin[half][c * 2 + 1] = pending.minY[c];
        // The halves swap only after the last cascade, so the shader never sees a field with
        // cascades from different results in the new half.
        if (++pendingLevel < LEVELS) return;

        boolean first = !newValid;
        boolean collapse = TimeSpeed.isRunning();
        // The outgoing field is kept as a blend source only if it was valid and its sun is within
        // staleCos() of the incoming one.
        boolean coherent = newValid
                && dot(shownSun, pending.sun[0], pending.sun[1], pending.sun[2]) >= staleCos();
        // The freshly written half becomes the new half, and the previous new half becomes the old
        // one.
        newHalf = half;
        oldValid = coherent;
        newValid = true;
        shownSun[0] = pending.sun[0];
        shownSun[1] = pending.sun[1];
        shownSun[2] = pending.sun[2];
        pending = null;
        // Crossfade only between two fields for nearby suns, and not while time runs fast.
        if (!first && coherent && !collapse) {
            fade = 0f;
            fadeStart = System.nanoTime();
        } else {
            fade = 1f;
        }
    }

    // -----------------------------------------------------------------------
    // Uniforms
    // -----------------------------------------------------------------------
    private void publishUniforms(float renderOriginX, float renderOriginY) {
        // Index of the old half; when oldValid is false its origins may be outdated, but
        // paramsBuffer.y = 1 means only the new half is shown.
        int o = 1 - newHalf;
        for (int c = 0; c < LEVELS; c++) {
            FloatBuffer b = originBuffer[c];
            b.clear();
            // Origins are published relative to the render origin, which keeps the uniform values
            // small near the camera.
            b.put(halfOrigin[o][c * 2] - renderOriginX);
            b.put(halfOrigin[o][c * 2 + 1] - renderOriginY);
            b.put(halfOrigin[newHalf][c * 2] - renderOriginX);
            b.put(halfOrigin[newHalf][c * 2 + 1] - renderOriginY);
            b.rewind();
        }
        // x,y,z = texel per cascade, w = texels per side.
        texelBuffer.clear();
        texelBuffer.put(TEXEL[0]).put(TEXEL[1]).put(TEXEL[2]).put((float) SIZE);
        texelBuffer.rewind();

        params2Buffer.clear();
        params2Buffer.put(0f); // reserved
        params2Buffer.put(Math.max(0f, SkloGraphics.terrainShadowBias));
        params2Buffer.put(0.35f);
        params2Buffer.put(visibility);
        params2Buffer.rewind();

        paramsBuffer.clear();
        // Written as a float; the shader receives the index 0 or 1 of the new half.
        paramsBuffer.put(newHalf);
        // Without a valid old half there is nothing to blend from.
        paramsBuffer.put(oldValid ? fade : 1f);
        // The penumbra angle becomes a tangent, clamped at 0 degrees; for example, 2 degrees gives
        // about 0.035.
        paramsBuffer.put((float) Math.tan(Math.toRadians(
                Math.max(0f, SkloGraphics.terrainShadowPenumbraDegrees))));
        // Clamped to 0..1 even though the configured strength itself may fall outside that range.
        paramsBuffer.put(Math.max(0f, Math.min(1f, strength)));
        paramsBuffer.rewind();
    }

    public void bindUniforms(Program program, ProgramBindings bindings) {
        // Uniforms the program does not declare come back null; each binding is skipped, so
        // shaders that lack terrain shadows still work.
        if (!SkloGraphics.useTerrainShadows || program == null || bindings == null) return;
        for (int c = 0; c < LEVELS; c++) {
            Uniform tex = program.getUniformByName("gpTerrainShadow" + c);
            // The sampler for cascade c reads from unit TEXTURE_UNIT[c], the same unit that
            // bindTextures binds the texture to.
            if (tex != null) bindings.bindUniformSampler(tex.getLocation(), TEXTURE_UNIT[c]);
            bindFloat(bindings, program.getUniformByName("gpTSOrigin" + c), originBuffer[c]);
        }
        bindFloat(bindings, program.getUniformByName("gpTSTexel"), texelBuffer);
        bindFloat(bindings, program.getUniformByName("gpTSParams"), paramsBuffer);
        bindFloat(bindings, program.getUniformByName("gpTSParams2"), params2Buffer);
    }

    /** Describes the current state and the published uniform values. */
    public String debugState() {
        StringBuilder sb = new StringBuilder();
        sb.append("active=").append(active).append(" visibility=").append(visibility).append(" strength=").append(strength)
                .append(" newValid=").append(newValid).append(" oldValid=").append(oldValid)
                .append(" fade=").append(fade).append(" textures=").append(textures[0])
                .append(" shownSun=").append(shownSun[0]).append(',').append(shownSun[1]).append(',').append(shownSun[2]);
        for (int c = 0; c < LEVELS; c++) {
            sb.append(" origin").append(c).append('=')
              .append(originBuffer[c].get(0)).append(',').append(originBuffer[c].get(1)).append('/')
              .append(originBuffer[c].get(2)).append(',').append(originBuffer[c].get(3));
        }
        sb.append(" params=").append(paramsBuffer.get(0)).append(',').append(paramsBuffer.get(1)).append(',')
          .append(paramsBuffer.get(2)).append(',').append(paramsBuffer.get(3));
        sb.append(" params2=").append(params2Buffer.get(0)).append(',').append(params2Buffer.get(1));
        return sb.toString();
    }

    public boolean hasTextures() {
        // True only once textures exist and at least one full field has been uploaded, so the
        // shader never samples storage that was never written.
        return SkloGraphics.useTerrainShadows && textures[0] != 0 && newValid;
    }

    /**
     * Binds each cascade to its fixed unit; it must run with the same program state that
     * bindUniforms prepared.
     */
    public void bindTextures() {
        if (!hasTextures()) return;
        for (int c = 0; c < LEVELS; c++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + TEXTURE_UNIT[c]);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[c]);
        }
        // The active unit is reset to 0 afterwards, so later binds by other code do not land on
        // the shadow units.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    public void unbindTextures() {
        if (!hasTextures()) return;
        for (int c = 0; c < LEVELS; c++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + TEXTURE_UNIT[c]);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    private static void bindFloat(ProgramBindings bindings, Uniform uniform, FloatBuffer value) {
        if (uniform != null) bindings.bindUniformFloat(uniform, value);
    }

    // -----------------------------------------------------------------------
    // Data
    // -----------------------------------------------------------------------
    private static final class Job {
        /**
         * A snapshot taken on the rendering thread when the work was scheduled; the worker reads
         * the terrain buffers through this world reference.
         */
        final World world;
        final float px, py, sx, sy, sz;

        Job(World world, float px, float py, float sx, float sy, float sz) {
            this.world = world;
            this.px = px;
            this.py = py;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
        }
    }

    private static final class Result {
        /**
         * Per cascade, SIZE * SIZE texels of four floats: obstruction height, its distance, the
         * texel's own height and the crease allowance. minX and minY hold the grid origins, and
         * sun holds the direction used for the march.
         */
        final float[][] data = new float[LEVELS][];
        final float[] minX = new float[LEVELS], minY = new float[LEVELS], sun = new float[3];
    }

    /** Terrain heights of one cascade. */
    private static final class Grid {
        final float minX, minY, texel;
        /**
         * Heights stored row by row: index y * SIZE + x, with texel centres at minX + (x + 0.5) *
         * texel.
         */
        final float[] h = new float[SIZE * SIZE];

        Grid(float minX, float minY, float texel) {
            this.minX = minX; this.minY = minY; this.texel = texel;
        }

        /** Bilinear height at a world position, NaN outside the grid. */
        float sample(float wx, float wy) {
            // Subtracting 0.5 puts texel centres at whole grid coordinates, so a point at the
            // centre of texel (3, 5) samples h exactly.
            float gx = (wx - minX) / texel - 0.5f, gy = (wy - minY) / texel - 0.5f;
            // The upper bound keeps ix + 1 and iy + 1 within the grid; the negated form also
            // returns NaN when the position itself is NaN.
            if (!(gx >= 0f && gy >= 0f && gx <= SIZE - 1.001f && gy <= SIZE - 1.001f)) return Float.NaN;
            int ix = (int) gx, iy = (int) gy;
            float fx = gx - ix, fy = gy - iy;
            int i = iy * SIZE + ix;
            float a = h[i] + (h[i + 1] - h[i]) * fx;
            float b = h[i + SIZE] + (h[i + SIZE + 1] - h[i + SIZE]) * fx;
            return a + (b - a) * fy;
        }
    }

    private Result compute(final Job job) throws Exception {
        // 1. Heights. Cascade origins are snapped to multiples of SNAP_TEXELS texels.
        final Grid[] grids = new Grid[LEVELS];
        for (int c = 0; c < LEVELS; c++) {
            float texel = TEXEL[c];
            float snap = SNAP_TEXELS * texel;
            // Rounds the player position to the nearest multiple of SNAP_TEXELS texels, so small
            // moves do not shift the grid. For cascade 0 (8 m texels, 128 m snap), px = 1000 gives
            // 8 * 128 = 1024.
            float cx = (float) Math.floor(job.px / snap + 0.5) * snap;
            float cy = (float) Math.floor(job.py / snap + 0.5) * snap;
            // For cx = 1024 and 8 m texels, minX = 1024 - 2048 - 4 = -1028, which puts the centre
            // of texel 256 at exactly 1024.
            grids[c] = new Grid(cx - (SIZE / 2) * texel - texel * 0.5f,
                                cy - (SIZE / 2) * texel - texel * 0.5f, texel);
        }
        final NearTerrainDataBuffer near = job.world.getNearTerrainBuffer();
        final DistantTerrainDataBuffer distant = job.world.getDistantTerrainBuffer();
        // runRows returns only once every row is done; the crease pass and the march depend on
        // this, because they read heights from every cascade.
        runRows(new RowTask() {
            @Override public void row(int c, int y) {
                Grid g = grids[c];
                float wy = g.minY + (y + 0.5f) * g.texel;
                int base = y * SIZE;
                for (int x = 0; x < SIZE; x++) {
                    float wx = g.minX + (x + 0.5f) * g.texel;
                    g.h[base + x] = height(near, distant, job.px, job.py, wx, wy);
                }
            }
        });

        // 1b. Crease allowance, finest cascade only.
        final float[] crease = creaseAllowance(grids[0], near, distant, job.px, job.py);

        float maxH = -Float.MAX_VALUE;
        // The largest height across all cascades bounds the terrain anywhere along any ray, and
        // march uses it to stop early; values of -1 for missing terrain also count.
        for (Grid g : grids) for (float v : g.h) if (v > maxH) maxH = v;
        final float maxHeight = maxH;

        final float hl = (float) Math.sqrt(job.sx * job.sx + job.sz * job.sz);
        final float dirX = hl > 1e-5f ? job.sx / hl : 0f, dirY = hl > 1e-5f ? job.sz / hl : 0f;
        // Tangent of the sun's elevation, with the elevation clamped up to at least 0.002 so the
        // march does not run flat. When the sun is almost straight overhead there is no horizontal
        // direction, and 1e6 makes march stop at its first check.
        final float tanSun = hl > 1e-5f ? Math.max(job.sy, 0.002f) / hl : 1e6f;

        // 2. March.
        final Result result = new Result();
        for (int c = 0; c < LEVELS; c++) {
            result.data[c] = new float[SIZE * SIZE * 4];
            result.minX[c] = grids[c].minX;
            result.minY[c] = grids[c].minY;
        }
        result.sun[0] = job.sx; result.sun[1] = job.sy; result.sun[2] = job.sz;
        runRows(new RowTask() {
            @Override public void row(int c, int y) {
                Grid g = grids[c];
                float[] out = result.data[c];
                float wy = g.minY + (y + 0.5f) * g.texel;
                for (int x = 0; x < SIZE; x++) {
                    float wx = g.minX + (x + 0.5f) * g.texel;
                    int i = y * SIZE + x, o = i * 4;
                    // Each cell writes only its own four output slots, so rows handled by
                    // different threads never overlap.
                    march(grids, c, wx, wy, g.h[i], dirX, dirY, tanSun, maxHeight, out, o);
                    out[o + 2] = g.h[i];
                    out[o + 3] = (c == 0) ? crease[i] : 0f;
                }
            }
        });
        return result;
    }

    /** Terrain height at a world position: the near buffer close to the player,
     *  blended into the distant terrain further out; -1 where there is none. */
    static float height(NearTerrainDataBuffer near, DistantTerrainDataBuffer distant, float px, float py, float wx, float wy) {
        // Negative coordinates return -1, the same value used for missing terrain, and are never
        // looked up.
        if (wx < 0f || wy < 0f) return -1f;
        // The factor 0.25 turns metres into tiles, so one tile here is 4 m.
        float dxT = (wx - px) * 0.25f, dyT = (wy - py) * 0.25f;
        float distT = (float) Math.sqrt(dxT * dxT + dyT * dyT);
        float nearW = 1f - clamp((distT - (NEAR_TILES - NEAR_BLEND_TILES)) / NEAR_BLEND_TILES, 0f, 1f);
        float nearH = Float.NaN;
        if (nearW > 0f && near != null) {
            nearH = near.getInterpolatedHeight(wx, wy);
            // The near buffer reports missing data as -1, which becomes NaN here so that it is not
            // blended in as a real height.
            if (nearH == -1f) nearH = Float.NaN;
        }
        // Inside the unblended zone a valid near height is returned without reading the distant
        // buffer.
        if (nearW >= 1f && !Float.isNaN(nearH)) return nearH;
        float farH = distant != null ? DistantTerrainRefinement.heightAt(distant, wx, wy) : -1f;
        // A missing distant height gives the near height unblended, or -1 when the near height is
        // missing too.
        if (Float.isNaN(farH) || farH == -1f) return Float.isNaN(nearH) ? -1f : nearH;
        if (Float.isNaN(nearH)) return farH;
        return farH + (nearH - farH) * nearW;
    }

    /**
     * Per texel, how far the real surface can lie below the bilinear
     * interpolation of the grid: the largest dip of the sampled midpoints
     * under the bilinear surface plus the saddle twist of each cell, capped at
     * MAX_CREASE_TEXELS texels. Only cells within reach of the near buffer are
     * probed; each texel takes the maximum of the up to four cells touching it.
     */
    private static float[] creaseAllowance(Grid g, NearTerrainDataBuffer near, DistantTerrainDataBuffer distant, float px, float py) {
        final int N = SIZE * SIZE;
        float[] cell = new float[N];
        // Reach in metres: 120 tiles at 4 m plus two texels, which is 496 m for 8 m texels. Cells
        // further away keep an allowance of 0.
        float reach = NEAR_TILES * 4f + g.texel * 2f;
        float half = g.texel * 0.5f;
        float cap = g.texel * MAX_CREASE_TEXELS;
        float[] q = new float[9];
        for (int cy = 0; cy < SIZE - 1; cy++) {
            float wy = g.minY + (cy + 0.5f) * g.texel;
            float dY = Math.abs(wy + half - py);
            if (dY > reach) continue;
            for (int cx = 0; cx < SIZE - 1; cx++) {
                // wx, wy is the centre of texel (cx, cy); the cell spans up to the centre of texel
                // (cx + 1, cy + 1), and half = texel / 2 places the middle samples.
                float wx = g.minX + (cx + 0.5f) * g.texel;
                float dX = Math.abs(wx + half - px);
                if (dX > reach || dX * dX + dY * dY > reach * reach) continue;
                int i = cy * SIZE + cx;
                float h00 = g.h[i], h10 = g.h[i + 1];
                float h01 = g.h[i + SIZE], h11 = g.h[i + SIZE + 1];
                // 3x3 samples over the cell: corners from the grid, the rest sampled.
                for (int v = 0; v < 3; v++) {
                    for (int u = 0; u < 3; u++) {
                        // Only the four corners reuse grid heights; the five edge and centre
                        // points are fresh height() calls, which is where the cost of this pass
                        // lies.
                        q[v * 3 + u] = ((u & 1) == 0 && (v & 1) == 0)
                            ? (v == 0 ? (u == 0 ? h00 : h10) : (u == 0 ? h01 : h11))
                            : height(near, distant, px, py, wx + u * half, wy + v * half);
                    }
                }
                float dip = 0f;
                for (int v = 0; v < 3; v++) {
                    float fy = v * 0.5f;
                    for (int u = 0; u < 3; u++) {
                        float fx = u * 0.5f;
                        // Bilinear value of the grid at the sample's fractions; at the corners it
                        // equals the sample, so they add no dip.
                        float grid = (h00 + (h10 - h00) * fx) * (1f - fy) + (h01 + (h11 - h01) * fx) * fy;
                        dip = Math.max(dip, grid - q[v * 3 + u]);
                    }
                }
                float twist = 0f;
                for (int v = 0; v < 2; v++) for (int u = 0; u < 2; u++) {
                    int k = v * 3 + u;
                    // For each of the four sub-squares, |q00 + q11 - q10 - q01| / 4; corners of
                    // 10, 12 / 12, 10 give |20 - 24| / 4 = 1. Index k + 4 is the diagonal
                    // neighbour one row down.
                    twist = Math.max(twist, Math.abs(q[k] + q[k + 4] - q[k + 1] - q[k + 3]) * 0.25f);
                }
                float a = dip + twist;
                // Capped at one texel, which is 8 m for cascade 0; negative sums give 0.
                cell[i] = a > 0f ? Math.min(a, cap) : 0f;
            }
        }
        float[] texel = new float[N];
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            float a = 0f;
            // A texel is a corner of the cells (y - 1 .. y, x - 1 .. x), clamped to 0..SIZE - 2.
            // Edge texels therefore draw on fewer cells, and the corner texel (0, 0) on just one.
            for (int cy = Math.max(0, y - 1); cy <= Math.min(SIZE - 2, y); cy++)
            for (int cx = Math.max(0, x - 1); cx <= Math.min(SIZE - 2, x); cx++)
                a = Math.max(a, cell[cy * SIZE + cx]);
            texel[y * SIZE + x] = a;
        }
        return texel;
    }

    private static void march(Grid[] grids, int c, float wx, float wy, float h0,
                              float dirX, float dirY, float tanSun, float maxHeight, float[] out, int o) {
        // Starting the best value 60 m below the texel's own height means a texel with no higher
        // terrain along the ray stores h0 - 60 at distance 0.
        float best = h0 - BELOW_GROUND, bestD = 0f;
        float texel = grids[c].texel;
        // The first sample is 1.5 texels out, which skips the texel's own footprint; the step
        // begins at 0.75 texel and grows by 4% each step, so sampling thins with distance.
        float d = texel * 1.5f, step = texel * 0.75f;
        int g = c;
        while (d < MAX_MARCH) {
            // Nothing further along can rise above the best so far.
            if (maxHeight - d * tanSun <= best) break;
            float sxw = wx + dirX * d, syw = wy + dirY * d;
            float h = grids[g].sample(sxw, syw);
            // Outside this cascade: continue in the next coarser one.
            while (Float.isNaN(h) && g < LEVELS - 1) {
                g++;
                step = Math.max(step, grids[g].texel * 0.75f);
                h = grids[g].sample(sxw, syw);
            }
            // Past the coarsest grid, which spans 32768 m, the march ends before MAX_MARCH.
            if (Float.isNaN(h)) break;
            // Height of the terrain sample projected back along the sun ray to this texel; the
            // largest such value is the horizon that the texel's surface is compared against.
            float s = h - d * tanSun;
            if (s > best) { best = s; bestD = d; }
            d += step;
            step *= STEP_GROWTH;
        }
        out[o] = best;
        out[o + 1] = bestD;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private interface RowTask {
        void row(int cascade, int y);
    }

    /**
     * Rows of all cascades form one sequence of LEVELS * SIZE = 1536 entries, dealt out in turn.
     * With 3 threads, thread 1 takes rows 1, 4, 7 and so on; row 513 is cascade 1, y = 1.
     */
    private void runRows(final RowTask task) throws Exception {
        List<Callable<Void>> parts = new ArrayList<Callable<Void>>();
        final int total = LEVELS * SIZE;
        for (int t = 0; t < threads; t++) {
            final int first = t;
            parts.add(new Callable<Void>() {
                @Override public Void call() {
                    for (int r = first; r < total; r += threads) task.row(r / SIZE, r % SIZE);
                    return null;
                }
            });
        }
        // With a single part it runs on the calling thread, which avoids handing it to the pool.
        if (parts.size() == 1) { parts.get(0).call(); return; }
        // invokeAll waits for every part, and f.get() rethrows any failure of a part, which then
        // aborts compute.
        for (Future<Void> f : pool.invokeAll(parts)) f.get();
    }
}
