/*
 * Computes an ambient-occlusion texture each frame from the deferred G-buffer and returns a
 * texture where white means unoccluded. The singleton loads three shader programs once, binds
 * their samplers and parameter buffers, and sizes three single-channel targets to the G-buffer.
 * Each renderSSAO call refreshes the projection matrix and parameters, then runs three stages: the
 * depth pass into zFbo, the AO pass from zFbo into aoFbo, and a horizontal/vertical blur that
 * bounces between aoFbo and tmpFbo. Any construction or render exception sets failed permanently,
 * while a failed target allocation is retried every RETRY_INTERVAL frames. bindLighting is
 * separate and feeds a direct-light weight to other lit programs.
 */
package com.torlenor.mod.client.graphics.post;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TargetInit;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.GBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Screen-space ambient occlusion (GTAO) as a chain of fullscreen passes:
 * a depth pass, the AO pass, and an edge-aware ping-pong blur.
 * Returns a white (unoccluded) texture when disabled or when setup failed.
 */
public class SSAO {
    static Logger logger = Logger.getLogger(SSAO.class.getName());

    public static SSAO instance;

    /**
     * Lazily creates the shared instance on first call, so the world must already exist then;
     * otherwise construction throws inside the constructor and the stored instance stays
     * permanently disabled.
     */
    public static SSAO getInstance() {
        if (instance == null) {
            instance = new SSAO();
        }
        return instance;
    }

    // Number of horizontal+vertical blur iterations for the denoise.
    private static final int DENOISE_ITERATIONS = 2;

    private WorldRender worldRender;
    /**
     * Reflective handle on WorldRender's private projection matrix, read again every frame in
     * renderInternal instead of caching the matrix itself.
     */
    private Field projectionField;

    // Programs and render targets for the depth, AO and blur passes.
    private Program aoProgram;
    private ProgramBindings aoBindings;
    private Program blurProgram;
    private ProgramBindings blurBindings;
    private Program depthProgram;
    private ProgramBindings depthBindings;
    private FBO zFbo;
    private FBO aoFbo;
    private FBO tmpFbo;
    private Pipeline pipeline;
    private Queue queue;
    private int width, height;
    /**
     * Sticky: once set by a construction or render exception, renderSSAO returns white for the
     * rest of the session, since nothing clears it.
     */
    private boolean failed;
    /**
     * Limits the "GTAO active" log line to the first frame that gets past all the early returns.
     */
    private boolean loggedFirstRender;

    /**
     * Uniform storage handed to bindFloat once in the constructor; renderInternal refills
     * resolution, params and sampling, and setAxis refills axis, before each use.
     */
    private final FloatBuffer resolution = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer params = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer sampling = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer axis = BufferUtil.newFloatBuffer(2);
    // Cached ortho(0,1,0,1,-1,1) for the fullscreen passes.
    private final Matrix ortho = new Matrix();

    public SSAO() {
        logger.info("SSAO: constructing GTAO");
        try {
            // Throws if the world does not exist yet, which lands in the catch below and disables
            // SSAO.
            worldRender = CellRenderable.world.getWorldRenderer();
            projectionField = ReflectionUtil.getField(WorldRender.class, "projectionMatrixWorld");
            projectionField.setAccessible(true);
            ortho.orthoProjection(0, 1, 0, 1, -1, 1);

            depthProgram = Program.load("program.modAoDepth");
            depthBindings = new ProgramBindings();
            // Sampler units must match the texture slots pass fills: unit 0 receives its tex
            // argument, unit 1 receives tex1.
            bindSampler(depthProgram, depthBindings, "gDepth", 0);
            bindSampler(depthProgram, depthBindings, "gDiffuse", 1);

            aoProgram = Program.load("program.modSSAO");
            aoBindings = new ProgramBindings();
            // The AO pass reads only the depth-pass output on unit 0, which is why it is run with
            // a null second texture.
            bindSampler(aoProgram, aoBindings, "gZ", 0);
            bindFloat(aoProgram, aoBindings, "resolution", resolution);
            bindFloat(aoProgram, aoBindings, "gtaoParams", params);
            bindFloat(aoProgram, aoBindings, "gtaoSampling", sampling);

            blurProgram = Program.load("program.modBlur");
            blurBindings = new ProgramBindings();
            bindSampler(blurProgram, blurBindings, "source", 0);
            // The blur reads the current AO on unit 0 and the depth target on unit 1, the z
            // texture passed as tex1 in every blur pass.
            bindSampler(blurProgram, blurBindings, "gZ", 1);
            bindFloat(blurProgram, blurBindings, "floatAxis", axis);

            // Allocates the targets now; if this leaves targetsOk false, renderInternal keeps
            // retrying later.
            createRenderTarget();
        } catch (Exception e) {
            failed = true;
            logger.severe("SSAO: construction failed, ambient occlusion disabled: " + e);
            e.printStackTrace();
        }
    }

