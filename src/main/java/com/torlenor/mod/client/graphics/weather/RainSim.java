/*
 * Runs a water-runoff simulation on the GPU over a square grid that stays centred on the player,
 * driven once per frame through update. While rain falls, or for a minute after, update re-centres
 * the grid in 64-texel jumps by shifting the live state. It rebuilds the terrain target from the
 * caller's textures when the grid moves or the terrain version changes, then runs up to four fixed
 * steps. Each step draws a full-grid quad twice: prep reads the live state and terrain into the
 * prep target, and step reads all three into the spare state buffer, which then becomes live. All
 * passes share uniform buffers that setUniforms refills in place, and the GLSL helpers in COMMON
 * read them.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GPU rain-water runoff simulation on a {@value #N}×{@value #N} grid of 3.5 cm cells
 * that follows the player.
 *
 * <p>The state lives in two ping-ponged RGBA32F targets. Each fixed step runs a
 * prep pass and a step pass; a terrain pass rebuilds the terrain target whenever
 * the grid re-centres or the terrain version changes.</p>
 */
public final class RainSim {

    private static final Logger logger = Logger.getLogger(RainSim.class.getName());

    /** State grid edge in texels. */
    public static final int N = 1024;
    /** Metres per state texel. */
    public static final float CELL = 0.035f;
    /** Seconds per simulation step. */
    public static final float STEP = 1f / 120f;
    /** Never catch up by more than four steps per update. */
    private static final int MAX_STEPS = 4;
    /** The grid re-centres in steps of this many texels. */
    private static final int RECENTER = 64;
    private static final int GL_RGBA = 6408;
    private static final int GL_RGBA32F = 34836;

    /** Shared GLSL declarations and helpers for the rain sim shaders. */
    public static final String COMMON = "uniform sampler2D rsState;\nuniform sampler2D rsTerrain;\nuniform vec4 rsGrid;\nuniform vec4 rsOrigin;\nuniform vec4 rsRain;\nuniform vec4 rsFlow;\nuniform vec4 rsShape;\nfloat rsLevel(vec4 terrain, vec4 state) {\n    return terrain.r + state.r - rsShape.x * clamp(state.g, 0.0, 1.0);\n}\nconst ivec2 RS_OFF[8] = ivec2[8](ivec2(1, 0), ivec2(-1, 0), ivec2(0, 1), ivec2(0, -1),\n                                 ivec2(1, 1), ivec2(-1, 1), ivec2(1, -1), ivec2(-1, -1));\nfloat rsPin(float wet) {\n    return mix(rsFlow.z, rsFlow.w, clamp(wet, 0.0, 1.0));\n}\nfloat rsOut(float avail, float dH, int k, float slMax) {\n    if (avail <= 0.0 || dH <= 0.0 || slMax <= 0.0) return 0.0;\n    float dist = k < 4 ? rsGrid.y : rsGrid.y * 1.41421356;\n    float sl = dH / dist;\n    float focus = sl / slMax;\n    focus = pow(focus, 6.0);\n    float u = min(rsFlow.x * avail * sl, rsFlow.y);\n    return avail * u * rsGrid.z / dist * focus;\n}\nfloat rsSlope(float dH, int k) {\n    return max(dH, 0.0) / (k < 4 ? rsGrid.y : rsGrid.y * 1.41421356);\n}\nfloat rsNeighbourH(ivec2 c, int k, float tc) {\n    ivec2 nc = c + RS_OFF[k];\n    int n = int(rsGrid.x);\n    if (nc.x < 0 || nc.y < 0 || nc.x >= n || nc.y >= n) {\n        vec4 tb = texelFetch(rsTerrain, clamp(c - RS_OFF[k], ivec2(0), ivec2(n - 1)), 0);\n        return tb.a > 0.5 ? 2.0 * tc - tb.r : tc;\n    }\n    vec4 tn = texelFetch(rsTerrain, nc, 0);\n    if (tn.a < 0.5) return 1.0e4;\n    return rsLevel(tn, texelFetch(rsState, nc, 0));\n}\nfloat rsHash(vec2 cell, float seed) {\n    uvec2 u = uvec2(ivec2(cell) + ivec2(1048576));\n    uint h = u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ uint(seed) * 0xcb1ab31fu;\n    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;\n    return float(h >> 8) * (1.0 / 16777216.0);\n}\n";

    /**
     * Stays null after a failed construction, and failed then stops any retry.
     */
    private static RainSim instance;
    private static boolean failed;

    /**
     * Written only by the terrain pass and sampled on unit 1 by prep and step.
     */
    private final FBO terrain;
    /**
     * Written by prep and read by step on unit 2 within the same step, so its contents never need
     * to outlive one step.
     */
    private final FBO prep;
    /**
     * A pass cannot read and write the same target, so every pass reads state[current] and writes
     * the other buffer.
     */
    private final FBO[] state = new FBO[2];
    /** Index of the buffer holding the live state; the other is the pass target. */
    private int current;

