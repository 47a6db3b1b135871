/*
 * Runs a four-pass depth-of-field effect each frame through one single-slot queue and one pipeline
 * whose target is switched for every pass. The constructor loads the four programs, binds their
 * uniforms to long-lived float buffers and builds the render targets. render then rewrites those
 * buffers from the SkloGraphics settings and draws the focus, CoC, far and near passes in that
 * order, flushing each pass before the next one reads its result. The focus pass alternates
 * between two 1x1 targets so each frame can blend with the previous one, and onResize rebuilds the
 * half-resolution targets.
 */
package com.torlenor.mod.client.graphics.post;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TargetInit;
import com.torrodex.client.game.World;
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
import java.util.logging.Logger;

/** Camera depth of field.
 *
 *  Focus: ping-pong 1x1 auto-focus result, blended from the previous frame.
 *  CoC:   reads scene, depth and the current focus result into a half-resolution target.
 *  Far:   far-field blur of the CoC target.
 *  Near:  near-field blur of the CoC target. */
public class DepthOfField {

    static Logger logger = Logger.getLogger(DepthOfField.class.getName());

    /**
     * Created lazily by getInstance and null until then, so an onResize before the first
     * getInstance call does nothing.
     */
    private static DepthOfField instance = null;

    private WorldRender worldRender;

    private FBO focusA; // ping-pong auto-focus results (1x1)
    private FBO focusB;
    private FBO cocFbo; // CoC pass result (RGBA16F)
    private FBO farFbo; // far pass result
    private FBO nearFbo; // near pass result
    /**
     * Chooses which 1x1 target receives this frame's focus; render toggles it once per call and
     * createRenderTargets resets it to false.
     */
    private boolean focusFlip;

    /**
     * The pipeline starts on cocFbo, but drawFullscreen retargets it before every pass; the queue
     * carries one primitive at a time.
     */
    private Pipeline pipeline;
    private Queue queue;

    public static DepthOfField getInstance() {
        if (instance == null)
            instance = new DepthOfField();
        return instance;
    }

    public static void onResize() {
        if (instance != null && instance.worldRender != null)
            instance.createRenderTargets();
    }

    /**
     * Set at construction, so the first render measures dt from construction time, which the 0.25
     * s cap then limits.
     */
    private long lastNanos = System.nanoTime();

    /**
     * Stays false if construction throws or any program fails to load, and render does nothing
     * while it is false.
     */
    private boolean ready;

    private boolean loggedFirstRender;

    // Programs
    private Program focusProgram;
    private ProgramBindings focusBindings;
    private Program cocProgram;
    private ProgramBindings cocBindings;
    private Program farProgram;
    private ProgramBindings farBindings;
    private Program nearProgram;
    private ProgramBindings nearBindings;

    // Uniform buffers
    private FloatBuffer focusBlend;
    private FloatBuffer fixedDistance;
    private FloatBuffer cocResolution;
    private FloatBuffer maxBlur;
    private FloatBuffer tolerance;
    private FloatBuffer nearBlur;
    private FloatBuffer skyBlur;
    private FloatBuffer edge;
    private FloatBuffer taps;
    private FloatBuffer bokeh;
    private FloatBuffer nearRadius;

