/*
 * Renders screen-space reflections into one screen-sized RGBA target by drawing a single
 * fullscreen quad. The quad's program samples depth, normals, the SSE texture, the lit
 * post-lighting image and diffuse from the deferred renderer. The constructor builds the target
 * first, fills the tuning buffers from SkloGraphics once, loads the program and binds its samplers
 * and uniforms, with the resolution buffer taken from the deferred renderer by reflection. Each
 * renderSSR call re-reads the projection matrix, caches the view matrix after its first lookup,
 * queues the quad, flushes and returns the target's texture. Construction errors are only logged,
 * and any fields not yet set stay null.
 */
package com.torlenor.mod.client.graphics.post;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TargetInit;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.DeferredRenderer;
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

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Screen-space reflections rendered as a fullscreen pass over the
 * deferred G-buffer and the lit scene.
 */
public class SSR {
    static Logger logger = Logger.getLogger(SSR.class.getName());

    public static SSR instance;

    /**
     * Lazily builds the singleton; if the world renderer is unavailable then, construction only
     * logs the error and the next call builds it again.
     */
    public static SSR getInstance() {
        if (instance == null || instance.worldRender == null) {
            instance = new SSR();
        }
        return instance;
    }

    private WorldRender worldRender;

    private Program ssrProgram;
    private ProgramBindings ssrBindings;
    private FBO ssrFbo;
    private Pipeline ssrPipeline;
    private Queue ssrQueue;
    /**
     * Each buffer holds one setting; they are written only in the constructor, so later changes to
     * the SkloGraphics values reach the shader only through a new SSR instance.
     */
    private FloatBuffer ssrIntensity;
    private FloatBuffer ssrMaxDistance;
    private FloatBuffer ssrSteps;
    private FloatBuffer ssrBias;
    private FloatBuffer ssrDebugViz;
    private FloatBuffer ssrFresnel;

    /**
     * The projection matrix is looked up in the constructor and again on every render;
     * viewMatrixWorld is instead fetched on first use and kept.
     */
    Matrix projectionMatrixWorld;
    Matrix viewMatrixWorld;

    public SSR() {
        logger.info("SSR: constructing");
        try {
            worldRender = CellRenderable.world.getWorldRenderer();

            // Needs worldRender set for the screen size; it runs before the buffers and program
            // exist.
            createRenderTarget();

            ssrIntensity = BufferUtil.newFloatBuffer(2);
            ssrMaxDistance = BufferUtil.newFloatBuffer(2);
            ssrSteps = BufferUtil.newFloatBuffer(2);
            ssrBias = BufferUtil.newFloatBuffer(2);
            ssrDebugViz = BufferUtil.newFloatBuffer(2);
            ssrFresnel = BufferUtil.newFloatBuffer(2);

            ssrFresnel.put(SkloGraphics.useDielectricSpecular ? 1 : 0);
            ssrFresnel.rewind();
            ssrIntensity.put(SkloGraphics.ssrIntensity);
            ssrMaxDistance.put(SkloGraphics.ssrMaxDistance);
            ssrSteps.put(SkloGraphics.ssrSteps);
            ssrBias.put(SkloGraphics.ssrBias);
            ssrDebugViz.put(SkloGraphics.debugVisualizeShininess ? 1 : 0);

            ssrProgram = Program.load("program.modSSR");
            ssrBindings = new ProgramBindings();

            // Sampler units match the texture slots set in renderSSR.
            Uniform uniform = ssrProgram.getUniformByName("gDepth");
            if (uniform != null) ssrBindings.bindUniformSampler(uniform.getLocation(), 0);
            uniform = ssrProgram.getUniformByName("gNormal");
            if (uniform != null) ssrBindings.bindUniformSampler(uniform.getLocation(), 1);
            uniform = ssrProgram.getUniformByName("gSSE");
            if (uniform != null) ssrBindings.bindUniformSampler(uniform.getLocation(), 2);
            uniform = ssrProgram.getUniformByName("litScene");
            if (uniform != null) ssrBindings.bindUniformSampler(uniform.getLocation(), 3);
            uniform = ssrProgram.getUniformByName("gDiffuse");
            if (uniform != null) ssrBindings.bindUniformSampler(uniform.getLocation(), 4);

            // The resolution uniform is bound to the deferred renderer's private resolution buffer
            // instead of a buffer owned here.
            Field resolutionField = ReflectionUtil.getField(DeferredRenderer.class, "resolutionBuffer");
            final FloatBuffer resolution = (FloatBuffer) ReflectionUtil.getPrivateField(worldRender.getDeferredRenderer(), resolutionField);
            uniform = ssrProgram.getUniformByName("resolution");
            ssrBindings.bindUniformFloat(uniform, resolution);

            uniform = ssrProgram.getUniformByName("intensity");
            ssrBindings.bindUniformFloat(uniform, ssrIntensity);

            uniform = ssrProgram.getUniformByName("maxDistance");
            ssrBindings.bindUniformFloat(uniform, ssrMaxDistance);

            uniform = ssrProgram.getUniformByName("numSteps");
            ssrBindings.bindUniformFloat(uniform, ssrSteps);

            uniform = ssrProgram.getUniformByName("rayBias");
            ssrBindings.bindUniformFloat(uniform, ssrBias);

            uniform = ssrProgram.getUniformByName("debugViz");
            if (uniform != null) ssrBindings.bindUniformFloat(uniform, ssrDebugViz);

            uniform = ssrProgram.getUniformByName("fresnelWeight");
            if (uniform != null) ssrBindings.bindUniformFloat(uniform, ssrFresnel);

            Field field = ReflectionUtil.getField(WorldRender.class, "projectionMatrixWorld");
            projectionMatrixWorld = (Matrix) ReflectionUtil.getPrivateField(worldRender, field);
        } catch (Exception e) {
            logger.severe("SSR: construction failed: " + e);
            e.printStackTrace();
        }
    }

