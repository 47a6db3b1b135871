/*
 * Keeps one offscreen 512x256 half-float target that accumulates an environment image. Each update
 * draws a full-target quad with the modEnvCapture program, sampling the lit scene on unit 0 and
 * depth on unit 1, and alpha-blends it over the previous contents. getInstance creates the
 * singleton lazily and remembers failure. bind gives consumer primitives the sky reflection plus,
 * once the first update has run, the probe texture on unit 7 and its parameters; before that,
 * consumers get the OFF buffer for gpEnvParams.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.sky.SkyReflection;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Captures an environment image from the frame's lit scene and depth into a
 * small offscreen target using the modEnvCapture program, for shaders that
 * sample it as a reflection source.
 */
public final class ReflectionProbe {
    private static final Logger logger = Logger.getLogger(ReflectionProbe.class.getName());

    /** Texture unit the probe is bound to on consumer primitives. */
    public static final int UNIT = 7;

    /** Blend weight passed to the capture and consumer shaders. */
    static final float WEIGHT = 0.2f;
    /** Decay factor passed to the capture shader. */
    static final float DECAY = 0.0008f;
    /** Minimum distance passed to the capture shader. */
    static final float MIN_DISTANCE = 9f;

    private static final int WIDTH = 512;
    private static final int HEIGHT = 256;
    /**
     * Set only by getInstance; bind reads it but never creates it.
     */
    private static ReflectionProbe instance;
    /**
     * Once set, getInstance stops retrying construction and keeps returning null.
     */
    private static boolean failed;

    private final WorldRender worldRender;
    private final FBO fbo;
    private final Pipeline pipeline;
    private final Queue queue;
    private final Program program;
    private final ProgramBindings bindings;

    /**
     * The world renderer's matrix objects, read once through reflection in the constructor; update
     * multiplies whatever they hold at that time.
     */
    private final Matrix projection;
    private final Matrix view;
    private final Matrix viewProj = new Matrix();
    private final Matrix ortho = new Matrix();
    /**
     * Capture shader inputs: width, height, weight and decay; params2 carries the minimum
     * distance.
     */
    private final FloatBuffer params = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer params2 = BufferUtil.newFloatBuffer(4);
    /**
     * Consumer parameters, weight and 1, given to gpEnvParams once the probe is ready.
     */
    private final FloatBuffer probeParams = BufferUtil.newFloatBuffer(4);

    /** True once a frame has been rendered into {@link #fbo}. */
    private volatile boolean ready;
    /**
     * Guards the single clear of the target on the first update.
     */
    private boolean cleared;

    private ReflectionProbe() throws Exception {
        worldRender = CellRenderable.world.getWorldRenderer();
        projection = (Matrix) ReflectionUtil.getPrivateField(worldRender,
                ReflectionUtil.getField(WorldRender.class, "projectionMatrixWorld"));
        view = (Matrix) ReflectionUtil.getPrivateField(worldRender,
                ReflectionUtil.getField(WorldRender.class, "viewMatrixWorldRender"));

        // One RGBA16F colour attachment; any exception here or below propagates to getInstance,
        // which marks the probe unavailable.
        fbo = new FBO(WIDTH, HEIGHT, false, true, true, true, false, GL11.GL_RGBA,
                new int[]{GL30.GL_RGBA16F});
        if (!fbo.init())
            throw new IllegalStateException("probe FBO init failed");
        // Repeat horizontally so the capture wraps around.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, fbo.getTexture().getId());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        pipeline = new Pipeline(fbo);
        queue = new Queue(1, false);
        pipeline.addQueue(0, queue);

        program = Program.load("program.modEnvCapture");
        if (program == null)
            throw new IllegalStateException("program.modEnvCapture missing");
        bindings = new ProgramBindings();
        // Unit numbers must match the texture slots set in update: lit scene in slot 0, depth in
        // slot 1.
        sampler("litScene", 0);
        sampler("gDepth", 1);
        // The capture constants never change after construction, so they are written once here.
        params.put(new float[]{WIDTH, HEIGHT, WEIGHT, DECAY}).rewind();
        params2.put(new float[]{MIN_DISTANCE, 0, 0, 0}).rewind();
        probeParams.put(new float[]{WEIGHT, 1, 0, 0}).rewind();
        floats("envParams", params);
        floats("envParams2", params2);

        // Optional uniform: when the program lacks viewProj nothing is bound, and update still
        // computes the matrix.
        Uniform u = program.getUniformByName("viewProj");
        if (u != null) {
            ProgramBindings.UniformBindingFloat b = bindings.bindUniformMatrix(u.getLocation(), u.getDimension(),
                    u.getType());
            b.values = viewProj.getBuffer();
        }
        // Maps the 0..1 square onto the whole target, so the 2D quad in update covers every texel.
        ortho.orthoProjection(0f, 1f, 0f, 1f, -1f, 1f);
    }