    /**
     * One pipeline and one queue serve every pass; draw retargets the pipeline each time, so the
     * FBO given at construction only seeds it.
     */
    private final Pipeline pipeline;
    private final Queue queue;
    /**
     * Unit-square projection so the quad in draw covers the whole target.
     */
    private final Matrix ortho = new Matrix();

    private final Program terrainProgram;
    private final Program prepProgram;
    private final Program stepProgram;
    private final Program shiftProgram;
    private final ProgramBindings terrainBindings = new ProgramBindings();
    private final ProgramBindings prepBindings = new ProgramBindings();
    private final ProgramBindings stepBindings = new ProgramBindings();
    private final ProgramBindings shiftBindings = new ProgramBindings();

    /**
     * These buffers are bound by reference once in the constructor; later values reach the shaders
     * only by refilling them in place.
     */
    private final FloatBuffer uGrid = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uOrigin = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uRain = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uFlow = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uShape = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uShift = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uRfGrid = BufferUtil.newFloatBuffer(4);

    /** Cell index of texel (0,0). Sentinel until the first update centres the grid. */
    private int originX = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means no grid has been placed yet, so update skips the shift on the first
     * centring.
     */
    private int originY = Integer.MIN_VALUE;
    /** Floor of the player's height at the last re-grid. */
    private float baseHeight;
    /**
     * -1 forces a terrain pass on the first running update; the first re-centre forces one anyway.
     */
    private int terrainVersion = -1;
    private boolean running;
    /**
     * Seconds without rain while running; any rainy update resets it.
     */
    private float idleSeconds;
    /**
     * Time below one STEP carried into the next update.
     */
    private float stepDebt;
    /** Step counter passed to the shaders as a hash seed. */
    private int stepIndex;

    private RainSim() {
        terrain = newTarget();
        prep = newTarget();
        state[0] = newTarget();
        state[1] = newTarget();

        terrainProgram = Program.load("program.modRainSimTerrain");
        prepProgram = Program.load("program.modRainSimPrep");
        stepProgram = Program.load("program.modRainSimStep");
        shiftProgram = Program.load("program.modRainSimShift");
        // Any throw here or in newTarget is caught by getInstance and disables the sim.
        if (terrainProgram == null || prepProgram == null || stepProgram == null || shiftProgram == null) {
            throw new IllegalStateException("rain sim programs missing");
        }
        // Sampler units match the texture slots in draw: 0 state, 1 terrain, 2 prep; the terrain
        // pass reuses slots 0 and 1 for grid and heights.
        sampler(terrainProgram, terrainBindings, "gpRfTex", 0);
        sampler(terrainProgram, terrainBindings, "rsHeights", 1);
        floats(terrainProgram, terrainBindings, "gpRfGrid", uRfGrid);
        floats(terrainProgram, terrainBindings, "rsGrid", uGrid);
        floats(terrainProgram, terrainBindings, "rsOrigin", uOrigin);
        // Prep and step take the same uniform set, so both pairs go through one loop.
        for (Object[] pb : new Object[][] { { prepProgram, prepBindings }, { stepProgram, stepBindings } }) {
            Program p = (Program) pb[0];
            ProgramBindings b = (ProgramBindings) pb[1];
            sampler(p, b, "rsState", 0);
            sampler(p, b, "rsTerrain", 1);
            floats(p, b, "rsGrid", uGrid);
            floats(p, b, "rsOrigin", uOrigin);
            floats(p, b, "rsRain", uRain);
            floats(p, b, "rsFlow", uFlow);
            floats(p, b, "rsShape", uShape);
        }
        sampler(stepProgram, stepBindings, "rsPrep", 2);
        sampler(shiftProgram, shiftBindings, "rsState", 0);
        floats(shiftProgram, shiftBindings, "rsShift", uShift);

        pipeline = new Pipeline(state[0]);
        queue = new Queue(1, false);
        pipeline.addQueue(0, queue);
        ortho.orthoProjection(0f, 1f, 0f, 1f, -1f, 1f);

        // Empties both state buffers so the first step reads no stale water.
        clearState();
        logger.info("RainSim: " + N + "x" + N + " cells of " + CELL + " m ready");
    }

    private static FBO newTarget() {
        FBO fbo = new FBO(N, N, false, true, false, false, false, GL_RGBA,
                new int[] { GL_RGBA32F });
        // A failed init throws, which getInstance turns into a disabled sim.
        if (!fbo.init()) throw new IllegalStateException("rain sim target init failed");
        return fbo;
    }