    public Texture renderSSAO() {
        if (!SkloGraphics.useSSAO || failed || depthProgram == null
                || aoProgram == null || blurProgram == null) {
            return BuiltinTexture.getWhite();
        }
        try {
            return renderInternal();
        } catch (Exception e) {
            // Unlike target allocation, a render exception is never retried.
            failed = true;
            logger.severe("SSAO: render failed, ambient occlusion disabled: " + e);
            e.printStackTrace();
            return BuiltinTexture.getWhite();
        }
    }

    private Texture renderInternal() throws IllegalAccessException {
        GBuffer gbuffer = worldRender.getDeferredRenderer().getRenderTarget();
        // Before the deferred renderer has a G-buffer with depth there is nothing to sample; this
        // early return touches neither failed nor the retry counter.
        if (gbuffer == null || gbuffer.getDepthTexture() == null) {
            return BuiltinTexture.getWhite();
        }
        // Reallocates on first use and whenever the G-buffer is resized, e.g. from 1920x1080 to
        // 2560x1440, so every pass and viewport below runs at G-buffer size.
        if (aoFbo == null || gbuffer.getWidth() != width || gbuffer.getHeight() != height) {
            createRenderTarget();
        }
        if (!targetsOk) {
            // Throttled retry: failed target allocation is re-attempted
            // periodically so SSAO can recover without a client restart.
            if (++retryFrames >= RETRY_INTERVAL) {
                retryFrames = 0;
                createRenderTarget();
            }
            if (!targetsOk) {
                return BuiltinTexture.getWhite(); // 1 = unoccluded, disables cleanly
            }
        }

        if (!loggedFirstRender) {
            loggedFirstRender = true;
            logger.info("SSAO: GTAO active at " + width + "x" + height);
        }

        // Read through the field every frame, so whatever matrix object it holds now is what both
        // the depth and the AO program receive.
        Matrix projection = (Matrix) this.projectionField.get(worldRender);
        FloatBuffer projBuf = projection.getBuffer();
        bindMatrix(depthProgram, depthBindings, "projectionMatrix", projBuf);
        bindMatrix(aoProgram, aoBindings, "projectionMatrix", projBuf);

        // The clear, put, rewind sequence leaves width and height at positions 0 and 1 with the
        // position reset for reading.
        resolution.clear();
        resolution.put(width).put(height);
        resolution.rewind();
        // Radius is floored at 0.05, intensity at 0, and bias held in [0, 0.5], so a bias setting
        // of 0.8 becomes 0.5; the pixel limit is 341.33 at 1440 rows and 170.67 at 720 rows.
        params.clear();
        // x = radius, y = intensity, z = bias, w = pixel limit scaled
        // with the target height (256 at 1080 rows).
        params.put(Math.max(0.05f, SkloGraphics.ssaoRadius)).put(Math.max(0.0f, SkloGraphics.ssaoIntensity))
                .put(Math.max(0.0f, Math.min(0.5f, SkloGraphics.ssaoBias)))
                .put(256.0f * height / 1080.0f);
        params.rewind();
        {
            // x = directions, y = steps, z = fade start, w = fade end.
            sampling.clear();
            // Directions clamp to 1..8 and steps to 1..16; fade end is kept at least one unit past
            // the raw fade start, e.g. start 10 and end 5 give z 10 and w 11, while start 0.2
            // gives z 1.0 and w max(1.2, end).
            sampling.put(Math.max(1, Math.min(8, SkloGraphics.ssaoDirections)))
                    .put(Math.max(1, Math.min(16, SkloGraphics.ssaoSteps)))
                    .put(Math.max(1.0f, SkloGraphics.ssaoFadeStart))
                    .put(Math.max(SkloGraphics.ssaoFadeStart + 1.0f, SkloGraphics.ssaoFadeEnd));
            sampling.rewind();
        }

        Texture depth = gbuffer.getDepthTexture();
        Texture diffuse = gbuffer.getDiffuseTexture();
        // Depth pass into zFbo, then the AO pass reading it into aoFbo.
        pass(zFbo, depthProgram, depthBindings, depth,
                diffuse != null ? diffuse : BuiltinTexture.getWhite());
        // The depth-pass result feeds the AO pass and is reused by every blur pass below.
        Texture z = zFbo.getTexture();
        pass(aoFbo, aoProgram, aoBindings, z, null);
        // Edge-aware denoise: horizontal then vertical blur, ping-ponging
        // between aoFbo and tmpFbo, with the depth target bound as gZ.
        for (int i = 0; i < DENOISE_ITERATIONS; i++) {
            // Each iteration is two passes, so DENOISE_ITERATIONS = 2 gives four blurs: aoFbo to
            // tmpFbo, back to aoFbo, then again; ending on the vertical pass leaves the final
            // result in aoFbo, and no pass reads the target it writes.
            setAxis(1.0f, 0.0f);
            pass(tmpFbo, blurProgram, blurBindings, aoFbo.getTexture(), z);
            setAxis(0.0f, 1.0f);
            pass(aoFbo, blurProgram, blurBindings, tmpFbo.getTexture(), z);
        }
        return aoFbo.getTexture();
    }