    public Texture renderSSR() {
        // A fresh ortho over the unit square on each call maps the unit-square quad onto the whole
        // viewport.
        Matrix ortho = new Matrix();
        ortho.orthoProjection(0f, 1f, 0f, 1f, -1f, 1f);
        ssrQueue.setProjectionMatrix(ortho);
        ssrQueue.setViewMatrix(null);

        Primitive p = ssrQueue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        // Texture slots 0 to 4 hold depth, normal, SSE, lit scene and diffuse, matching the
        // sampler units bound in the constructor.
        p.texture[0] = worldRender.getDeferredRenderer().getRenderTarget().getDepthTexture();
        p.texture[1] = worldRender.getDeferredRenderer().getRenderTarget().getNormalTexture();
        p.texture[2] = worldRender.getDeferredRenderer().getRenderTarget().getSSETexture();
        // Lit scene from the post-lighting target.
        p.texture[3] = worldRender.getDeferredRenderer().getPostLightTarget().getTexture();
        p.texture[4] = worldRender.getDeferredRenderer().getRenderTarget().getDiffuseTexture();
        p.blendmode = Primitive.BlendMode.OPAQUE;
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.program = ssrProgram;

        try {
            // Re-read every frame so the binding uses whatever matrix object the field holds now;
            // a reflection failure escapes renderSSR as an unchecked exception.
            Field field = ReflectionUtil.getField(WorldRender.class, "projectionMatrixWorld");
            projectionMatrixWorld = (Matrix) ReflectionUtil.getPrivateField(worldRender, field);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        Uniform uniform = ssrProgram.getUniformByName("projectionMatrix");
        if (uniform != null) {
            ProgramBindings.UniformBindingFloat ubf = ssrBindings.bindUniformMatrix(uniform.getLocation(), uniform.getDimension(), uniform.getType());
            ubf.values = projectionMatrixWorld.getBuffer();
        }

        uniform = ssrProgram.getUniformByName("viewMatrix");
        if (uniform != null) {
            // Fetched once and then cached, unlike the projection matrix.
            if (viewMatrixWorld == null) {
                try {
                    viewMatrixWorld = (Matrix) ReflectionUtil.getPrivateField(worldRender, ReflectionUtil.getField(WorldRender.class, "viewMatrixWorldRender"));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            ProgramBindings.UniformBindingFloat ubf = ssrBindings.bindUniformMatrix(uniform.getLocation(), uniform.getDimension(), uniform.getType());
            ubf.values = viewMatrixWorld.getBuffer();
        }

        p.bindings = ssrBindings;
        ssrQueue.queue(p, null);

        // The viewport follows the current screen size, while ssrFbo keeps the size it had when
        // createRenderTarget last ran, so after a resize createRenderTarget must run before the
        // next render.
        ssrPipeline.setViewport(0, 0, worldRender.getScreenWidth(), worldRender.getScreenHeight());
        ssrPipeline.setTarget(ssrFbo);
        ssrPipeline.clear(true, false, Color.BLACK, 0.0f);

        ssrPipeline.flush();
        // Empties the queue so the next call draws only its own quad.
        ssrQueue.clear();

        return ssrFbo.getTexture();
    }

    public void createRenderTarget() {
        // A construction that failed before worldRender was set leaves nothing to size.
        if (worldRender == null) return;
        // Sized to the screen rather than the G-buffer; the previous target is deleted first.
        if (ssrFbo != null) ssrFbo.delete();
        // GL_RGBA format with a GL_RGBA8 attachment.
        ssrFbo = new FBO(worldRender.getScreenWidth(), worldRender.getScreenHeight(), false, true, false, false, false, 6408, new int[]{32856});
        TargetInit.init(ssrFbo);

        // Each new target also gets a new pipeline and single-slot queue, so references to the old
        // ssrQueue or ssrPipeline become stale.
        ssrPipeline = new Pipeline(ssrFbo);
        ssrQueue = new Queue(1, false);
        ssrPipeline.addQueue(0, ssrQueue);
    }
}