    private static void sampler(Program program, ProgramBindings bindings, String name, int unit) {
        Uniform u = program.getUniformByName(name);
        // A uniform the program does not expose, for example one the GLSL compiler dropped as
        // unused, is skipped instead of failing.
        if (u != null) bindings.bindUniformSampler(u.getLocation(), unit);
    }

    private static void floats(Program program, ProgramBindings bindings, String name, FloatBuffer values) {
        Uniform u = program.getUniformByName(name);
        // Binds the buffer itself rather than its current values; see fill.
        if (u != null) bindings.bindUniformFloat(u, values);
    }

    /** Lazy and one-shot: a failure logs once and the mod runs without water. */
    public static RainSim getInstance() {
        // After a failure, callers always get null.
        if (instance == null && !failed) {
            try {
                instance = new RainSim();
            } catch (Throwable t) {
                failed = true;
                logger.log(Level.WARNING, "RainSim: unavailable, no running rain water", t);
            }
        }
        return instance;
    }

    public Texture stateTexture() {
        // The live buffer flips after every step and shift, so callers should fetch this each
        // frame rather than keep it.
        return state[current].getTexture();
    }

    public boolean running() {
        return running;
    }

    public int originX() {
        return originX;
    }

    public int originY() {
        return originY;
    }

    /**
     * Advance the sim.
     *
     * @param dt      seconds since the last update
     * @param rain    current rain strength
     * @param playerX player x; the grid re-centres every {@value #RECENTER} texels
     * @param playerY player y
     * @param playerH player height, floored into the base height on a re-grid
     * @param grid    texture sampled as {@code gpRfTex} by the terrain pass
     * @param heights texture sampled as {@code rsHeights} by the terrain pass
     * @param rfGrid  values for {@code gpRfGrid}
     * @param version terrain version; the terrain pass re-runs whenever it changes
     */
    public void update(float dt, float rain, float playerX, float playerY, float playerH,
                       Texture grid, Texture heights, FloatBuffer rfGrid, int version) {
        // Running starts with the rain and stops a minute after it ends.
        if (rain > 0f) {
            idleSeconds = 0f;
            if (!running) {
                // Nothing is preserved across an off.
                clearState();
                running = true;
            }
        } else if (running) {
            // dt adds up only while running, so the minute counts from the first dry update.
            idleSeconds += dt;
            if (idleSeconds > 60f) {
                running = false;
                // Returns before any step, leaving the state as it is until the next rain clears
                // it.
                return;
            }
        }
        if (!running) return;

        // Snaps the player's cell to a multiple of RECENTER and backs off half the grid. At
        // playerX = 10 m: 10 / 0.035 = 285.7, floor 285, floorDiv(285, 64) = 4, 4 × 64 − 512 =
        // −256, so the player sits at texel 541, inside the central band 512–575. floorDiv keeps
        // negative cells snapping downward too.
        int ox = Math.floorDiv((int) Math.floor(playerX / CELL), RECENTER) * RECENTER - N / 2;
        int oy = Math.floorDiv((int) Math.floor(playerY / CELL), RECENTER) * RECENTER - N / 2;
        boolean recentred = (ox != originX || oy != originY);
        if (recentred) {
            // Shift runs before the origin changes, so the delta is new minus old origin in
            // texels.
            if (originX != Integer.MIN_VALUE) shift(ox - originX, oy - originY);
            originX = ox;
            originY = oy;
            // baseHeight changes only on a re-centre, not on a terrain version change.
            baseHeight = (float) Math.floor(playerH);
        }
        // Any re-grid or terrain change re-runs the terrain pass in full.
        if (recentred || version != terrainVersion) {
            terrainVersion = version;
            uRfGrid.clear();
            // Absolute gets leave rfGrid's position unchanged; rewind lets the binding read all
            // four values.
            uRfGrid.put(rfGrid.get(0)).put(rfGrid.get(1)).put(rfGrid.get(2)).put(rfGrid.get(3)).rewind();
            // Of the refilled buffers the terrain pass binds only uGrid and uOrigin, so zero rain
            // and speed matter just for rsOrigin.w; the seed is the previous stepIndex.
            setUniforms(0f, 0f);
            // Runs after any shift, so the terrain target matches the current origin before the
            // steps below read it.
            draw(terrainProgram, terrainBindings, grid, heights, null, this.terrain);
        }

        // Fixed-step accumulator, capped at MAX_STEPS steps per update.
        float intensity = Math.max(0f, SkloGraphics.rainFlowIntensity);
        float speed = Math.max(0.05f, SkloGraphics.rainFlowSpeed);
        // Rain above 2 is clipped before scaling, and a negative intensity setting is raised to
        // zero.
        float r = Math.min(rain, 2f) * intensity;
        // At dt = 0.02 s with no debt, 0.02 / (1/120) gives 2 steps and about 0.0033 s carried
        // over. A long stall is clamped to four steps' worth, dropping the excess instead of
        // running a burst of catch-up steps.
        stepDebt = Math.min(stepDebt + dt, MAX_STEPS * STEP);
        int steps = (int) (stepDebt / STEP);
        stepDebt -= steps * STEP;
        for (int i = 0; i < steps; i++) {
            // Hash seed, wrapped to 20 bits.
            stepIndex = (stepIndex + 1) & 0xFFFFF;
            // Refilled every step because stepIndex changes.
            setUniforms(r, speed);
            int next = 1 - current;
            // Prep must be drawn before step samples it; both read the same live state, and only
            // step writes the spare buffer.
            draw(prepProgram, prepBindings, state[current].getTexture(), terrain.getTexture(), null, prep);
            draw(stepProgram, stepBindings, state[current].getTexture(), terrain.getTexture(), prep.getTexture(), state[next]);
            current = next;
        }
    }