    private void sampler(String name, int unit) {
        Uniform u = program.getUniformByName(name);
        if (u != null)
            bindings.bindUniformSampler(u.getLocation(), unit);
    }

    private void floats(String name, FloatBuffer values) {
        Uniform u = program.getUniformByName(name);
        if (u != null)
            bindings.bindUniformFloat(u, values);
    }

    /** Lazily-created singleton, or null if initialization failed. */
    public static ReflectionProbe getInstance() {
        if (instance == null && !failed) {
            try {
                instance = new ReflectionProbe();
            } catch (Throwable t) {
                failed = true;
                logger.log(Level.WARNING, "Reflection probe unavailable, metal falls back to sky reflection", t);
            }
        }
        return instance;
    }

    /** Renders this frame's capture pass into the probe target. */
    public void update(Texture lit, Texture depth) {
        // Skipped entirely when either input is missing, which also leaves ready unchanged.
        if (lit == null || depth == null)
            return;
        // Recomputed each frame from the world's projection and view before the pass reads it.
        Matrix.mult(projection, view, viewProj);
        queue.setProjectionMatrix(ortho);
        queue.setViewMatrix(null);

        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.texture[0] = lit; // unit 0
        p.texture[1] = depth; // unit 1
        // Alpha blending over a target that is cleared only once mixes each frame into the
        // accumulated image, with the amount decided by the capture program's output alpha.
        p.blendmode = Primitive.BlendMode.ALPHABLEND;
        // Depth is ignored, so the quad always covers the whole target.
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.program = program;
        p.bindings = bindings;
        queue.queue(p, null);

        pipeline.setViewport(0, 0, WIDTH, HEIGHT);
        pipeline.setTarget(fbo);
        // Clear only once; later frames blend over the previous contents.
        if (!cleared) {
            pipeline.clear(true, false, new Color(0f, 0f, 0f, 0f), 0f);
            cleared = true;
        }
        pipeline.flush();
        queue.clear();
        // Set after the first completed flush; bind checks it before exposing the texture.
        ready = true;
    }

    /** Binds the sky reflection and, once ready, the probe; safe to call for any program. */
    public static void bind(Primitive primitive) {
        // Read once into a local so the null check, ready check and texture use all refer to the
        // same object.
        ReflectionProbe probe = instance;
        if (primitive == null || primitive.program == null || primitive.bindings == null)
            return;
        // The sky reflection is bound for every valid primitive, whether or not the probe exists.
        SkyReflection.bind(primitive);
        Uniform params = primitive.program.getUniformByName("gpEnvParams");
        // Without a probe, or before its first update, gpEnvParams gets OFF and no probe texture
        // or sampler is attached.
        if (probe == null || !probe.ready) {
            if (params != null)
                primitive.bindings.bindUniformFloat(params, OFF);
            return;
        }
        // Placed in slot 7 to match the gpEnvMap sampler bound just below.
        primitive.texture[UNIT] = probe.fbo.getTexture();
        Uniform map = primitive.program.getUniformByName("gpEnvMap");
        if (map != null)
            primitive.bindings.bindUniformSampler(map.getLocation(), UNIT);
        if (params != null)
            primitive.bindings.bindUniformFloat(params, probe.probeParams);
    }

    /** All-zero parameters used while the probe is not ready. */
    private static final FloatBuffer OFF = BufferUtil.newFloatBuffer(4);

}
