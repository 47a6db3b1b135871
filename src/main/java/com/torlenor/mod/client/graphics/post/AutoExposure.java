/*
 * Measures scene brightness and smooths it into a single exposure value each frame. update()
 * renders the scene through the luminance program into a 128×64 mipmapped float target. It then
 * renders a 1×1 adaptation pass that reads that target plus the previous exposure and writes into
 * the other of two 1×1 float targets, flipping which one is current. Both passes share one
 * Pipeline and one single-primitive Queue through draw(). The per-frame tuning values are
 * rewritten into the adaptation uniform buffers before either pass runs.
 */
package com.torlenor.mod.client.graphics.post;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.sky.MoonLight;
import com.torrodex.client.renderer.Color;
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
 * Adaptive eye / auto-exposure. Each frame this measures the scene's luminance into a downsampled,
 * mipmapped luminance FBO, then adapts a 1×1 exposure value toward it over time using a pair of
 * ping-pong FBOs. The adapted exposure texture is returned to the caller.
 *
 * <p>If its GL resources fail to build, {@link #getInstance()} returns null and stays null.
 */
public final class AutoExposure {

    private static final Logger logger = Logger.getLogger(AutoExposure.class.getName());

    /** Texture unit used for the exposure result. */
    public static final int UNIT = 7;

    /** Luminance that maps to mid exposure. */
    static final float REFERENCE_LUMINANCE = 0.39f;
    /** Log-space dead band around the reference. */
    static final float DEAD_BAND = (float) Math.log(1.9);

    /**
     * Mips halve 128×64 down to 1×1 at level 7, which is why LUM_TOP_LEVEL is 7 and the adaptation
     * shader is handed that level.
     */
    private static final int LUM_W = 128;
    private static final int LUM_H = 64;
    /** Mip level the luminance is fully averaged at (2^7 = 128). */
    private static final float LUM_TOP_LEVEL = 7f;

    /**
     * Pixel format and internal format pairs: the luminance target is two-channel half float, and
     * the exposure targets are single-channel 32-bit float.
     */
    private static final int GL_RG = 0x8227;
    private static final int GL_RG16F = 0x822F;
    private static final int GL_RED = 0x1903;
    private static final int GL_R32F = 0x822E;

    /**
     * failed latches after the first construction error, so getInstance never retries the GL setup
     * and keeps returning null.
     */
    private static AutoExposure instance;
    private static boolean failed;

    private final FBO lumFbo;
    private final FBO[] adapt = new FBO[2];
    /**
     * Starts at 0; update() flips it between 0 and 1 after each adaptation pass.
     */
    private int current; // index of the FBO holding the latest adapted exposure

    /**
     * Built on lumFbo, but draw() sets the real target before every flush.
     */
    private final Pipeline pipeline;
    private final Queue queue;
    private final Program lumProgram;
    private final Program adaptProgram;
    private final ProgramBindings lumBindings = new ProgramBindings();
    private final ProgramBindings adaptBindings = new ProgramBindings();

    /**
     * Unit-square orthographic projection matching the full-screen quad used by both passes.
     */
    private final Matrix ortho = new Matrix();
    /**
     * lumParams is filled once in the constructor; the two adaptParams buffers are refilled on
     * every update().
     */
    private final FloatBuffer lumParams = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer adaptParams = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer adaptParams2 = BufferUtil.newFloatBuffer(4);

    private long lastNanos;
    private boolean first = true;

    /**
     * Every failure throws, and getInstance turns that into a permanent null instance.
     */
    private AutoExposure() {
        // Float RG luminance target, mipmapped.
        this.lumFbo = new FBO(LUM_W, LUM_H, false, true, true, true, false, GL_RG, new int[]{GL_RG16F});
        if (!this.lumFbo.init()) {
            throw new IllegalStateException("exposure luminance FBO init failed");
        }
        for (int i = 0; i < 2; ++i) {
            this.adapt[i] = new FBO(1, 1, false, true, false, false, false, GL_RED, new int[]{GL_R32F});
            if (!this.adapt[i].init()) {
                throw new IllegalStateException("exposure adaptation FBO init failed");
            }
        }
        this.lumProgram = Program.load("program.modExposureLum");
        this.adaptProgram = Program.load("program.modExposureAdapt");
        if (this.lumProgram == null || this.adaptProgram == null) {
            throw new IllegalStateException("exposure programs missing");
        }

        // The bindings keep these buffer references, so update() refills the same buffers instead
        // of rebinding.
        sampler(this.lumProgram, this.lumBindings, "sceneTex", 0);
        floats(this.lumProgram, this.lumBindings, "lumParams", this.lumParams);
        sampler(this.adaptProgram, this.adaptBindings, "lumTex", 0);
        sampler(this.adaptProgram, this.adaptBindings, "prevTex", 1);
        floats(this.adaptProgram, this.adaptBindings, "adaptParams", this.adaptParams);
        floats(this.adaptProgram, this.adaptBindings, "adaptParams2", this.adaptParams2);
        // Rewind puts the position back at 0 after the put, so the bound buffer is read from its
        // start.
        this.lumParams.put(new float[]{LUM_W, LUM_H, 0f, 0f}).rewind();

        this.pipeline = new Pipeline(this.lumFbo);
        this.queue = new Queue(1, false);
        this.pipeline.addQueue(0, this.queue);

        this.ortho.orthoProjection(0f, 1f, 0f, 1f, -1f, 1f);
    }

    /**
     * A uniform the program lacks is skipped silently, so a shader without it still loads.
     */
    private static void sampler(Program p, ProgramBindings b, String name, int unit) {
        Uniform u = p.getUniformByName(name);
        if (u != null) {
            b.bindUniformSampler(u.getLocation(), unit);
        }
    }

    private static void floats(Program p, ProgramBindings b, String name, FloatBuffer buf) {
        Uniform u = p.getUniformByName(name);
        if (u != null) {
            b.bindUniformFloat(u, buf);
        }
    }

    /** Lazy singleton. Returns null (and stays null) if the GL resources fail to build. */
    public static AutoExposure getInstance() {
        // Only the first call, or calls made before any failure, attempt construction.
        if (instance == null && !failed) {
            try {
                instance = new AutoExposure();
            } catch (Throwable t) {
                failed = true;
                logger.log(Level.WARNING, "Auto exposure unavailable", t);
            }
        }
        return instance;
    }

    /**
     * Measure the scene, adapt the exposure, and return a 1×1 RED texture holding the adapted
     * exposure, or {@code null} if no scene texture was given.
     */
    public Texture update(Texture scene, boolean underground) {
        if (scene == null) {
            return null;
        }

        long now = System.nanoTime();
        float dt;
        if (this.first) {
            // Negative dt marks the first frame for the adaptation shader.
            dt = -1f;
        } else {
            // A frame stall is capped, so a 2 s pause counts as 0.5 s and the exposure cannot jump
            // all at once.
            dt = Math.min((now - this.lastNanos) / 1_000_000_000f, 0.5f); // clamp hitch
        }
        this.lastNanos = now;

        // Night factor: 1 at night, 0 by day and underground. Moves the exposure ceiling toward the
        // night maximum.
        float sunNight = 1f - smooth(-0.24f, -0.07f, MoonLight.trueSunY());
        float night = underground ? 0f : Math.max(MoonLight.nightFactor(), sunNight);
        float maxE = Math.max(1f, SkloGraphics.autoExposureMax);
        // The night ceiling is clamped to [1, maxE], so night can only lower the cap. For example,
        // max 4, night max 2 and night 0.5 give 4 + (2 - 4) × 0.5 = 3.
        maxE = maxE + (Math.max(1f, Math.min(SkloGraphics.autoExposureNightMax, maxE)) - maxE) * night;
        // The floor is kept in [0.1, 1], so it never rises above the lowest allowed ceiling of 1.
        float minE = Math.max(0.1f, Math.min(1f, SkloGraphics.autoExposureMin));

        // Clear before the put resets the position to 0, and rewind afterwards lets the shader
        // read all four floats.
        this.adaptParams.clear();
        this.adaptParams.put(new float[]{REFERENCE_LUMINANCE, DEAD_BAND,
                Math.max(0f, SkloGraphics.autoExposureStrength), dt}).rewind();
        this.adaptParams2.clear();
        // Speed has a floor of 0.05, so a zero or negative setting still adapts slowly.
        this.adaptParams2.put(new float[]{minE, maxE,
                Math.max(0.05f, SkloGraphics.autoExposureSpeed), LUM_TOP_LEVEL}).rewind();

        // Luminance measurement: scene → lumFbo (its mip chain is the luminance pyramid).
        draw(this.lumProgram, this.lumBindings, scene, null, this.lumFbo, LUM_W, LUM_H);

        // Adaptation: average(lum mip7) + current adapted → other adapted FBO.
        int next = 1 - this.current;
        draw(this.adaptProgram, this.adaptBindings, this.lumFbo.getTexture(),
             this.adapt[this.current].getTexture(), this.adapt[next], 1, 1);
        this.current = next;

        this.first = false;
        // After the swap, current indexes the texture that was just written.
        return this.adapt[this.current].getTexture();
    }

    private void draw(Program program, ProgramBindings bindings, Texture source, Texture previous,
                      FBO target, int w, int h) {
        // The projection and view are set on every draw because the queue is shared by both
        // passes.
        this.queue.setProjectionMatrix(this.ortho);
        this.queue.setViewMatrix(null);
        Primitive prim = this.queue.reservePrimitive();
        prim.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        prim.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        prim.type = Primitive.Type.TRIANGLESTRIP;
        prim.num = 2;
        prim.texture[0] = source;
        prim.texture[1] = previous; // null for the luminance pass (only unit 0 bound)
        prim.blendmode = Primitive.BlendMode.OPAQUE;
        prim.depthtest = Primitive.TestFunc.ALWAYS;
        prim.depthwrite = false;
        prim.program = program;
        prim.bindings = bindings;
        this.queue.queue(prim, null);

        // Viewport, target and clear must precede flush so the quad lands on the chosen target.
        // Clearing the queue afterwards leaves it empty for the next pass.
        this.pipeline.setViewport(0, 0, w, h);
        this.pipeline.setTarget(target);
        this.pipeline.clear(true, false, Color.BLACK, 0f);
        this.pipeline.flush();
        this.queue.clear();
    }

    /**
     * Clamped smoothstep: t = 0.5 gives 0.25 × 2 = 0.5, and t = 0.25 gives 0.0625 × 2.5 = 0.156.
     */
    private static float smooth(float edge0, float edge1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }
}
