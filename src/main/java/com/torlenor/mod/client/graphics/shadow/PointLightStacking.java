/*
 * Caps how much overlapping point lights add up, as an optional pass that sits beside the vanilla
 * renderer. Each frame, render copies the vanilla camera matrices and frustums into private queues
 * and has the renderer re-record its point lights into them. It then flushes those lights into an
 * RGBA16F target that shares the scene depth texture, and marks the result pending. composite must
 * come after render in the same frame: it draws one fullscreen quad that adds the accumulated
 * light onto the resolve target through the stack shader. Any failure sets the static failed latch
 * and drops the instance, so later frames stay on the vanilla path.
 */
package com.torlenor.mod.client.graphics.shadow;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.DeferredRenderer;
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

import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Caps how much overlapping point lights stack. The point lights are rendered into a separate cleared
 * RGBA16F accumulation target, which is then composited additively onto the resolve target through the
 * {@code program.modPointLightStack} shader, driven by the configured stack limit and floor.
 *
 * <p>If the shader or the accumulation target cannot be set up, or rendering fails, the feature disables
 * itself and point lights are left to vanilla.
 */
public final class PointLightStacking {
    private static final Logger logger = Logger.getLogger(PointLightStacking.class.getName());

    private static final int GL_RGBA = 0x1908;
    /** Internal format of the accumulation target. */
    private static final int GL_RGBA16F = 0x881A;

    /**
     * Transparent black, so the colour sum and the alpha maximum both start from zero.
     */
    private static final Color CLEAR = new Color(0.0F, 0.0F, 0.0F, 0.0F);

    /**
     * Created lazily by getInstance and set back to null by disable.
     */
    private static PointLightStacking instance;
    /**
     * Latched once and never reset, so a broken setup is not retried every frame.
     */
    private static boolean failed;

    private final Program program;
    private final ProgramBindings bindings = new ProgramBindings();
    /**
     * Four floats for the stackParams uniform: the stack limit, the floor and two zero pads.
     */
    private final FloatBuffer stackParams = BufferUtil.newFloatBuffer(4);

    /**
     * Maps the unit square onto the viewport for the fullscreen composite quad.
     */
    private final Matrix ortho = new Matrix();
    /**
     * Receives this frame's re-recorded lights and is emptied after every flush.
     */
    private final Queue lightQueueFlat = new Queue(32, true);
    private final Queue lightQueuePerspective = new Queue(32, true);
    /** Renders the re-recorded point lights into the accumulation target. */
    private Pipeline lightPipeline;

    /**
     * accumWidth, accumHeight and accumDepthId describe the current accumulator and are compared
     * by ensureTarget.
     */
    private FBO accum;
    private int accumWidth;
    private int accumHeight;
    private int accumDepthId;

    private final Pipeline compositePipeline;
    /**
     * Holds exactly one quad per composite and is cleared after each flush.
     */
    private final Queue compositeQueue = new Queue(1, false);

    /** The accumulator holds point-light light this frame and the composite has not been drawn yet. */
    private boolean pending;

    /**
     * A missing program or uniform throws here, and getInstance turns that into the failed latch.
     */
    private PointLightStacking() {
        program = Program.load("program.modPointLightStack");
        if (program == null)
            throw new IllegalStateException("program.modPointLightStack missing");
        Uniform tex = program.getUniformByName("accumTex");
        Uniform params = program.getUniformByName("stackParams");
        if (tex == null || params == null)
            throw new IllegalStateException("modPointLightStack uniforms missing");
        // Sampler unit 0 matches texture[0] of the composite quad.
        bindings.bindUniformSampler(tex.getLocation(), 0);
        bindings.bindUniformFloat(params, stackParams);
        ortho.orthoProjection(0.0F, 1.0F, 0.0F, 1.0F, -1.0F, 1.0F);

        // Has no target at construction; drawComposite sets the resolve FBO before each flush.
        compositePipeline = new Pipeline(null);
        compositePipeline.addQueue(0, compositeQueue);
    }

    // ---- hooks ------------------------------------------------------------------------------------------

    /**
     * Re-records this frame's point lights into the RGBA16F accumulation target.
     *
     * @return {@code true} if the lights were rendered into the accumulator; {@code false} if the feature
     *         is unavailable or the target could not be prepared.
     */
    public static boolean render(DeferredRenderer renderer, Queue vanillaPerspective, Queue vanillaFlat,
            Texture depth, int width, int height) {
        // Returns null once the feature has failed, so the caller falls back to vanilla lights.
        PointLightStacking s = getInstance();
        if (s == null || depth == null || width <= 0 || height <= 0)
            return false;
        try {
            if (!s.ensureTarget(depth, width, height))
                return false;
        } catch (Throwable t) {
            disable(t);
            return false;
        }
        // Failures during rendering are handled inside renderLights.
        s.renderLights(renderer, vanillaPerspective, vanillaFlat, width, height);
        return !failed;
    }

    /**
     * Composites the pending point-light accumulation onto the resolve target, if there is one and the
     * scene was resolved. The pending flag is cleared either way.
     */
    public static void composite(FBO resolveFbo, boolean resolved) {
        // Reads the field directly instead of calling getInstance, so composite never constructs
        // the feature.
        PointLightStacking s = instance;
        if (s == null || !s.pending)
            return;
        // Cleared before the other checks, so a skipped frame's accumulation is never composited
        // on a later frame.
        s.pending = false;
        if (!resolved || resolveFbo == null || failed)
            return;
        try {
            s.drawComposite(resolveFbo);
        } catch (Throwable t) {
            disable(t);
        }
    }