    // Blur axis register (reusable; setAxis rewinds before each use).
    private void setAxis(float x, float y) {
        axis.clear();
        axis.put(x).put(y);
        axis.rewind();
    }

    /**
     * Draws one fullscreen quad with the given program into target, with tex in texture slot 0 and
     * tex1, which may be null, in slot 1, blending opaquely with the depth test always passing.
     */
    private void pass(FBO target, Program program, ProgramBindings bindings, Texture tex,
            Texture tex1) {
        Queue queue = this.queue;
        // Drops anything left in the shared queue so the flush below draws only this quad; the
        // trailing clear leaves it empty for the next pass.
        queue.clear();
        // Fullscreen quad drawn with the cached ortho projection.
        queue.setProjectionMatrix(ortho);
        queue.setViewMatrix(null);

        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        // Two triangles in a strip covering the unit square that ortho maps onto the viewport.
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.offset = 0;
        p.texture[0] = tex;
        p.texture[1] = tex1;
        p.blendmode = Primitive.BlendMode.OPAQUE;
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.program = program;
        p.bindings = bindings;
        queue.queue(p, null);
        // One pipeline serves every pass; only its target changes, and the viewport uses width and
        // height, which match all three targets.
        pipeline.setTarget(target);
        pipeline.setViewport(0, 0, width, height);
        pipeline.clear(false, false, Color.BLACK, 0.0f);
        pipeline.flush();
        queue.clear();
    }

    // Scratch for bindLighting's tune uniform, reused on every call.
    private static final FloatBuffer lightingTune = BufferUtil.newFloatBuffer(4);

    /**
     * Binds gpAoTune = (ssaoDirectLight clamped to [0, 1], 0, 0, 0) onto a
     * lit program's bindings. Does nothing when the program or bindings
     * are null or the program doesn't declare the uniform.
     */
    public static void bindLighting(Program program, ProgramBindings bindings) {
        if (program == null || bindings == null) {
            return;
        }
        // Programs that don't expose gpAoTune are left untouched, so this can be called for any
        // lit program.
        Uniform uniform = program.getUniformByName("gpAoTune");
        if (uniform == null) {
            return;
        }
        lightingTune.clear();
        // For example, ssaoDirectLight 1.4 gives 1.0 and -0.2 gives 0.0; the other three
        // components are always zero.
        lightingTune.put(Math.max(0.0f, Math.min(1.0f, SkloGraphics.ssaoDirectLight)))
                .put(0.0f).put(0.0f).put(0.0f);
        lightingTune.rewind();
        ProgramBindings.UniformBindingFloat ubf = bindings.bindUniformFloat(
                uniform.getLocation(), uniform.getDimension(), uniform.getType());
        // All callers share this one static buffer, and each call overwrites it with the current
        // setting.
        ubf.values = lightingTune;
    }