    /**
     * Any exception is logged and swallowed, which leaves ready false and possibly some fields
     * null.
     */
    private DepthOfField() {
        logger.info("DepthOfField: constructing");
        try {
            World world = CellRenderable.world;
            worldRender = world.getWorldRenderer();

            // Every uniform buffer holds two floats because set always writes two; the second is 0
            // except in focusBlend and cocResolution.
            focusBlend = BufferUtil.newFloatBuffer(2);
            fixedDistance = BufferUtil.newFloatBuffer(2);

            cocResolution = BufferUtil.newFloatBuffer(2);
            maxBlur = BufferUtil.newFloatBuffer(2);
            tolerance = BufferUtil.newFloatBuffer(2);
            nearBlur = BufferUtil.newFloatBuffer(2);
            skyBlur = BufferUtil.newFloatBuffer(2);
            edge = BufferUtil.newFloatBuffer(2);

            taps = BufferUtil.newFloatBuffer(2);
            bokeh = BufferUtil.newFloatBuffer(2);
            nearRadius = BufferUtil.newFloatBuffer(2);

            focusProgram = Program.load("program.modDofFocus");
            focusBindings = new ProgramBindings();
            bindFloat(focusBindings, focusProgram, "focusBlend", focusBlend);
            bindFloat(focusBindings, focusProgram, "fixedDistance", fixedDistance);
            // Sampler units follow the texture0..texture2 argument order of drawFullscreen, so the
            // focus pass gets depth in unit 0 and the previous focus result in unit 1.
            bindSampler(focusBindings, focusProgram, "depthTex", 0);
            bindSampler(focusBindings, focusProgram, "prevFocusTex", 1);

            cocProgram = Program.load("program.modDofCoc");
            cocBindings = new ProgramBindings();
            bindFloat(cocBindings, cocProgram, "resolution", cocResolution);
            bindFloat(cocBindings, cocProgram, "dofMaxBlur", maxBlur);
            bindFloat(cocBindings, cocProgram, "dofTolerance", tolerance);
            bindFloat(cocBindings, cocProgram, "dofNearBlur", nearBlur);
            bindFloat(cocBindings, cocProgram, "dofSkyBlur", skyBlur);
            bindFloat(cocBindings, cocProgram, "dofEdge", edge);
            bindSampler(cocBindings, cocProgram, "sceneTex", 0);
            bindSampler(cocBindings, cocProgram, "depthTex", 1);
            bindSampler(cocBindings, cocProgram, "focusTex", 2);

            farProgram = Program.load("program.modDofFar");
            farBindings = new ProgramBindings();
            // taps and bokeh are shared by the far and near bindings, so one upload per frame
            // feeds both programs.
            bindFloat(farBindings, farProgram, "dofTaps", taps);
            bindFloat(farBindings, farProgram, "dofBokeh", bokeh);
            bindSampler(farBindings, farProgram, "cocTex", 0);

            nearProgram = Program.load("program.modDofNear");
            nearBindings = new ProgramBindings();
            bindFloat(nearBindings, nearProgram, "dofTaps", taps);
            bindFloat(nearBindings, nearProgram, "dofBokeh", bokeh);
            bindFloat(nearBindings, nearProgram, "dofNearRadius", nearRadius);
            bindSampler(nearBindings, nearProgram, "cocTex", 0);

            // Needs worldRender for the screen size, so it must run after the world renderer
            // lookup.
            createRenderTargets();

            // bindFloat and bindSampler skip null programs, so a failed load shows up only here,
            // as ready staying false.
            ready = focusProgram != null && cocProgram != null
                    && farProgram != null && nearProgram != null;

            logger.info("DepthOfField: programs loaded, ready=" + ready);
        }
        catch (Exception e) {
            logger.severe("DepthOfField: construction failed: " + e);
            e.printStackTrace();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Far pass result texture. */
    public Texture getFarTexture() {
        // createRenderTargets replaces the FBOs, so a texture fetched before a resize belongs to a
        // deleted target.
        return farFbo.getTexture();
    }

    /** Near pass result texture. */
    public Texture getNearTexture() {
        return nearFbo.getTexture();
    }

    /**
     * Deletes any existing targets and builds new ones at half the screen size: a 1920x1080 screen
     * gives 960x540, and the max keeps even a 1-pixel-wide screen at a width of 1.
     */
    public void createRenderTargets() {
        if (focusA != null)
            focusA.delete();
        if (focusB != null)
            focusB.delete();
        if (cocFbo != null)
            cocFbo.delete();
        if (farFbo != null)
            farFbo.delete();
        if (nearFbo != null)
            nearFbo.delete();

        int w = Math.max(1, worldRender.getScreenWidth() / 2);
        int h = Math.max(1, worldRender.getScreenHeight() / 2);

        // The focus targets stay 1x1 whatever the screen size, so the focus result is a single
        // value per frame.
        focusA = new FBO(1, 1, false, true, false, false, false, 6403, new int[] { 33326 });
        focusB = new FBO(1, 1, false, true, false, false, false, 6403, new int[] { 33326 });
        cocFbo = new FBO(w, h, false, true, false, false, false, 6408, new int[] { 34842 });
        // Far and near use the same two-format list that HdrTargets.formats produces for GL_RGBA8.
        farFbo = new FBO(w, h, false, true, false, false, false, 6408, new int[] { 34842, 32856 });
        nearFbo = new FBO(w, h, false, true, false, false, false, 6408, new int[] { 34842, 32856 });

        // Non-short-circuit '&' so every target gets initialised.
        boolean ok = TargetInit.init(focusA) & TargetInit.init(focusB) & TargetInit.init(cocFbo)
                & TargetInit.init(farFbo) & TargetInit.init(nearFbo);

        logger.info("DepthOfField: createRenderTargets " + w + "x" + h + " ok=" + ok);

        // With false, the first frame after a rebuild writes focusB and reads the fresh focusA, so
        // the blended focus history starts over after every resize.
        focusFlip = false;

        pipeline = new Pipeline(cocFbo);
        queue = new Queue(1, false);
        pipeline.addQueue(0, queue);
    }

    public void render(Texture scene, Texture depth) {
        if (!ready)
            return;
        if (!loggedFirstRender) {
            loggedFirstRender = true;
            logger.info("DepthOfField: render() invoked");
        }

        // An orthographic 0..1 projection with no view matrix makes the static unit square cover
        // the whole viewport.
        Matrix ortho = new Matrix();
        ortho.orthoProjection(0, 1, 0, 1, -1, 1);
        queue.setProjectionMatrix(ortho);
        queue.setViewMatrix(null);

        long now = System.nanoTime();
        // Frame time in seconds: 16.7 ms gives 0.0167, while a 2 s stall is capped at 0.25.
        float dt = Math.min((float) ((now - lastNanos) / 1_000_000_000.0), 0.25f);
        lastNanos = now;

        int w = cocFbo.getWidth();
        int h = cocFbo.getHeight();
        // SkloGraphics.dofAperture reads into the dofMaxBlur/nearRadius uniforms.

        float radius = Math.max(SkloGraphics.dofMaxBlur * 0.5f * SkloGraphics.dofAperture, 0.0f);

        // Keeps the tap count within 8..96, so a quality of 4 becomes 8 and 200 becomes 96.
        int tapCount = Math.max(8, Math.min(SkloGraphics.dofBokehQuality, 96));

        // Uniform uploads.
        set(focusBlend, 1.0f - (float) Math.exp(-dt * SkloGraphics.dofFocusSpeed), SkloGraphics.dofAutoFocus ? 1.0f : 0.0f);
        set(fixedDistance, SkloGraphics.dofFocusDistance, 0.0f);
        set(cocResolution, w, h);
        set(maxBlur, radius, 0.0f);
        set(tolerance, SkloGraphics.dofFocusTolerance, 0.0f);
        set(nearBlur, SkloGraphics.dofNearBlur ? 1.0f : 0.0f, 0.0f);
        set(skyBlur, SkloGraphics.dofSkyBlur ? 1.0f : 0.0f, 0.0f);
        set(edge, SkloGraphics.dofEdgeStart, 0.0f);
        set(taps, tapCount, 0.0f);
        set(bokeh, SkloGraphics.dofBokehBrightness, 0.0f);
        set(nearRadius, SkloGraphics.dofNearBlur ? radius : 0.0f, 0.0f);

        // Focus pass into the current ping-pong target, then CoC using that same result.
        FBO fsCurr = focusFlip ? focusA : focusB;
        // When focusFlip is false this frame writes B and reads A, and the next frame writes A and
        // reads B.
        FBO fsPrev = focusFlip ? focusB : focusA;
        focusFlip = !focusFlip;

        drawFullscreen(focusProgram, focusBindings, fsCurr, depth, fsPrev.getTexture(), null);
        // CoC must run after the focus pass because it samples fsCurr, which that pass has just
        // flushed.
        drawFullscreen(cocProgram, cocBindings, cocFbo, scene, depth, fsCurr.getTexture());

        // Far field.
        drawFullscreen(farProgram, farBindings, farFbo, cocFbo.getTexture(), null, null);

        // Near field.
        drawFullscreen(nearProgram, nearBindings, nearFbo, cocFbo.getTexture(), null, null);
    }

    /**
     * Draws a single two-triangle strip with depth test ALWAYS, no depth write and opaque
     * blending, so the target is fully overwritten; null textures leave slots unused.
     */
    private void drawFullscreen(Program program, ProgramBindings bindings, FBO target, Texture texture0, Texture texture1, Texture texture2) {
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.texture[0] = texture0;
        p.texture[1] = texture1;
        p.texture[2] = texture2;
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.blendmode = Primitive.BlendMode.OPAQUE;
        p.program = program;
        p.bindings = bindings;

        // Flushing and clearing straight away keeps the queue, which was built for one primitive,
        // empty between passes and makes each pass's output ready for the next one.
        queue.queue(p, null);

        // The viewport is reset for each target because the focus targets are 1x1 and the others
        // are half resolution.
        pipeline.setViewport(0, 0, target.getWidth(), target.getHeight());
        pipeline.setTarget(target);
        pipeline.flush();
        queue.clear();
    }

    /**
     * Writes both slots from index 0 and leaves the position at 2 without flipping the buffer.
     */
    private static void set(FloatBuffer buffer, float x, float y) {
        buffer.clear();
        buffer.put(x);
        buffer.put(y);
    }

    private static void bindFloat(ProgramBindings bindings, Program program, String name, FloatBuffer value) {
        if (program == null)
            return;
        // A name the program does not expose is skipped silently, leaving that uniform unbound.
        Uniform uniform = program.getUniformByName(name);
        if (uniform != null)
            bindings.bindUniformFloat(uniform, value);
    }

    private static void bindSampler(ProgramBindings bindings, Program program, String name, int unit) {
        if (program == null)
            return;
        Uniform uniform = program.getUniformByName(name);
        if (uniform != null)
            bindings.bindUniformSampler(uniform.getLocation(), unit);
    }
}
