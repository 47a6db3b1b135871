/*
 * Turns the deferred renderer's lit scene into the final screen image, one full-screen pass at a
 * time. render() threads a texture through optional stages (volumetric light, underwater, grass
 * smoothing, FXAA, auto exposure, depth of field, SSR, bloom, sun FX), collects their results in
 * fields, and then builds one finalize draw that samples all of them at once. Every internal pass
 * goes through the private pipeline and queue: it is queued, flushed and cleared before the next
 * pass starts. The last draw is either queued straight onto the caller's output queue or rendered
 * into postFbo and then passed to the screen through the rain-lens shader. Static request flags
 * let other code ask for PNG and float dumps of each stage on later frames.
 */
package com.torlenor.mod.client.graphics.post;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TargetInit;
import com.torlenor.mod.client.graphics.debug.ReflectionDebug;
import com.torlenor.mod.client.graphics.grass.GrassTemporal;
import com.torlenor.mod.client.graphics.shadow.PointLightShadows;
import com.torlenor.mod.client.graphics.shadow.TerrainShadows;
import com.torlenor.mod.client.graphics.sky.MoonLight;
import com.torlenor.mod.client.graphics.sky.SkyReflection;
import com.torlenor.mod.client.graphics.sky.SunFX;
import com.torlenor.mod.client.graphics.sky.VolumetricLight;
import com.torlenor.mod.client.graphics.water.ReflectionProbe;
import com.torlenor.mod.client.graphics.weather.RainShelter;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.World;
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
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public class PostProcess {
    static Logger logger = Logger.getLogger(PostProcess.class.getName());
    /**
     * Static, so the first-render diagnostic is logged once per process even if a new instance is
     * constructed later.
     */
    private static boolean loggedFirstRender = false;

    /**
     * Shared instance, created lazily by getInstance(); public, so other code can read it
     * directly.
     */
    public static PostProcess instance;

    // One-shot request: dump every post-process stage of the next frame to mods/.
    public static volatile boolean frameDumpRequested = false;

    // Request to log terrain-shadow and camera state on the next dumped frame.
    public static volatile boolean godRayDebugRequested = false;
    // When positive, the next FLICKER_FRAMES frames are dumped, with float copies
    // of each stage in mods/flickerDump/.
    public static volatile int flickerDumpRequested = 0;
    // Per-frame latch of godRayDebugRequested, set only on a frame that is dumped.
    public static boolean godRayDebugThisFrame = false;
    /**
     * Whether the current render() call writes stage files. It is recomputed at the top of every
     * render() from the frame-dump, point-shadow and flicker requests, and dumpStage() reads it.
     */
    private boolean dumping;
    // Request to dump one frame for each point-shadow debug mode 0..3.
    public static volatile boolean plsCaptureRequested = false;
    /**
     * plsCaptureStep is 0 when no capture runs and 1..4 while one does; plsSavedMode is the debug
     * mode put back when the step reaches 4.
     */
    private int plsCaptureStep = 0, plsSavedMode = 0;
    private static final int FLICKER_FRAMES = 8;
    /**
     * Flicker frames still to dump. It counts down from FLICKER_FRAMES, but only on frames that
     * are not already being dumped for another reason.
     */
    private int flickerRemaining = 0;
    /**
     * True only on flicker-capture frames; it makes dumpStage() also write the raw float copies.
     */
    private boolean flickerFrame;
    /**
     * File-name prefix for every stage of the current frame. It is reset to frameDump_ each frame
     * and replaced during point-shadow or flicker capture, so one capture's files don't overwrite
     * another's.
     */
    private String dumpPrefix = "frameDump_";

    // Writes a stage texture as PNG while this frame is dumped, and additionally
    // as raw floats into mods/flickerDump/ on flicker-capture frames.
    private void dumpStage(Texture texture, String name) {
        // These guards make every dumpStage() call in render() return at once on normal frames,
        // and they skip stages that produced no texture.
        if (!dumping || texture == null)
            return;
        // Stage names start with 0a_, 1_ … 9_, so the dumped files sort in pipeline order.
        ReflectionDebug.dumpTexture(texture, new File("mods/" + dumpPrefix + name + ".png"));
        if (flickerFrame) {
            dumpFloat(texture, new File("mods/flickerDump/" + dumpPrefix + name + ".bin"));
        }
    }

    /**
     * Writes a texture's level 0 as RGBA floats. Format: int width, int height,
     * then w*h RGBA as 4 floats each. Failures are logged, not thrown.
     */
    private static void dumpFloat(Texture texture, File out) {
        try {
            // The path always has a directory part, so getParentFile() is non-null; mkdirs()
            // creates mods/flickerDump on first use.
            out.getParentFile().mkdirs();
            // Binding to GL_TEXTURE_2D on the currently active unit lets the size queries and the
            // readback address this texture; the binding stays in place afterwards.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getId());
            int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Four floats per texel: a 960x540 stage needs 2,073,600 floats.
            FloatBuffer buf = BufferUtil.newFloatBuffer(w * h * 4);
            // Readback requests RGBA floats whatever the internal format, so single-channel or RGB
            // targets are also written with four values per texel.
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, buf);
            // A 1 MiB buffer batches the per-float writes; try-with-resources closes the file even
            // when a write throws.
            try (DataOutputStream os = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(out), 1 << 20))) {
                // DataOutputStream writes big-endian, so a file is an 8-byte header plus w*h*16
                // bytes, e.g. 8,294,408 bytes for 960x540.
                os.writeInt(w);
                os.writeInt(h);
                for (int i = 0, n = w * h * 4; i < n; i++) {
                    os.writeFloat(buf.get(i));
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so that a failed debug dump is only logged and never interrupts
            // the frame.
            logger.severe("PostProcess: float dump failed for " + out + ": " + t);
        }
    }

    /**
     * Builds the object on the first call and returns the same one afterwards. The constructor
     * reads the renderer from CellRenderable.world, so that must already be set when this is first
     * called.
     */
    public static PostProcess getInstance() {
        if (instance == null) {
            instance = new PostProcess();
        }
        return instance;
    }

    private World world;
    private WorldRender worldRender;
    private DeferredRenderer deferredRenderer;
    /**
     * sceneFbo is the full-resolution FXAA output and the pipeline's default target, bloomFbo is
     * the half-resolution brightpass, and postFbo receives the finalize result whenever it has to
     * be read again (rain lens or dump).
     */
    private FBO sceneFbo, bloomFbo, postFbo;
    /**
     * One private pipeline and queue carry every internal pass; createRenderTargets() rebuilds
     * both whenever the targets change.
     */
    private Pipeline pipeline;
    private Queue queue;

    private Program fxaaProgram;
    private ProgramBindings fxaaBindings;
    private FloatBuffer fxaaResolution;

    private Program bloomExtractProgram;
    private ProgramBindings bloomExtractBindings;
    /**
     * Bloom-extract uniform buffers; render() fills both components of resolution but only the
     * first of threshold and knee.
     */
    private FloatBuffer bloomExtractResolution, bloomThreshold, bloomKnee;

    private Program bloomBlurProgram;
    private ProgramBindings bloomBlurBindings;
    /**
     * direction holds (1,0) for the horizontal pass and (0,1) for the vertical pass of the
     * fallback blur.
     */
    private FloatBuffer bloomBlurResolution, bloomBlurDirection;

    /**
     * Five halvings below the half-resolution level: for a 960x540 bloomFbo the mips are 480x270,
     * 240x135, 120x67, 60x33 and 30x16.
     */
    private static final int BLOOM_LEVELS = 5;
    // Dual-filter bloom pyramid. bloomDown[0] aliases the half-res `bloomFbo`
    // (also the blur-fallback target); bloomDown[1..N] are progressively smaller
    // mips. bloomUp[i] is the merged result at that level; bloomUp[0] is the final result.
    private final FBO[] bloomDown = new FBO[BLOOM_LEVELS + 1];
    private final FBO[] bloomUp = new FBO[BLOOM_LEVELS];
    private Program bloomDownProgram;
    private ProgramBindings bloomDownBindings;
    /**
     * sourceTexel is 1/size of the level being read, targetSize is the size being written, and
     * karis.x is 1 only for the first downsample.
     */
    private final FloatBuffer bloomSourceTexel = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer bloomKaris = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer bloomTargetSize = BufferUtil.newFloatBuffer(2);
    private Program bloomUpProgram;
    private ProgramBindings bloomUpBindings;
    /**
     * lowerTexel is 1/size of the smaller band being upsampled; scatter.x is the clamped merge
     * weight, set once per chain.
     */
    private final FloatBuffer bloomLowerTexel = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer bloomScatter = BufferUtil.newFloatBuffer(2);
    /** Result of the bloom chain (bloomUp[0], or bloomFbo on the blur fallback). */
    private Texture currentBloomTexture;

    // Color-grading uniforms (filmic tonemap, lens dirt, grain, split, night grade).
    private final FloatBuffer tonemapParams = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer lensDirtIntensity = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer filmGrain = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer splitShadow = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer splitHighlight = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer nightGrade = BufferUtil.newFloatBuffer(4);
    /**
     * Wraps through 0..4095 and is sent to the grain shader as a per-frame value.
     */
    private int frameCounter;

    // Procedural lens-dirt mask, baked once into an FBO that the finalize shader
    // samples on this texture unit. Baked lazily on the first frame.
    private static final int LENS_DIRT_UNIT = 8;
    private Program lensDirtProgram;
    private ProgramBindings lensDirtBindings;
    private FloatBuffer lensDirtResolution;
    // Fade (0..1) of the rain-lens overlay between covered and open-sky positions.
    private float rainLensOutdoorFade = 0f;
    /**
     * Set at construction, so the first frame measures from then; the 0.5 s cap in render() bounds
     * that first step.
     */
    private long lastRainLensFadeNanos = System.nanoTime();

    /**
     * Loads each shader program and connects its uniforms to the FloatBuffers and texture units
     * used later. Any exception is logged and swallowed, leaving the remaining programs null.
     * render() then returns early if FXAA, extract, blur or finalize is missing, while pyramid
     * bloom, lens dirt and rain lens are each skipped on their own when their program is null.
     */
    public PostProcess() {
        logger.info("PostProcess: constructing");
        try {
            world = CellRenderable.world;
            worldRender = world.getWorldRenderer();
            deferredRenderer = worldRender.getDeferredRenderer();

            // Targets come first because they need only worldRender, and they create the pipeline
            // and queue that every pass uses; if this throws, no program is loaded.
            createRenderTargets();

            fxaaProgram = Program.load("program.modFXAA");
            fxaaBindings = new ProgramBindings();
            fxaaResolution = BufferUtil.newFloatBuffer(2);
            // bindFloat and bindSampler ignore uniforms the shader doesn't declare, so an unused
            // name here costs nothing.
            bindFloat(fxaaBindings, fxaaProgram, "resolution", fxaaResolution);
            // A sampler's value is a texture unit: source reads unit 0, which is
            // primitive.texture[0] in drawFullscreen().
            bindSampler(fxaaBindings, fxaaProgram, "source", 0);

            bloomExtractProgram = Program.load("program.modBloomExtract");
            bloomExtractBindings = new ProgramBindings();
            bloomExtractResolution = BufferUtil.newFloatBuffer(2);
            bloomThreshold = BufferUtil.newFloatBuffer(2);
            bloomKnee = BufferUtil.newFloatBuffer(2);
            bindFloat(bloomExtractBindings, bloomExtractProgram, "resolution", bloomExtractResolution);
            bindFloat(bloomExtractBindings, bloomExtractProgram, "threshold", bloomThreshold);
            bindFloat(bloomExtractBindings, bloomExtractProgram, "knee", bloomKnee);
            bindSampler(bloomExtractBindings, bloomExtractProgram, "source", 0);

            bloomBlurProgram = Program.load("program.modBloomBlur");
            bloomBlurBindings = new ProgramBindings();
            bloomBlurResolution = BufferUtil.newFloatBuffer(2);
            bloomBlurDirection = BufferUtil.newFloatBuffer(2);
            bindFloat(bloomBlurBindings, bloomBlurProgram, "resolution", bloomBlurResolution);
            bindFloat(bloomBlurBindings, bloomBlurProgram, "direction", bloomBlurDirection);
            bindSampler(bloomBlurBindings, bloomBlurProgram, "source", 0);

            // Dual-filter bloom chain.
            bloomDownProgram = Program.load("program.modBloomDown");
            bloomDownBindings = new ProgramBindings();
            bindFloat(bloomDownBindings, bloomDownProgram, "sourceTexel", bloomSourceTexel);
            bindFloat(bloomDownBindings, bloomDownProgram, "karis", bloomKaris);
            bindFloat(bloomDownBindings, bloomDownProgram, "targetSize", bloomTargetSize);
            bindSampler(bloomDownBindings, bloomDownProgram, "source", 0);

            bloomUpProgram = Program.load("program.modBloomUp");
            bloomUpBindings = new ProgramBindings();
            bindFloat(bloomUpBindings, bloomUpProgram, "lowerTexel", bloomLowerTexel);
            bindFloat(bloomUpBindings, bloomUpProgram, "scatter", bloomScatter);
            // current on unit 0 and lower on unit 1 match texture[0] and texture[1] as set in
            // doBloomChain().
            bindSampler(bloomUpBindings, bloomUpProgram, "current", 0);
            bindSampler(bloomUpBindings, bloomUpProgram, "lower", 1);


            // Finalize samples eight textures on units 0..7 plus the lens-dirt mask; its float
            // buffers are refilled every frame in render() and updateGradingUniforms().
            finalizeProgram = Program.load("program.modFinalize");
            finalizeBindings = new ProgramBindings();
            finalizeResolution = BufferUtil.newFloatBuffer(2);
            bloomIntensity = BufferUtil.newFloatBuffer(2);
            saturation = BufferUtil.newFloatBuffer(2);
            contrast = BufferUtil.newFloatBuffer(2);
            vignetteStrength = BufferUtil.newFloatBuffer(2);
            vignetteSoftness = BufferUtil.newFloatBuffer(2);
            sharpenAmount = BufferUtil.newFloatBuffer(2);
            gamma = BufferUtil.newFloatBuffer(2);
            sunFxIntensity = BufferUtil.newFloatBuffer(2);
            chromaticAberrationStrength = BufferUtil.newFloatBuffer(2);
            dofEnabled = BufferUtil.newFloatBuffer(2);
            exposureOn = BufferUtil.newFloatBuffer(2);
            bindFloat(finalizeBindings, finalizeProgram, "resolution", finalizeResolution);
            bindFloat(finalizeBindings, finalizeProgram, "bloomIntensity", bloomIntensity);
            bindFloat(finalizeBindings, finalizeProgram, "saturation", saturation);
            bindFloat(finalizeBindings, finalizeProgram, "contrast", contrast);
            bindFloat(finalizeBindings, finalizeProgram, "vignetteStrength", vignetteStrength);
            bindFloat(finalizeBindings, finalizeProgram, "vignetteSoftness", vignetteSoftness);
            bindFloat(finalizeBindings, finalizeProgram, "sharpenAmount", sharpenAmount);
            bindFloat(finalizeBindings, finalizeProgram, "gamma", gamma);
            bindFloat(finalizeBindings, finalizeProgram, "sunFxIntensity", sunFxIntensity);
            // Selects whether ssrTex is blended in (see render()).
            ssrBlend = BufferUtil.newFloatBuffer(2);
            bindFloat(finalizeBindings, finalizeProgram, "ssrBlend", ssrBlend);
            bindFloat(finalizeBindings, finalizeProgram, "chromaticAberrationStrength", chromaticAberrationStrength);
            bindFloat(finalizeBindings, finalizeProgram, "tonemapParams", tonemapParams);
            bindFloat(finalizeBindings, finalizeProgram, "lensDirtIntensity", lensDirtIntensity);
            bindFloat(finalizeBindings, finalizeProgram, "filmGrain", filmGrain);
            bindFloat(finalizeBindings, finalizeProgram, "splitShadow", splitShadow);
            bindFloat(finalizeBindings, finalizeProgram, "splitHighlight", splitHighlight);
            bindFloat(finalizeBindings, finalizeProgram, "gpNightGrade", nightGrade);
            bindFloat(finalizeBindings, finalizeProgram, "dofEnabled", dofEnabled);
            // These unit numbers must stay in step with the texture[] indices in
            // finalizePrimitive(); moving a sampler means moving its slot there as well.
            bindSampler(finalizeBindings, finalizeProgram, "sceneTex", 0);
            bindSampler(finalizeBindings, finalizeProgram, "bloomTex", 1);
            bindSampler(finalizeBindings, finalizeProgram, "sunFxTex", 2);
            bindSampler(finalizeBindings, finalizeProgram, "dofFarTex", 3);
            bindSampler(finalizeBindings, finalizeProgram, "dofNearTex", 4);
            bindSampler(finalizeBindings, finalizeProgram, "ssrTex", 5);
            bindSampler(finalizeBindings, finalizeProgram, "depthTex", 6);
            bindSampler(finalizeBindings, finalizeProgram, "exposureTex", 7);
            bindFloat(finalizeBindings, finalizeProgram, "exposureOn", exposureOn);

            // Lens dirt is not in the primitive's texture array; lensDirtBinder binds it just
            // before the finalize draw.
            bindSampler(finalizeBindings, finalizeProgram, "lensDirtTex", LENS_DIRT_UNIT);

            // Procedural lens-dirt bake (draws the shader full-screen once into lensDirtFbo).
            lensDirtProgram = Program.load("program.modLensDirtBake");
            lensDirtBindings = new ProgramBindings();
            lensDirtResolution = BufferUtil.newFloatBuffer(2);
            bindFloat(lensDirtBindings, lensDirtProgram, "resolution", lensDirtResolution);

            // Rain-on-camera drop overlay.
            rainLensProgram = Program.load("program.modRainLens");
            rainLensBindings = new ProgramBindings();
            rainLensResolution = BufferUtil.newFloatBuffer(2);
            rainLensTime = BufferUtil.newFloatBuffer(2);
            rainLensIntensity = BufferUtil.newFloatBuffer(2);
            bindFloat(rainLensBindings, rainLensProgram, "resolution", rainLensResolution);
            bindFloat(rainLensBindings, rainLensProgram, "time", rainLensTime);
            bindFloat(rainLensBindings, rainLensProgram, "rainIntensity", rainLensIntensity);
            // In the rain pass, unit 0 receives postFbo's texture, which holds the finalize
            // output.
            bindSampler(rainLensBindings, rainLensProgram, "sceneTex", 0);

            logger.info("PostProcess: programs loaded - fxaa=" + (fxaaProgram != null) +
                    " bloomExtract=" + (bloomExtractProgram != null) +
                    " bloomBlur=" + (bloomBlurProgram != null) +
                    " finalize=" + (finalizeProgram != null) +
                    " rainLens=" + (rainLensProgram != null));
        } catch (Exception e) {
            logger.severe("PostProcess: construction failed: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Two-float finalize uniform buffers; render() writes only the first component of each every
     * frame.
     */
    private FloatBuffer bloomIntensity;
    private FloatBuffer saturation, contrast;
    private FloatBuffer vignetteStrength, vignetteSoftness;
    private FloatBuffer sharpenAmount, gamma;
    // Sun FX intensity uniform and the texture bound to sunFxTex (the scene itself,
    // with intensity 0, when SunFX is off).
    private FloatBuffer sunFxIntensity;
    private Texture currentSunFxTexture;
    // 1 when ssrTex holds the SSR result, 0 when it is just the scene.
    private FloatBuffer ssrBlend;
    // Texture bound to ssrTex: the SSR result, or the scene when SSR is off.
    private Texture currentSsrTexture;
    /**
     * Auto-exposure result, or null when auto exposure is off or returns nothing; exposureOn
     * follows whether it is null.
     */
    private Texture currentExposureTexture;
    private FloatBuffer exposureOn;
    private FloatBuffer chromaticAberrationStrength;
    private FloatBuffer dofEnabled;
    /**
     * DoF far and near results, or the scene texture on both when DoF is not ready, so units 3 and
     * 4 always have a texture.
     */
    private Texture currentDofFar, currentDofNear;
    private Program finalizeProgram;
    private ProgramBindings finalizeBindings;
    private FloatBuffer finalizeResolution;

    // Camera rain-drop overlay: screen-space droplets on the lens while it rains
    // (program.modRainLens, applied as a final post-composite pass).
    private Program rainLensProgram;
    private ProgramBindings rainLensBindings;
    private FloatBuffer rainLensResolution, rainLensTime, rainLensIntensity;

    /**
     * Builds the single full-screen finalize draw with every stage result on its unit. It reserves
     * from targetQueue because render() queues it either on the internal queue (rendered into
     * postFbo) or on the caller's output queue. On dump frames without rain lens it is built
     * twice, once per queue.
     */
    private Primitive finalizePrimitive(Queue targetQueue, Texture scene) {
        // Reserve on the queue the primitive is actually queued to.
        Primitive finalizePrimitive = targetQueue.reservePrimitive();
        finalizePrimitive.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        finalizePrimitive.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        finalizePrimitive.type = Primitive.Type.TRIANGLESTRIP;
        finalizePrimitive.num = 2;
        finalizePrimitive.texture[0] = scene;
        // Falls back to bloomFbo when no bloom chain has run yet, so unit 1 is never left without
        // a texture.
        finalizePrimitive.texture[1] = currentBloomTexture != null ? currentBloomTexture : bloomFbo.getTexture();
        finalizePrimitive.texture[2] = currentSunFxTexture;
        finalizePrimitive.texture[3] = currentDofFar;
        finalizePrimitive.texture[4] = currentDofNear;
        finalizePrimitive.texture[5] = currentSsrTexture;
        finalizePrimitive.texture[7] = currentExposureTexture;
        // Unit 6: scene depth from the deferred render target.
        finalizePrimitive.texture[6] = deferredRenderer.getRenderTarget().getDepthTexture();
        finalizePrimitive.depthtest = Primitive.TestFunc.ALWAYS;
        finalizePrimitive.depthwrite = false;
        finalizePrimitive.blendmode = Primitive.BlendMode.OPAQUE;
        finalizePrimitive.program = finalizeProgram;
        finalizePrimitive.bindings = finalizeBindings;
        // Procedural lens dirt (bound on LENS_DIRT_UNIT) — see lensDirtBinder.
        finalizePrimitive.custom = lensDirtBinder;
        return finalizePrimitive;
    }

    /**
     * CustomPrimitive that binds the lens-dirt mask onto texture unit
     * {@link #LENS_DIRT_UNIT} before the finalize draw and leaves the active unit
     * back at 0. Skips binding if the mask target doesn't exist.
     */
    private final Primitive.CustomPrimitive lensDirtBinder = new Primitive.CustomPrimitive() {
        @Override
        public void preRender(Primitive p) {
            // The mask target exists only after createRenderTargets(); without it the draw
            // proceeds with whatever is bound on that unit.
            if (lensDirtFbo == null)
                return;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + LENS_DIRT_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, lensDirtFbo.getTexture().getId());
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }

        @Override
        public void postRender(Primitive p) {
        }
    };

    /**
     * Runs one complete full-screen pass: a two-triangle quad sampling sourceTexture on unit 0 is
     * queued, drawn into target and the queue cleared. Because flush() runs before this returns,
     * callers may overwrite uniform buffers right after the call, which the bloom chain and blur
     * depend on. The quad uses the orthographic matrices set on queue at the start of render().
     */
    private void drawFullscreen(Texture sourceTexture, Program program, ProgramBindings bindings, FBO target, int width, int height) {
        Primitive primitive = queue.reservePrimitive();
        primitive.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        primitive.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        primitive.type = Primitive.Type.TRIANGLESTRIP;
        primitive.num = 2;
        primitive.texture[0] = sourceTexture;
        primitive.depthtest = Primitive.TestFunc.ALWAYS;
        primitive.depthwrite = false;
        primitive.blendmode = Primitive.BlendMode.OPAQUE;
        primitive.program = program;
        primitive.bindings = bindings;

        queue.queue(primitive, null);

        // Viewport is the target's own size, e.g. 960x540 for bloomFbo on a 1920x1080 screen, so
        // the quad covers the whole target rather than the screen area.
        pipeline.setViewport(0, 0, width, height);
        pipeline.setTarget(target);

        pipeline.flush();
        // Clearing empties the queue so the next flush draws only the next pass.
        queue.clear();
    }

    /**
     * Dual-filter bloom chain. bloomDown[0] is the thresholded brightpass (in
     * bloomFbo); each further level is downsampled from the one above, then the
     * chain is upsampled back, merging each level with the one below. Returns
     * bloomUp[0] for the finalize stage.
     */
    private Texture doBloomChain() {
        // Downsample chain (Karis prefilter only on the first level).
        set2(bloomKaris, 1f, 0f);
        // The first iteration reads bloomFbo and writes bloomDown[1] with karis.x = 1; after that
        // draw has been flushed, karis is set to 0, so deeper levels are not prefiltered. For a
        // 960x540 bloomFbo the reads go 960x540→480x270→…→30x16.
        for (int i = 1; i <= BLOOM_LEVELS; i++) {
            FBO src = bloomDown[i - 1], dst = bloomDown[i];
            set2(bloomSourceTexel, 1f / src.getWidth(), 1f / src.getHeight());
            set2(bloomTargetSize, dst.getWidth(), dst.getHeight());
            drawFullscreen(src.getTexture(), bloomDownProgram, bloomDownBindings, dst,
                    dst.getWidth(), dst.getHeight());
            set2(bloomKaris, 0f, 0f);
        }

        // Upsample + scatter chain, blending each band into the one above.
        set2(bloomScatter, clampf(SkloGraphics.bloomScatter, 0f, 0.95f), 0f);
        // Runs from i=4 down to 0: bloomUp[4] merges bloomDown[4] with bloomDown[5], and each
        // shallower bloomUp[i] merges bloomDown[i] with bloomUp[i+1], the band half its size.
        // Scatter is clamped to 0..0.95 first, so a setting of 1.2 sends 0.95.
        for (int i = BLOOM_LEVELS - 1; i >= 0; i--) {
            FBO lower = (i == BLOOM_LEVELS - 1) ? bloomDown[BLOOM_LEVELS] : bloomUp[i + 1];
            FBO dst = bloomUp[i];
            set2(bloomLowerTexel, 1f / lower.getWidth(), 1f / lower.getHeight());
            // Two source textures (current level + lower band), so the primitive is built inline.
            Primitive primitive = queue.reservePrimitive();
            primitive.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
            primitive.vertex = Primitive.staticVertexSquareVerticalFlip2D;
            primitive.type = Primitive.Type.TRIANGLESTRIP;
            primitive.num = 2;
            primitive.texture[0] = bloomDown[i].getTexture();
            primitive.texture[1] = lower.getTexture();
            primitive.depthtest = Primitive.TestFunc.ALWAYS;
            primitive.depthwrite = false;
            primitive.blendmode = Primitive.BlendMode.OPAQUE;
            primitive.program = bloomUpProgram;
            primitive.bindings = bloomUpBindings;
            queue.queue(primitive, null);
            pipeline.setViewport(0, 0, dst.getWidth(), dst.getHeight());
            pipeline.setTarget(dst);
            pipeline.flush();
            queue.clear();
        }

        // bloomUp[0] has bloomFbo's size, so the finalize pass gets a half-resolution glow.
        return bloomUp[0].getTexture();
    }

    /**
     * Fills the tonemap, lens-dirt, grain, split-tone and night-grade buffers from SkloGraphics
     * and the sun state. render() calls it once per frame; each call also advances frameCounter,
     * so an extra call would step the grain value twice.
     */
    private void updateGradingUniforms() {
        // tonemapParams: x=1 filmic on; y=highlight shoulder; z=toe; w unused.
        set4(tonemapParams, SkloGraphics.useFilmicTonemap ? 1f : 0f,
                clampf(SkloGraphics.tonemapShoulder, 0.5f, 0.98f),
                clampf(SkloGraphics.tonemapToe, 0.005f, 0.30f), 0f);
        // Lens dirt only applies while bloom is on.
        set2(lensDirtIntensity,
                (SkloGraphics.useLensDirt && SkloGraphics.useBloom)
                        ? Math.max(SkloGraphics.lensDirtIntensity, 0f) : 0f,
                0f);
        // The mask keeps the low 12 bits: after 4095 the counter goes to 4096 & 0xFFF = 0.
        frameCounter = (frameCounter + 1) & 0xFFF;
        // A negative strength is raised to 0, the same value as grain turned off.
        float grain = SkloGraphics.useFilmGrain ? Math.max(SkloGraphics.filmGrainStrength, 0f) : 0f;
        set4(filmGrain, grain, frameCounter, 0f, 0f);

        // Split toning: cool the shadows, warm the highlights; weighted by sun elevation.
        float split = SkloGraphics.useSplitToning ? Math.max(SkloGraphics.splitToneStrength, 0f) : 0f;
        float sunY = MoonLight.trueSunY();
        // For sunY = -0.025, t = (-0.025 + 0.10) / 0.15 = 0.5 and smoothstep gives 0.5, so night =
        // 0.5.
        float night = 1f - smoothstepf(-0.10f, 0.05f, sunY);
        // sunset is non-zero only outside full night: with sunY = -0.025 the second smoothstep is
        // 0, so sunset = 0.5 * 1 = 0.5.
        float sunset = (1f - night) * (1f - smoothstepf(0.10f, 0.45f, sunY));
        splitShadow.clear();
        splitShadow.put(0.90f); splitShadow.put(0.97f); splitShadow.put(1.10f);
        // Shadow weight from the example above: split * (0.35 + 0.125 + 0.2) = 0.675 * split.
        splitShadow.put(split * (0.35f + 0.25f * sunset + 0.40f * night));
        splitShadow.rewind();
        splitHighlight.clear();
        splitHighlight.put(1.08f); splitHighlight.put(1.00f); splitHighlight.put(0.86f);
        // The (1 - night) factor takes the highlight weight to 0 in full night, while the shadow
        // weight rises to split * 0.75.
        splitHighlight.put(split * (0.25f + 0.75f * sunset) * (1f - night));
        splitHighlight.rewind();

        // Night color grade, scaled by MoonLight.nightFactor(). Forced off underground.
        float ngm;
        // A negative player layer means underground; a null world skips the check and falls
        // through to the normal grade.
        if (world != null && world.getPlayerLayer() < 0) {
            ngm = 0f;
        } else {
            // A setting of 0.8 with nightFactor 0.5 gives 0.4; settings above 1 are cut to 1.
            ngm = clampf(SkloGraphics.nightColorGrade, 0f, 1f) * MoonLight.nightFactor();
        }
        // Only the first component changes from frame to frame; the other three are fixed
        // constants.
        set4(nightGrade, ngm, 0.82f, 1.00f, 1.44f);
    }

    private static float clampf(float v, float lo, float hi) {
        // A NaN fails both comparisons and is returned unchanged.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static float smoothstepf(float edge0, float edge1, float x) {
        // t is clamped to 0..1 and then eased with 3t² - 2t³; e.g. t = 0.25 gives 0.15625.
        float t = clampf((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static void set2(FloatBuffer b, float x, float y) {
        // clear() sets the position to 0 so the puts land in slots 0 and 1, and rewind() puts it
        // back to 0 so the binding reads from the start.
        b.clear();
        b.put(x);
        b.put(y);
        b.rewind();
    }

    private static void set4(FloatBuffer b, float x, float y, float z, float w) {
        b.clear();
        b.put(x);
        b.put(y);
        b.put(z);
        b.put(w);
        b.rewind();
    }

    private static void bindFloat(ProgramBindings bindings, Program program, String name, FloatBuffer value) {
        // A null program or a name the shader lacks binds nothing, leaving that uniform at
        // whatever value the program has.
        if (program == null) return;
        Uniform uniform = program.getUniformByName(name);
        if (uniform != null) {
            bindings.bindUniformFloat(uniform, value);
        }
    }

    private static void bindSampler(ProgramBindings bindings, Program program, String name, int unit) {
        if (program == null) return;
        Uniform uniform = program.getUniformByName(name);
        if (uniform != null) {
            // Samplers are bound by location to a unit index; the texture actually sampled comes
            // from the primitive's slot for that unit.
            bindings.bindUniformSampler(uniform.getLocation(), unit);
        }
    }
    /**
     * Full-resolution single-channel float mask; lensDirtBaked false tells render() to bake it on
     * its next call.
     */
    private FBO lensDirtFbo;
    private boolean lensDirtBaked;

    /**
     * Rebuilds every size-dependent target from the current screen size, deleting the old ones
     * first, and replaces the pipeline and queue. Public so it can be called again when the screen
     * size changes; anything still queued on the old queue is discarded. It also marks the
     * lens-dirt mask for re-baking.
     */
    public void createRenderTargets() {
        // A construction that failed before worldRender was set leaves nothing to size.
        if (worldRender == null) return;
        if (sceneFbo != null) sceneFbo.delete();
        if (bloomFbo != null) bloomFbo.delete();
        // Starts at 1 because bloomDown[0] is the same object as bloomFbo, which is deleted just
        // above; deleting it here too would delete it twice.
        for (int i = 1; i < bloomDown.length; i++) {
            if (bloomDown[i] != null) bloomDown[i].delete();
            bloomDown[i] = null;
        }
        for (int i = 0; i < bloomUp.length; i++) {
            if (bloomUp[i] != null) bloomUp[i].delete();
            bloomUp[i] = null;
        }
        if (postFbo != null) postFbo.delete();

        int width = worldRender.getScreenWidth();
        int height = worldRender.getScreenHeight();
        sceneFbo = new FBO(width, height, false, true, false, false, false, GL11.GL_RGB, new int[]{GL30.GL_RGB16F, GL11.GL_RGB8});
        boolean sceneFboInit = TargetInit.init(sceneFbo);
        // Math.max(1, …) keeps a tiny window valid: width 1 gives 1/2 = 0, raised to 1.
        bloomFbo = new FBO(Math.max(1, width / 2), Math.max(1, height / 2), false, true, false, false, false, GL11.GL_RGBA, new int[]{GL30.GL_RGBA16F});
        boolean bloomFboInit = TargetInit.init(bloomFbo);

        // Dual-filter pyramid: bloomDown[0] IS bloomFbo (half-res brightpass + the
        // blur-fallback target); each further mip is half the last, at least 1x1.
        bloomDown[0] = bloomFbo;
        int w = bloomFbo.getWidth(), h = bloomFbo.getHeight();
        // Each bloomUp[i] takes the current size before halving, so it always matches
        // bloomDown[i]; with 960x540, bloomUp[0] is 960x540 and bloomDown[1] is 480x270.
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            bloomUp[i] = new FBO(w, h, false, true, false, false, false, GL11.GL_RGBA, new int[]{GL30.GL_RGBA16F});
            // The &= makes the logged bloom flag false if any pyramid target fails to initialise.
            bloomFboInit &= TargetInit.init(bloomUp[i]);
            w = Math.max(1, w / 2);
            h = Math.max(1, h / 2);
            bloomDown[i + 1] = new FBO(w, h, false, true, false, false, false, GL11.GL_RGBA, new int[]{GL30.GL_RGBA16F});
            bloomFboInit &= TargetInit.init(bloomDown[i + 1]);
        }

        postFbo = new FBO(width, height, false, true, false, false, false, GL11.GL_RGB, new int[]{GL11.GL_RGB8});
        boolean postFboInit = TargetInit.init(postFbo);

        if (lensDirtFbo != null) lensDirtFbo.delete();
        lensDirtFbo = new FBO(width, height, false, true, false, false, false, GL11.GL_RED, new int[]{GL30.GL_R16F});
        TargetInit.init(lensDirtFbo);
        lensDirtBaked = false; // re-bake for the new target

        logger.info("PostProcess: createRenderTargets " + width + "x" + height +
                " sceneFbo.init=" + sceneFboInit + " bloomFbo.init=" + bloomFboInit + " postFbo.init=" + postFboInit);

        // sceneFbo is only the default target; every pass sets its own target before flushing.
        pipeline = new Pipeline(sceneFbo);
        queue = new Queue(1, false);
        pipeline.addQueue(0, queue);
    }

    // Main post-process entry
    public void render(Queue outputQueue) {
        Texture scene;
        int width, height;
        if (!loggedFirstRender) {
            loggedFirstRender = true;
            logger.info("PostProcess: render() invoked, fxaa=" + (fxaaProgram != null) +
                    " bloomExtract=" + (bloomExtractProgram != null) +
                    " bloomBlur=" + (bloomBlurProgram != null) +
                    " finalize=" + (finalizeProgram != null));
        }
        // The pyramid, lens-dirt and rain-lens programs are not checked here; each is tested where
        // it is used.
        if (fxaaProgram == null || bloomExtractProgram == null || bloomBlurProgram == null || finalizeProgram == null) {
            return;
        }

        // Ortho matrix for reuse
        Matrix orthographicMatrix = new Matrix();
        // Every internal full-screen quad is drawn with this 0..1 orthographic projection and no
        // view matrix.
        orthographicMatrix.orthoProjection(0.0f, 1.0f, 0.0f, 1.0f, -1.0f, 1.0f);
        queue.setProjectionMatrix(orthographicMatrix);
        queue.setViewMatrix(null);

        // Stage sizes come from sceneFbo, so they follow the last createRenderTargets() call.
        width = sceneFbo.getWidth();
        height = sceneFbo.getHeight();

        // Dump this frame if requested (one-shot).
        dumping = frameDumpRequested;
        frameDumpRequested = false;
        dumpPrefix = "frameDump_";
        flickerFrame = false;

        // Point-shadow capture: the request frame switches to debug mode 0, then each
        // following frame is dumped as plsCapture_m<mode>_ while the next mode is set,
        // up to mode 3; afterwards the previous mode is restored.
        if (plsCaptureRequested) {
            plsCaptureRequested = false;
            plsSavedMode = PointLightShadows.debugMode;
            PointLightShadows.debugMode = 0;
            plsCaptureStep = 1;
            logger.info("PostProcess: point-shadow capture started: "
                    + PointLightShadows.describe());
        } else if (plsCaptureStep > 0) {
            dumping = true;
            dumpPrefix = "plsCapture_m" + (plsCaptureStep - 1) + "_";
            if (plsCaptureStep < 4) {
                PointLightShadows.debugMode = plsCaptureStep;
                plsCaptureStep++;
            } else {
                PointLightShadows.debugMode = plsSavedMode;
                plsCaptureStep = 0;
                logger.info("PostProcess: point-shadow capture finished");
            }
        }

        // Flicker capture: dump FLICKER_FRAMES consecutive frames so intermittent
        // per-frame artifacts are caught; dumpPrefix numbers the frames.
        if (flickerDumpRequested > 0) {
            // A new request restarts the count at 8, even if a flicker capture is already running.
            flickerRemaining = FLICKER_FRAMES;
            flickerDumpRequested = 0;
            logger.info("PostProcess: flicker dump started, " + FLICKER_FRAMES + " frames");
        }
        // Flicker frames wait while a frame or point-shadow dump runs, because the count drops
        // only when dumping is still false here; the prefixes run flicker_0_ … flicker_7_.
        if (!dumping && flickerRemaining > 0) {
            dumping = true;
            flickerFrame = true;
            dumpPrefix = "flicker_" + (FLICKER_FRAMES - flickerRemaining) + "_";
            flickerRemaining--;
            // G-buffer and SSAO sources of this frame.
            dumpStage(deferredRenderer.getRenderTarget().getDiffuseTexture(), "0a_gdiffuse");
            dumpStage(deferredRenderer.getRenderTarget().getNormalTexture(), "0b_gnormal");
            dumpStage(deferredRenderer.getRenderTarget().getSSETexture(), "0c_gsse");
            if (SkloGraphics.useSSAO && SSAO.instance != null) {
                dumpStage(SSAO.instance.getAoTexture(), "0d_ssao");
            }
            if (flickerRemaining == 0)
                logger.info("PostProcess: flicker dump finished");
        }

        // G-buffer and SSAO sources for frame dumps and point-shadow capture frames.
        if (dumping && !flickerFrame) {
            dumpStage(deferredRenderer.getRenderTarget().getDiffuseTexture(), "0a_gdiffuse");
            dumpStage(deferredRenderer.getRenderTarget().getNormalTexture(), "0b_gnormal");
            dumpStage(deferredRenderer.getRenderTarget().getSSETexture(), "0c_gsse");
            if (SkloGraphics.useSSAO && SSAO.instance != null) {
                dumpStage(SSAO.instance.getAoTexture(), "0d_ssao");
            }
        }

        // The god-ray debug request only takes effect on a dumped frame; it is
        // consumed either way.
        godRayDebugThisFrame = dumping && godRayDebugRequested;
        godRayDebugRequested = false;
        // Logged only on a dumped frame, so the state sits next to that frame's stage files.
        if (godRayDebugThisFrame) {
            TerrainShadows sky = TerrainShadows.getInstance();
            logger.info("GodRayDebug: TerrainShadows " + sky.debugState()
                    + " cam=" + worldRender.getCameraX() + "," + worldRender.getCameraY()
                    + "," + worldRender.getCameraZ() + " origin=" + world.getRenderOriginX()
                    + "," + world.getRenderOriginY());
        }

        // The deferred renderer's lit scene is the starting texture; each enabled stage below
        // replaces pipelineToPost with its output.
        Texture pipelineToPost = deferredRenderer.getPostLightTarget().getTexture();

        // Feed the lit scene and its depth to the reflection probe.
        if (SkloGraphics.useMetalReflections) {
            ReflectionProbe probe = ReflectionProbe.getInstance();
            if (probe != null) {
                // The probe receives the scene before any post effect is applied, together with
                // the deferred depth.
                probe.update(pipelineToPost, deferredRenderer.getRenderTarget().getDepthTexture());
            }
        }
        dumpStage(pipelineToPost, "1_postlight");
        // Volumetric light pass.
        if (SkloGraphics.useVolumetricLight) {
            // Each stage is handed the current texture and the frame size and returns the texture
            // the next stage reads.
            pipelineToPost = VolumetricLight.getInstance().render(pipelineToPost, width, height);
            dumpStage(pipelineToPost, "2_volumetric");
            // Restore our full-screen matrices on the queue.
            queue.setProjectionMatrix(orthographicMatrix);
            queue.setViewMatrix(null);
        }
        // Underwater effect.
        if (SkloGraphics.useUnderwaterEffect) {
            pipelineToPost = UnderwaterFX.getInstance().render(pipelineToPost, width, height);
            dumpStage(pipelineToPost, "3_underwater");
            queue.setProjectionMatrix(orthographicMatrix);
            queue.setViewMatrix(null);
        }
        // Temporal smoothing for stylized grass.
        if (SkloGraphics.useStylizedGrass && SkloGraphics.useGrassTemporalSmoothing) {
            pipelineToPost = GrassTemporal.getInstance().render(pipelineToPost, width, height);
            dumpStage(pipelineToPost, "3b_grass_temporal");
            queue.setProjectionMatrix(orthographicMatrix);
            queue.setViewMatrix(null);
        }
        // Let FXAA read scene; FXAA writes into sceneFbo to avoid in-place aliasing
        if (SkloGraphics.useFXAA) {
            fxaaResolution.clear();
            fxaaResolution.put(width);
            fxaaResolution.put(height);
            drawFullscreen(pipelineToPost, fxaaProgram, fxaaBindings, sceneFbo, width, height);
            // From here on, later stages read the anti-aliased image held in sceneFbo.
            pipelineToPost = sceneFbo.getTexture();
        }
        // Dumped even when FXAA is off; the file then shows the same image as the previous stage.
        dumpStage(pipelineToPost, "4_fxaa");
        // Auto exposure; the update is told whether the player is underground.
        currentExposureTexture = null;
        if (SkloGraphics.useAutoExposure) {
            AutoExposure exposure = AutoExposure.getInstance();
            if (exposure != null) {
                boolean coveredByRoof = world != null && world.getPlayerLayer() < 0;
                currentExposureTexture = exposure.update(pipelineToPost, coveredByRoof);
            }
        }
        exposureOn.clear();
        exposureOn.put(currentExposureTexture != null ? 1f : 0f);
        exposureOn.put(0f); // padding
        exposureOn.rewind();
        // dofReady stays false when DoF is off or has not produced output yet, which sends the
        // scene on both DoF units and sets dofEnabled to 0.
        boolean dofReady = false;
        if (SkloGraphics.useDepthOfField) {
            DepthOfField dof = DepthOfField.getInstance();
            dof.render(pipelineToPost, deferredRenderer.getRenderTarget().getDepthTexture());
            dofReady = dof.isReady();
        }
        currentDofFar = dofReady ? DepthOfField.getInstance().getFarTexture() : pipelineToPost;
        currentDofNear = dofReady ? DepthOfField.getInstance().getNearTexture() : pipelineToPost;

        // SSR: with SSR on, ssrTex holds the trace result and ssrBlend is 1;
        // otherwise the scene stands in and ssrBlend is 0.
        if (SkloGraphics.useSSR) {
            // With SSR on, ssrTex gets the trace result and the blend weight is 1.
            currentSsrTexture = SSR.getInstance().renderSSR();
            ssrBlend.clear();
            ssrBlend.put(1f);
        } else {
            currentSsrTexture = pipelineToPost;
            ssrBlend.clear();
            ssrBlend.put(0f); // SSR off
        }

        // Scene texture for the bloom extract and the finalize pass
        scene = pipelineToPost;

        // When bloom is off, currentBloomTexture keeps its last value (or null, handled in
        // finalizePrimitive()), and bloomIntensity is set to 0 below.
        if (SkloGraphics.useBloom) {
            int bloomWidth = bloomFbo.getWidth();
            int bloomHeight = bloomFbo.getHeight();

            // Brightpass extraction with soft knee into the half-res bloomFbo, then
            // the dual-filter pyramid (or the blur fallback).
            bloomExtractResolution.clear();
            bloomExtractResolution.put(bloomWidth);
            bloomExtractResolution.put(bloomHeight);
            bloomThreshold.clear();
            bloomThreshold.put(SkloGraphics.bloomThreshold);
            bloomKnee.clear();
            bloomKnee.put(SkloGraphics.bloomKnee);
            // Writes the brightpass into the half-resolution bloomFbo, which is also bloomDown[0],
            // the top of the pyramid.
            drawFullscreen(scene, bloomExtractProgram, bloomExtractBindings, bloomFbo, bloomWidth, bloomHeight);

            // Optional SunFX texture for the finalize pass.
            if (SkloGraphics.useSunFX) {
                // SunFX is tied to bloom: it can run only inside this branch, and with bloom off
                // the scene is sent with intensity 0.
                currentSunFxTexture = SunFX.getInstance().renderSunFX(deferredRenderer.getRenderTarget().getDepthTexture());
                sunFxIntensity.clear();
                sunFxIntensity.put(1f);
            } else {
                currentSunFxTexture = scene;
                sunFxIntensity.clear();
                sunFxIntensity.put(0f);
            }

            bloomBlurResolution.clear();
            bloomBlurResolution.put(bloomWidth);
            bloomBlurResolution.put(bloomHeight);
            // The pyramid needs both programs; if either failed to load, the three-round separable
            // blur is used instead.
            if (bloomDownProgram != null && bloomUpProgram != null) {
                // Wide glow: dual-filter pyramid bloom.
                currentBloomTexture = doBloomChain();
            } else {
                // Fallback to the separable blur of bloomFbo if the pyramid
                // programs failed to load.
                for (int i = 0; i < 3; i++) {
                    // Three calls give six passes, alternating horizontal and vertical, each
                    // ending on bloomFbo.
                    doBloomBlur();
                }
                currentBloomTexture = bloomFbo.getTexture();
            }
        } else {
            currentSunFxTexture = scene;
            sunFxIntensity.clear();
            sunFxIntensity.put(0f);
        }

        // With bloom never run, currentBloomTexture is null and dumpStage() skips stage 5.
        dumpStage(currentBloomTexture, "5_bloom");
        dumpStage(currentSunFxTexture, "6_sunfx");
        dumpStage(currentSsrTexture, "7_ssr");

        // Point-light shadow atlas.
        dumpStage(PointLightShadows.atlasTexture(), "9_pointshadow_atlas");

        finalizeResolution.clear();
        finalizeResolution.put(width);
        finalizeResolution.put(height);
        bloomIntensity.clear();
        // Bloom off sends intensity 0, while the bloom texture slot still keeps a texture.
        bloomIntensity.put(SkloGraphics.useBloom ? SkloGraphics.bloomIntensity : 0f);
        saturation.clear();
        saturation.put(SkloGraphics.useColorGrade ? SkloGraphics.colorSaturation : 1f);
        contrast.clear();
        contrast.put(SkloGraphics.useColorGrade ? SkloGraphics.colorContrast : 1f);
        vignetteStrength.clear();
        vignetteStrength.put(SkloGraphics.useVignette ? SkloGraphics.vignetteStrength : 0f);
        vignetteSoftness.clear();
        // Softness is always sent; turning the vignette off only zeroes its strength.
        vignetteSoftness.put(SkloGraphics.vignetteSoftness);
        sharpenAmount.clear();
        sharpenAmount.put(SkloGraphics.useSharpen ? SkloGraphics.sharpenAmount : 0f);
        gamma.clear();
        gamma.put(SkloGraphics.useColorGrade ? SkloGraphics.gamma : 1f);
        chromaticAberrationStrength.clear();
        chromaticAberrationStrength.put(SkloGraphics.useChromaticAberration ? SkloGraphics.chromaticAberrationStrength : 0f);

        // Must run after the bloom state is known, because the lens-dirt intensity depends on
        // useBloom.
        updateGradingUniforms();

        // Bake the procedural lens-dirt mask once: a full-screen pass of the bake
        // shader over a white source into lensDirtFbo.
        if (!lensDirtBaked && lensDirtProgram != null) {
            lensDirtResolution.clear();
            lensDirtResolution.put(width);
            lensDirtResolution.put(height);
            drawFullscreen(BuiltinTexture.getWhite(), lensDirtProgram, lensDirtBindings, lensDirtFbo, width, height);
            lensDirtBaked = true;
        }

        dofEnabled.clear();
        // Set after the DoF pass so the flag matches the textures chosen for units 3 and 4.
        dofEnabled.put(dofReady ? 1f : 0f);

        // Rain-on-camera: finalize goes into postFbo first, then a full-screen rain
        // pass composites the drops over it for the output queue.
        float rain = RainState.intensity();
        // The player counts as sheltered if the tile or a neighbour is covered above head height.
        int playerTileX = world.getPlayerCurrentTileX();
        int playerTileY = world.getPlayerCurrentTileY();
        float coverHeight = world.getPlayerPosH() + 0.5f;
        boolean nearHouseNow = RainShelter.isCoveredAbove(world, playerTileX, playerTileY, coverHeight)
                || RainShelter.isCoveredAbove(world, playerTileX + 1, playerTileY, coverHeight)
                || RainShelter.isCoveredAbove(world, playerTileX - 1, playerTileY, coverHeight)
                || RainShelter.isCoveredAbove(world, playerTileX, playerTileY + 1, coverHeight)
                || RainShelter.isCoveredAbove(world, playerTileX, playerTileY - 1, coverHeight);
        // Outdoors means rain is falling, the player is not underground and none of the five tiles
        // is covered.
        boolean outdoorNow = rain > 0f && world.getPlayerLayer() >= 0 && !nearHouseNow;
        if (SkloGraphics.useMetalReflections) {
            // Receives the shelter result so reflections can follow the same test as the lens
            // rain.
            SkyReflection.update(world, nearHouseNow);
        }
        // Fade the lens rain in/out over 1.5 s as the player moves between covered
        // and open sky, instead of popping.
        long nowNanos = System.nanoTime();
        // Elapsed time is capped at 0.5 s, so after a long stall one step moves the fade by at
        // most 0.5 / 1.5 ≈ 0.33; at 60 fps each step is about 0.011, so a full fade takes about 90
        // frames.
        float fadeDt = Math.min((float) ((nowNanos - lastRainLensFadeNanos) / 1e9), 0.5f);
        lastRainLensFadeNanos = nowNanos;
        float fadeTarget = outdoorNow ? 1f : 0f;
        float fadeSeconds = 1.5f;
        float fadeStep = fadeDt / fadeSeconds;
        // The fade moves toward its target and stops exactly on it, never overshooting 0 or 1.
        if (rainLensOutdoorFade < fadeTarget)
            rainLensOutdoorFade = Math.min(fadeTarget, rainLensOutdoorFade + fadeStep);
        else if (rainLensOutdoorFade > fadeTarget)
            rainLensOutdoorFade = Math.max(fadeTarget, rainLensOutdoorFade - fadeStep);
        // The lens pass runs while the fade is above zero; the fade scales the droplet intensity.
        boolean doRainLens = SkloGraphics.useCameraRainDrops && rainLensProgram != null
                && rainLensOutdoorFade > 0.001f;
        // The pass keeps running during the fade-out while the fade stays above 0.001, so drops
        // fade away instead of vanishing.
        if (doRainLens) {
            // Finalize is drawn on the internal queue into postFbo so the rain shader can sample
            // the graded image.
            queue.queue(finalizePrimitive(queue, scene), null);
            pipeline.setViewport(0, 0, width, height);
            pipeline.setTarget(postFbo);
            pipeline.flush();
            queue.clear();
            dumpStage(postFbo.getTexture(), "8_final");

            rainLensResolution.clear();
            rainLensResolution.put(width);
            rainLensResolution.put(height);
            rainLensTime.clear();
            rainLensTime.put(world.getSecondsPlayed());
            rainLensIntensity.clear();
            // Example: rain 0.3 and drop intensity 1 give min(1, 0.6) = 0.6, scaled by the current
            // fade.
            rainLensIntensity.put(Math.min(1f, rain * SkloGraphics.rainDropIntensity * 2f) * rainLensOutdoorFade);

            // This composite is only queued on the caller's output queue; the caller draws it.
            Primitive passToScreen = outputQueue.reservePrimitive();
            passToScreen.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
            passToScreen.vertex = Primitive.staticVertexSquareVerticalFlip2D;
            passToScreen.type = Primitive.Type.TRIANGLESTRIP;
            passToScreen.num = 2;
            passToScreen.texture[0] = postFbo.getTexture();
            passToScreen.depthtest = Primitive.TestFunc.ALWAYS;
            passToScreen.depthwrite = false;
            passToScreen.blendmode = Primitive.BlendMode.OPAQUE;
            passToScreen.program = rainLensProgram;
            passToScreen.bindings = rainLensBindings;
            outputQueue.queue(passToScreen, null);
        } else {
            // Final pass — applied directly to the output queue
            if (dumping) { // capture-only double pass; keeps the hot path single-pass
                // The extra pass renders into postFbo only so stage 8 can be dumped; the output
                // queue still gets its own finalize draw below.
                queue.queue(finalizePrimitive(queue, scene), null);
                pipeline.setViewport(0, 0, width, height);
                pipeline.setTarget(postFbo);
                pipeline.flush();
                queue.clear();
                dumpStage(postFbo.getTexture(), "8_final");
            }
            // On normal frames this is the only finalize draw, made straight to the caller's
            // target with no extra copy.
            outputQueue.queue(finalizePrimitive(outputQueue, scene), null);
        }
    }

    // Separable blur of bloomFbo: a horizontal pass into bloomUp[0], then a vertical pass back.
    private void doBloomBlur() {
        // Used only when a pyramid program is missing; the direction buffer is changed between
        // passes, which works because drawFullscreen() flushes before it returns.
        int bloomWidth = bloomFbo.getWidth();
        int bloomHeight = bloomFbo.getHeight();
        bloomBlurDirection.clear();
        bloomBlurDirection.put(1.0f); bloomBlurDirection.put(0.0f);
        drawFullscreen(bloomFbo.getTexture(), bloomBlurProgram, bloomBlurBindings, bloomUp[0], bloomWidth, bloomHeight);
        bloomBlurDirection.clear();
        bloomBlurDirection.put(0.0f); bloomBlurDirection.put(1.0f);
        drawFullscreen(bloomUp[0].getTexture(), bloomBlurProgram, bloomBlurBindings, bloomFbo, bloomWidth, bloomHeight);
    }
}