    private void setUniforms(float rain, float speed) {
        fill(uGrid, N, CELL, STEP, stepIndex);
        // rsOrigin.w carries the wet decay rate, chosen by whether this pass has rain.
        fill(uOrigin, originX, originY, baseHeight, wetDecay(rain));
        float[] r = rainUniform(rain);
        fill(uRain, r[0], r[1], r[2], r[3]);
        float[] f = flowUniform(speed);
        fill(uFlow, f[0], f[1], f[2], f[3]);
        float[] sh = shapeUniform();
        fill(uShape, sh[0], sh[1], sh[2], sh[3]);
    }

    public static float[] shapeUniform() {
        // Only x is used, as the weight rsLevel subtracts per unit of the clamped green channel.
        return new float[] { 1.5e-3f, 0f, 0f, 0f };
    }

    /** Decay rate while raining and once the rain stops. */
    public static float wetDecay(float rain) {
        return rain > 0f ? 0.025f : 0.05f;
    }

    public static float[] rainUniform(float rain) {
        // Only y and w depend on rain. At rain = 1, y = 0.0018 × (0.8 + 0.3) = 0.00198; rain is
        // clamped at 1.5 here, so y never exceeds 0.00225.
        return new float[] {
            0f, rain > 0f ? 0.0018f * (0.8f + 0.3f * Math.min(rain, 1.5f)) : 0f, 1.2e-4f,
            rain > 0f ? 0.20f : 0.35f
        };
    }

    public static float[] flowUniform(float speed) {
        // In rsOut, x scales velocity and y caps it; z and w are the ends rsPin mixes by wetness,
        // dry giving z and fully wet giving w. The 0.05 floor on speed in update keeps x at least
        // 83.35 during steps.
        return new float[] { 1667f * speed, 1.05f, 3.5e-4f, 8e-5f };
    }

    /** Carry the live state across a re-grid. */
    private void shift(int dx, int dy) {
        // rsShift holds the texel delta and the grid edge.
        fill(uShift, dx, dy, N, 0f);
        int next = 1 - current;
        draw(shiftProgram, shiftBindings, state[current].getTexture(), null, null, state[next]);
        current = next;
    }

    /** Shifts both buffers by more than the grid size to empty them. */
    private void clearState() {
        fill(uShift, 4 * N, 4 * N, N, 0f);
        // The first pass writes buffer 1 from 0 and the second writes 0 from 1, so both end empty
        // whichever was live.
        for (int i = 0; i < 2; i++) draw(shiftProgram, shiftBindings, state[i].getTexture(), null, null, state[1 - i]);
        current = 0;
    }

    private void draw(Program program, ProgramBindings bindings, Texture stateTex, Texture terrainTex, Texture prepTex, FBO target) {
        queue.setProjectionMatrix(ortho);
        queue.setViewMatrix(null);
        Primitive p = queue.reservePrimitive();
        // Starts from default state each call, then forces opaque blending and no depth test or
        // write so every texel is overwritten.
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        // Two triangles in a strip cover the unit square, which with the N × N viewport gives one
        // fragment per texel.
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.texture[0] = stateTex;
        p.texture[1] = terrainTex;
        p.texture[2] = prepTex;
        p.blendmode = Primitive.BlendMode.OPAQUE;
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.program = program;
        p.bindings = bindings;
        queue.queue(p, null);
        pipeline.setViewport(0, 0, N, N);
        pipeline.setTarget(target);
        // The target is set just before flush renders the pass; clearing the queue keeps this
        // primitive out of the next pass.
        pipeline.flush();
        queue.clear();
    }

    private static void fill(FloatBuffer b, float x, float y, float z, float w) {
        // Leaves position 0 and limit 4, the range the bound uniform reads.
        b.clear();
        b.put(x).put(y).put(z).put(w);
        b.rewind();
    }
}