    // How often (in frames) a failed target re-allocation is retried.
    private static final int RETRY_INTERVAL = 120;
    /**
     * Counts renderInternal calls since the last retry while targetsOk is false.
     */
    private int retryFrames = 0;
    /**
     * False until createRenderTarget initialises all three targets; a single failure keeps
     * renderSSAO returning white.
     */
    private boolean targetsOk = false;

    /**
     * Returns whatever aoFbo last received without rendering, and returns null rather than white
     * before any target exists.
     */
    public Texture getAoTexture() {
        return aoFbo == null ? null : aoFbo.getTexture();
    }

    public void createRenderTarget() {
        // Without a world renderer, which happens when the constructor never obtained one, there
        // is nothing to size against.
        if (worldRender == null) return;

        // Size the AO targets to the deferred G-buffer; fall back to the
        // screen size when no G-buffer is available yet.
        GBuffer gbuffer = worldRender.getDeferredRenderer() != null
                ? worldRender.getDeferredRenderer().getRenderTarget() : null;
        // A missing G-buffer, or one reporting 0x0, falls back to the screen size.
        int fullW = gbuffer != null && gbuffer.getWidth() > 0
                ? gbuffer.getWidth() : worldRender.getScreenWidth();
        int fullH = gbuffer != null && gbuffer.getHeight() > 0
                ? gbuffer.getHeight() : worldRender.getScreenHeight();
        width = fullW;
        height = fullH;

        // Old targets are deleted before the new ones are allocated, so a resize releases the
        // previous set.
        if (aoFbo != null) aoFbo.delete();
        if (tmpFbo != null) tmpFbo.delete();
        if (zFbo != null) zFbo.delete();
        // Depth target written by the depth pass (GL_RED format, GL_R32F).
        zFbo = new FBO(width, height, false, true, false, false, false, 6403, new int[]{33326});
        {
            // A target that fails to initialise disables SSAO (white
            // output) until the retry in renderInternal succeeds.
            targetsOk = TargetInit.init(zFbo);
        }
        // AO target (GL_RED format, GL_R16F and GL_R32F attachments).
        aoFbo = new FBO(width, height, false, true, false, false, false, 6403, new int[]{33325, 33326});
        // The &= keeps an earlier failure, while all three targets are still attempted.
        targetsOk &= TargetInit.init(aoFbo);

        // Ping-pong scratch for the denoise, same layout as aoFbo.
        tmpFbo = new FBO(width, height, false, true, false, false, false, 6403, new int[]{33325, 33326});
        targetsOk &= TargetInit.init(tmpFbo);

        // Pipeline and queue are rebuilt with the targets; pass sets the real target for each
        // draw, so aoFbo here is only the starting target.
        pipeline = new Pipeline(aoFbo);
        queue = new Queue(1, false);
        pipeline.addQueue(0, queue);
    }

    /**
     * Names the linked program does not expose are skipped silently, as in bindFloat and
     * bindMatrix below.
     */
    private static void bindSampler(Program program, ProgramBindings bindings, String name, int unit) {
        Uniform uniform = program.getUniformByName(name);
        if (uniform != null) {
            bindings.bindUniformSampler(uniform.getLocation(), unit);
        }
    }

    private static void bindFloat(Program program, ProgramBindings bindings, String name, FloatBuffer values) {
        Uniform uniform = program.getUniformByName(name);
        if (uniform != null) bindings.bindUniformFloat(uniform, values);
    }

    /**
     * Binds by location, dimension and type, then points the binding at the caller's buffer;
     * renderInternal calls it each frame with the current projection.
     */
    private static void bindMatrix(Program program, ProgramBindings bindings, String name, FloatBuffer values) {
        Uniform uniform = program.getUniformByName(name);
        if (uniform != null) {
            ProgramBindings.UniformBindingFloat ubf = bindings.bindUniformMatrix(uniform.getLocation(), uniform.getDimension(), uniform.getType());
            ubf.values = values;
        }
    }
}