    // ---- internals --------------------------------------------------------------------------------------

    private static PointLightStacking getInstance() {
        if (instance == null && !failed) {
            try {
                instance = new PointLightStacking();
            } catch (Throwable t) {
                failed = true;
                logger.log(Level.WARNING,
                        "Point-light stacking limit unavailable - overlapping lights add up as in vanilla", t);
            }
        }
        return instance;
    }

    /**
     * Frees the accumulator and drops the instance; the failed flag keeps getInstance from
     * rebuilding it.
     */
    private static void disable(Throwable t) {
        failed = true;
        logger.log(Level.WARNING,
                "Point-light stacking limit failed - falling back to vanilla point lights", t);
        PointLightStacking s = instance;
        instance = null;
        if (s != null && s.accum != null) {
            s.accum.delete();
            s.accum = null;
        }
    }

    /** (Re)creates the RGBA16F accumulator on a resolution change, or when the depth texture changes
     * (that invalidates our depth attachment). */
    private boolean ensureTarget(Texture depth, int width, int height) {
        int depthId = depth.getId();
        // Example: at 1920x1080 with the same depth id the target is reused, while a resize to
        // 1280x720 deletes it and builds a new one.
        if (accum != null && accumWidth == width && accumHeight == height && accumDepthId == depthId)
            return true;
        if (accum != null) {
            accum.delete();
            accum = null;
        }
        // A float colour format keeps summed light above 1.0 instead of clamping it.
        FBO fbo = new FBO(width, height, true, true, false, false, false, GL_RGBA,
                new int[] { GL_RGBA16F });
        // Uses the scene depth texture as the attachment rather than a private depth buffer, which
        // is why a changed depth id forces a rebuild.
        fbo.setDepthTexture(depth);
        if (!fbo.init()) {
            fbo.delete();
            throw new IllegalStateException("point-light accumulation FBO (RGBA16F) init failed");
        }
        accum = fbo;
        accumWidth = width;
        accumHeight = height;
        accumDepthId = depthId;
        // The pipeline is built once and afterwards only pointed at the new accumulator.
        if (lightPipeline == null) {
            lightPipeline = new Pipeline(accum);
            lightPipeline.setUseModern(true);
            lightPipeline.addQueue(0, lightQueueFlat);
            lightPipeline.addQueue(1, lightQueuePerspective);
        } else {
            lightPipeline.setTarget(accum);
        }
        return true;
    }

    private void renderLights(DeferredRenderer renderer, Queue vanillaPerspective, Queue vanillaFlat,
            int width, int height) {
        // The re-recorded lights use the same camera and culling volume as the vanilla pass.
        copyMatrices(vanillaFlat, lightQueueFlat);
        copyMatrices(vanillaPerspective, lightQueuePerspective);
        lightQueuePerspective.setFrustum(vanillaPerspective.getFrustum());
        lightQueueFlat.setFrustum(vanillaFlat.getFrustum());
        try {
            // The renderer fills our queues instead of its own.
            renderer.renderPointLights(lightQueuePerspective, lightQueueFlat);

            lightPipeline.setViewport(0, 0, width, height);
            // Clears colour only, leaving the shared scene depth untouched.
            lightPipeline.clear(true, false, CLEAR, 0.0F);
            // For this flush, colour is summed while alpha keeps the maximum of the overlapping lights.
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_MAX);
            // The flush result decides whether composite has anything to draw.
            pending = lightPipeline.flush();
        } catch (Throwable t) {
            // Never let a half-drawn accumulator reach the composite.
            pending = false;
            disable(t);
        } finally {
            // Restores the default blend equation for the rest of the frame, even after a failed
            // flush.
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // The re-record queues are emptied straight after this frame's single flush.
            lightQueueFlat.clear();
            lightQueuePerspective.clear();
        }
    }

    private static void copyMatrices(Queue from, Queue to) {
        to.setViewMatrix(from.getViewMatrix());
        to.setProjectionMatrix(from.getProjectionMatrix());
    }

    private void drawComposite(FBO resolveFbo) {
        // Negative limits clamp to 0, and a floor of 0 becomes 0.001.
        float ratio = Math.max(0.0F, SkloGraphics.pointLightStackLimit);
        float floor = Math.max(0.001F, SkloGraphics.pointLightStackFloor);
        // clear, put and rewind leave the buffer at position 0 with four floats for the uniform
        // upload.
        stackParams.clear();
        stackParams.put(ratio).put(floor).put(0.0F).put(0.0F);
        stackParams.rewind();

        // With no view matrix and the unit ortho projection, the static square fills the viewport.
        compositeQueue.setViewMatrix(null);
        compositeQueue.setProjectionMatrix(ortho);
        Primitive p = compositeQueue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        // Two triangles in a strip make up the one quad.
        p.num = 2;
        p.texture[0] = accum.getTexture();
        // The stacked light sum is added onto the resolve target.
        p.blendmode = Primitive.BlendMode.ADD;
        // Always passes and writes no depth, so every pixel is composited and the resolve depth
        // stays unchanged.
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.program = program;
        p.bindings = bindings;

        compositeQueue.queue(p, null);
        compositePipeline.setTarget(resolveFbo);
        // Uses the accumulator size, which matches the viewport the lights were drawn with.
        compositePipeline.setViewport(0, 0, accumWidth, accumHeight);
        try {
            compositePipeline.flush();
        } finally {
            // Runs even when the flush throws, so no stale quad remains queued.
            compositeQueue.clear();
        }
    }
}
