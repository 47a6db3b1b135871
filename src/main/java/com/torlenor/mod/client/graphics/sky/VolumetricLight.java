/*
 * Adds light shafts to the lit scene each frame by ray-marching a reduced-resolution buffer
 * against scene depth and up to three sun shadow cascades, blurring it, optionally smearing it
 * into radial streaks, and compositing it into a full-resolution target. A lazily created
 * singleton loads the shader programs once and binds their uniforms to reusable float buffers, so
 * each frame only rewrites buffer contents. render is the entry point: renderInternal derives
 * strength, colour and march settings from sun data, weather and settings, then chains the passes
 * through one pipeline and queue. Those targets are rebuilt when the screen size changes, and any
 * failed condition returns the input scene texture.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TargetInit;
import com.torlenor.mod.client.graphics.shadow.SunShadows;
import com.torlenor.mod.client.graphics.shadow.TerrainShadowBinder;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.DeferredRenderer;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * Screen-space volumetric light shafts.
 *
 * The shafts are ray-marched at reduced resolution against the depth buffer and the sun
 * shadow cascades, blurred, optionally smeared into radial streaks, and composited over
 * the lit scene. All passes run on private FBOs with their own Pipeline/Queue. At night
 * the moon can act as the key light. When disabled or not applicable the scene texture
 * is returned unchanged.
 */
public class VolumetricLight {
    private static final Logger logger = Logger.getLogger(VolumetricLight.class.getName());

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static VolumetricLight instance;

    /**
     * Not synchronized. The first call runs the constructor, which dereferences
     * CellRenderable.world, so the world must already exist when this is first called.
     */
    public static VolumetricLight getInstance() {
        if (instance == null) {
            instance = new VolumetricLight();
        }
        return instance;
    }

    /**
     * These three are captured once in the constructor; because they are final, a later change of
     * world is never picked up.
     */
    private final World world;
    private final WorldRender worldRender;
    private final DeferredRenderer deferredRenderer;

    private Program marchProgram;
    private ProgramBindings marchBindings;

    private Program blurProgram;
    private ProgramBindings blurBindingsH;
    private ProgramBindings blurBindingsV;

    private Program streakProgram;
    private ProgramBindings streakBindings;

    private Program compositeProgram;
    private ProgramBindings compositeBindings;

    /**
     * Set only after the march, blur and composite programs have all loaded and been bound. A
     * render failure clears it for good, so every later frame returns the scene unchanged.
     */
    private boolean ready;
    /**
     * One-shot flags so each of these log messages appears at most once.
     */
    private boolean loggedFirstRender;
    private boolean loggedFailure;
    private boolean loggedNoShadows;

    private FBO marchFbo;     // raw shaft accumulation, then blurred (reduced resolution)
    private FBO blurFbo;      // ping-pong, then streak-smeared (reduced resolution)
    private FBO compositeFbo; // scene + shafts (full resolution), consumed via getTexture()
    /**
     * Built around compositeFbo, but drawTo retargets the pipeline before every pass.
     */
    private Pipeline pipeline;
    private Queue queue;
    /**
     * Starts at -1 so the first ensureTargets call can never take the fast path.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;

    // Uniform buffers, reused every frame.
    private final FloatBuffer marchResolution = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer fullResolution = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer blurDirH = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer blurDirV = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer invProjView = BufferUtil.newFloatBuffer(16);
    private final FloatBuffer camPos = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer sunDir = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer sunColor = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer volParams = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer volParams2 = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer volParams3 = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer cascadeInfo = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer compParams = BufferUtil.newFloatBuffer(4);
    /**
     * One matrix and one parameter buffer per cascade, refilled every frame by
     * SunShadows.fillCascade.
     */
    private final FloatBuffer[] shMat = new FloatBuffer[3];
    private final FloatBuffer[] shParams = new FloatBuffer[3];
    private final boolean[] cascadeLive = new boolean[3];
    /**
     * Holds either a screen position or a screen direction in x and y; z is 1 for a position and 0
     * for a direction, and w is the streak length.
     */
    private final FloatBuffer streakParams = BufferUtil.newFloatBuffer(4);
    /**
     * Scratch matrix that receives the inverted inverse view-projection in computeStreak.
     */
    private final Matrix projView = new Matrix();

    // Time-smoothed cloud damping; negative until the first frame.
    private float smoothedCloudBlock = -1f;
    // Frame timing for the smoothing.
    private long lastNanos = -1L;

    /**
     * Number of render calls to wait after a failed target allocation before trying again.
     */
    private static final int TARGET_RETRY_FRAMES = 120;
    private int targetRetryFrames;

    /**
     * The buffers are created before any binding because the bindings keep references to them. A
     * missing required program returns early with ready still false, while a missing streak
     * program only disables streaks.
     */
    private VolumetricLight() {
        this.world = CellRenderable.world;
        this.worldRender = this.world.getWorldRenderer();
        this.deferredRenderer = this.worldRender.getDeferredRenderer();
        for (int c = 0; c < 3; c++) {
            shMat[c] = BufferUtil.newFloatBuffer(16);
            shParams[c] = BufferUtil.newFloatBuffer(4);
        }
        // Rewound so the shader reads both components from position 0.
        blurDirH.put(1.0f).put(0.0f).rewind();
        blurDirV.put(0.0f).put(1.0f).rewind();

        try {
            marchProgram = Program.load("program.modVolumetric");
            blurProgram = Program.load("program.modVolumetricBlur");
            compositeProgram = Program.load("program.modVolumetricComposite");
            if (marchProgram == null || blurProgram == null || compositeProgram == null) {
                logger.severe("VolumetricLight: program load failed - march=" + (marchProgram != null)
                        + " blur=" + (blurProgram != null) + " composite=" + (compositeProgram != null));
                return;
            }

            marchBindings = new ProgramBindings();
            bindSampler(marchBindings, marchProgram, "gDepth", 0);
            bindSampler(marchBindings, marchProgram, "shadowMap0", 1);
            bindSampler(marchBindings, marchProgram, "shadowMap1", 2);
            bindSampler(marchBindings, marchProgram, "shadowMap2", 3);
            bindFloat(marchBindings, marchProgram, "resolution", marchResolution);
            bindMatrix(marchBindings, marchProgram, "invProjView", invProjView);
            bindFloat(marchBindings, marchProgram, "camPos", camPos);
            bindFloat(marchBindings, marchProgram, "sunDir", sunDir);
            bindFloat(marchBindings, marchProgram, "sunColor", sunColor);
            bindFloat(marchBindings, marchProgram, "volParams", volParams);
            bindFloat(marchBindings, marchProgram, "volParams2", volParams2);
            bindFloat(marchBindings, marchProgram, "volParams3", volParams3);
            bindFloat(marchBindings, marchProgram, "cascadeInfo", cascadeInfo);
            for (int c = 0; c < 3; c++) {
                bindMatrix(marchBindings, marchProgram, "shMat" + c, shMat[c]);
                bindFloat(marchBindings, marchProgram, "shParams" + c, shParams[c]);
            }

            blurBindingsH = new ProgramBindings();
            bindSampler(blurBindingsH, blurProgram, "source", 0);
            bindFloat(blurBindingsH, blurProgram, "direction", blurDirH);
            blurBindingsV = new ProgramBindings();
            bindSampler(blurBindingsV, blurProgram, "source", 0);
            bindFloat(blurBindingsV, blurProgram, "direction", blurDirV);

            // The streak pass is optional: without it, shafts still render.
            streakProgram = Program.load("program.modVolumetricStreak");
            if (streakProgram != null) {
                streakBindings = new ProgramBindings();
                bindSampler(streakBindings, streakProgram, "source", 0);
                bindFloat(streakBindings, streakProgram, "resolution", marchResolution);
                bindFloat(streakBindings, streakProgram, "streakParams", streakParams);
            } else {
                logger.warning("VolumetricLight: streak program failed to load - shafts render without streaks");
            }

            compositeBindings = new ProgramBindings();
            bindSampler(compositeBindings, compositeProgram, "sceneTex", 0);
            bindSampler(compositeBindings, compositeProgram, "volTex", 1);
            bindSampler(compositeBindings, compositeProgram, "gDepth", 2);
            bindFloat(compositeBindings, compositeProgram, "resolution", fullResolution);
            bindMatrix(compositeBindings, compositeProgram, "invProjView", invProjView);
            bindFloat(compositeBindings, compositeProgram, "camPos", camPos);
            bindFloat(compositeBindings, compositeProgram, "compParams", compParams);

            ready = true;
            logger.info("VolumetricLight: programs loaded");
        } catch (Exception e) {
            logger.severe("VolumetricLight: construction failed: " + e);
            e.printStackTrace();
        }
    }

    /**
     * A uniform the shader does not declare is skipped silently, so the shader may drop unused
     * uniforms without breaking the bindings.
     */
    private static void bindFloat(ProgramBindings bindings, Program program, String name, FloatBuffer value) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            bindings.bindUniformFloat(u, value);
        }
    }

    private static void bindSampler(ProgramBindings bindings, Program program, String name, int unit) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            // Sampler bindings are keyed by the uniform's location.
            bindings.bindUniformSampler(u.getLocation(), unit);
        }
    }

    /**
     * The binding's values field points at the shared buffer itself, so later writes (copyMatrix,
     * fillCascade) reach the shader without rebinding.
     */
    private static void bindMatrix(ProgramBindings bindings, Program program,
                                   String name, FloatBuffer value) {
        Uniform u = program.getUniformByName(name);
        if (u == null) {
            return;
        }
        ProgramBindings.UniformBindingFloat ubf = bindings.bindUniformMatrix(u.getLocation(), u.getDimension(), u.getType());
        ubf.values = value;
    }

    /**
     * Allocate (or reallocate) the three FBOs at the given size. Returns false while the
     * targets are unavailable.
     */
    private boolean ensureTargets(int width, int height) {
        // Fast path: same size with live targets. A failed allocation nulls compositeFbo, so this
        // path cannot succeed after a failure.
        if (width == targetWidth && height == targetHeight && compositeFbo != null) {
            return true;
        }
        // After a failure, each call returns false until TARGET_RETRY_FRAMES calls have passed.
        // The check is only reached when the fast path fails.
        if (targetRetryFrames > 0) {
            // A previous attempt failed; wait before retrying.
            targetRetryFrames--;
            return false;
        }
        if (marchFbo != null) { marchFbo.delete(); }
        if (blurFbo != null) { blurFbo.delete(); }
        if (compositeFbo != null) { compositeFbo.delete(); }

        // Divisor clamped to 1..4, with each side at least 4 pixels. For example, 1920x1080 with
        // divisor 2 gives 960x540 march and blur targets.
        int divisor = Math.max(1, Math.min(4, SkloGraphics.volumetricResolutionDivisor));
        int qw = Math.max(4, width / divisor);
        int qh = Math.max(4, height / divisor);

        // Reduced-resolution targets store RGBA16F; a failed allocation is never handed
        // to the queue below.
        marchFbo = new FBO(qw, qh, false, true, false, false, false, 6408, new int[] { 34842 });
        boolean ok = TargetInit.init(marchFbo);
        blurFbo = new FBO(qw, qh, false, true, false, false, false, 6408, new int[] { 34842 });
        ok &= TargetInit.init(blurFbo);
        // The composite target is full resolution because it replaces the scene texture.
        compositeFbo = new FBO(width, height, false, true, false, false, false, 6407, new int[] { 34843, 32849 });
        ok &= TargetInit.init(compositeFbo);

        // On failure all three targets are deleted and nulled together, so no half-built set
        // survives, and the retry countdown starts.
        if (!ok) {
            logger.warning("VolumetricLight: render targets failed at " + width + "x" + height
                    + ", light shafts off until a retry works");
            marchFbo.delete();
            blurFbo.delete();
            compositeFbo.delete();
            marchFbo = null;
            blurFbo = null;
            compositeFbo = null;
            targetRetryFrames = TARGET_RETRY_FRAMES;
            return false;
        }

        // A new pipeline and queue are built on every reallocation, after the targets they draw
        // into exist.
        pipeline = new Pipeline(compositeFbo);
        queue = new Queue(1, false);
        pipeline.addQueue(0, queue);

        targetWidth = width;
        targetHeight = height;
        logger.info("VolumetricLight: createRenderTargets " + width + "x" + height
                + " march=" + qw + "x" + qh + " init=" + ok);
        return true;
    }

    /**
     * Render volumetric light shafts over the lit scene.
     *
     * @param sceneTex the game's lit scene color
     * @param width    full screen width
     * @param height   full screen height
     * @return the composited scene texture, or sceneTex unchanged when shafts are off or
     *         cannot be drawn
     */
    public Texture render(Texture sceneTex, int width, int height) {
        if (!ready || !SkloGraphics.useVolumetricLight) {
            return sceneTex;
        }
        // Throwable is caught so shader or driver errors cannot escape. The failure is logged once
        // and ready is cleared, disabling shafts from then on.
        try {
            return renderInternal(sceneTex, width, height);
        } catch (Throwable t) {
            if (!loggedFailure) {
                loggedFailure = true;
                logger.severe("VolumetricLight: render failed, disabling: " + t);
                t.printStackTrace();
            }
            ready = false;
            return sceneTex;
        }
    }

    private Texture renderInternal(Texture sceneTex, int width, int height) {
        // Called before any early exit so lastNanos advances every frame and dt never spans
        // several skipped frames.
        float dt = frameDelta();
        // No shafts underground.
        if (world.getPlayerLayer() < 0) {
            return sceneTex;
        }

        // Light direction from the shared sun uniform data.
        FloatBuffer sun = StateUniformManager.get().getSunData();
        // Indices 0..2 of the shared sun data hold the light direction, and 4..6, read below, hold
        // its colour.
        float lx = sun.get(0);
        float ly = sun.get(1);
        float lz = sun.get(2);
        float llen = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        // A near-zero vector has no direction to normalize, so there is nothing to march toward.
        if (llen < 1e-5f) {
            return sceneTex;
        }
        lx /= llen;
        ly /= llen;
        lz /= llen;
        // At night the moon acts as the key light when moon shafts are enabled.
        boolean moonMode = MoonLight.nightFactor() > 0f && SkloGraphics.moonShaftIntensity > 0f;
        // Day mode uses the lower of the light direction's and the true sun's elevation.
        float elevation = moonMode ? ly : Math.min(ly, trueSunElevation());
        if (moonMode && MoonLight.moonStrength() < 0.01f) {
            return sceneTex; // moon too weak to cast shafts
        }

        // --- per-frame shaft strength ------------------------------------------------------
        float elevationFade = smoothstep(-0.02f, 0.08f, elevation);
        float cloudiness = RainState.skyCloudiness();
        float fog = FogModel.skyFoginess();
        float rain = RainState.skyRain();
        // Cloud damping from cloudiness and the cloud-shadow fade, smoothed over time.
        float cloudBlock = Math.min(1.0f - smoothstep(0.5f, 0.95f, cloudiness),
                SunShadows.cloudShadowFadeFactor());
        if (smoothedCloudBlock < 0f) {
            smoothedCloudBlock = cloudBlock; // first frame: follow the target directly
        } else {
            // Moves toward the target by dt/1.5 of the gap each frame. At 60 fps (dt about 0.0167)
            // that is roughly 1.1% per frame, and the 0.25 s clamp on dt caps a single step at one
            // sixth.
            smoothedCloudBlock += (cloudBlock - smoothedCloudBlock) * Math.min(1.0f, dt / 1.5f);
        }
        // Day mode scales by noon and low-sun settings and eclipse visibility; moon mode
        // uses its own intensity.
        float noonFade = 1.0f + (clamp(SkloGraphics.volumetricNoonScale, 0.0f, 1.0f) - 1.0f)
                * smoothstep(0.2f, 0.8f, elevation);
        // The reverse of noonFade: lowSunGlareScale (clamped 0..4) applies fully at elevation 0.2
        // or below, fading to 1 by 0.6.
        float lowSunFade = 1.0f + (clamp(SkloGraphics.lowSunGlareScale, 0.0f, 4.0f) - 1.0f)
                * (1.0f - smoothstep(0.2f, 0.6f, elevation));
        float lightScale = moonMode ? SkloGraphics.moonShaftIntensity
                : noonFade * lowSunFade * MoonFX.sunEclipseVisibility();
        // Full rain (rain = 1) halves the strength; every other factor multiplies in.
        float strength = SkloGraphics.volumetricIntensity
                * elevationFade * lightScale * smoothedCloudBlock * (1.0f - 0.5f * rain);
        // Below this threshold the shafts would be invisible, so no pass is run and no targets are
        // allocated.
        if (strength < 0.002f) {
            return sceneTex;
        }

        // --- sun shadow cascades (only cascade 0 is strictly required) --------------------
        SunShadows shadows = SunShadows.getInstance();
        // All three cascades are refilled every frame so cascadeLive always reflects the current
        // shadow state.
        for (int c = 0; c < 3; c++) {
            cascadeLive[c] = shadows.fillCascade(c, shMat[c], shParams[c]);
        }
        if (!cascadeLive[0]) {
            if (!loggedNoShadows) {
                loggedNoShadows = true;
                logger.warning("VolumetricLight: no near sun shadow cascade available "
                        + "(shadows off or useSunShadowCascades=false) - skipping");
            }
            return sceneTex;
        }

        // Targets are allocated only after all the cheaper reasons to skip have been checked.
        if (!ensureTargets(width, height)) {
            return sceneTex;
        }

        Texture depthTex = deferredRenderer.getRenderTarget().getDepthTexture();
        // The depth texture is unprojected with the deferred pass's inverse view-projection.
        copyMatrix(deferredRenderer.getInvProjView().getBuffer(), invProjView);
        // X and Z are made relative to the render origin (world Z uses the origin's Y), while camY
        // stays absolute.
        float camX = worldRender.getCameraX() - world.getRenderOriginX();
        float camY = worldRender.getCameraY();
        float camZ = worldRender.getCameraZ() - world.getRenderOriginY();
        put4(camPos, camX, camY, camZ, 0.0f);
        put4(sunDir, lx, ly, lz, 0.0f);

        // Scatter color: the light color normalized to unit luminance, blended toward a
        // warm tint by volumetricWarmth, then scaled back by the luminance.
        float sr = Math.max(sun.get(4), 0.0f);
        float sg = Math.max(sun.get(5), 0.0f);
        float sb = Math.max(sun.get(6), 0.0f);
        // Standard Rec. 709 luminance weights.
        float sunLum = 0.2126f * sr + 0.7152f * sg + 0.0722f * sb;
        if (sunLum > 1e-4f) {
            sr /= sunLum;
            sg /= sunLum;
            sb /= sunLum;
        } else {
            // For an almost black light the colour becomes unit white. The later multiply by
            // sunLum still keeps the result near black.
            sr = sg = sb = 1.0f;
        }
        // The warm tint moves from (1, 0.74, 0.30) at low sun toward (1, 0.90, 0.54) once
        // elevation reaches 0.5.
        float high = smoothstep(0.05f, 0.5f, elevation);
        float wr = 1.0f;
        float wg = 0.74f + 0.16f * high;
        float wb = 0.30f + 0.24f * high;
        float wLum = 0.2126f * wr + 0.7152f * wg + 0.0722f * wb;
        // Moon light never takes the warm tint.
        float warmth = moonMode ? 0.0f : clamp(SkloGraphics.volumetricWarmth, 0.0f, 1.0f);
        // Dividing the tint by wLum gives it unit luminance like the normalized light colour, so
        // blending changes hue but not brightness. With warmth 0 the light colour is kept, with
        // warmth 1 the pure tint is used, and multiplying by sunLum restores brightness.
        float cr = sr + (wr / wLum - sr) * warmth;
        float cg = sg + (wg / wLum - sg) * warmth;
        float cb = sb + (wb / wLum - sb) * warmth;
        // The w component carries the overall shaft strength rather than colour.
        put4(sunColor, cr * sunLum, cg * sunLum, cb * sunLum, strength);

        // Fog raises density by volumetricFogDensityScale and cuts march distance by up to half,
        // never below 8.
        float density = SkloGraphics.volumetricDensity * (1.0f + fog * SkloGraphics.volumetricFogDensityScale);
        float distance = Math.max(8.0f, SkloGraphics.volumetricDistance * (1.0f - 0.5f * fog));
        // Step count is clamped to 4..32 and sent to the shader as a float in w.
        int steps = Math.max(4, Math.min(32, SkloGraphics.volumetricSteps));
        put4(volParams, density, distance,
                clamp(SkloGraphics.volumetricAnisotropy, -0.9f, 0.9f), steps);
        // Passes the height falloff (never negative), the camera height minus 2, the isotropy
        // clamped to 0..1, and a constant 2.
        put4(volParams2, Math.max(0.0f, SkloGraphics.volumetricHeightFalloff), camY - 2.0f,
                clamp(SkloGraphics.volumetricIsotropy, 0.0f, 1.0f), 2.0f);
        put4(volParams3,
                clamp(SkloGraphics.volumetricContrast, 0.0f, 1.0f),
                0.30f, 0.35f,
                clamp(SkloGraphics.volumetricHazeKeep, 0.0f, 1.0f));
        // Flags of 1 or 0 tell the shader which cascades hold real data. The last value always
        // ends up between 0.45 and 0.95.
        put4(cascadeInfo,
                cascadeLive[0] ? 1.0f : 0.0f,
                cascadeLive[1] ? 1.0f : 0.0f,
                cascadeLive[2] ? 1.0f : 0.0f,
                // Shadow bleed reduction, at least 0.45.
                clamp(Math.max(SkloGraphics.sunShadowBleedReduction, 0.45f), 0.0f, 0.95f));
        // compParams reuses the fog-adjusted march distance alongside the clamped brightness
        // limit.
        put4(compParams, clamp(SkloGraphics.volumetricMaxBrightness, 0.0f, 1.0f), distance, 0.0f, 0.0f);

        // Read back from the actual target rather than recomputed, so a changed resolution divisor
        // only takes effect when the targets are next reallocated.
        int qw = marchFbo.getWidth();
        int qh = marchFbo.getHeight();
        marchResolution.clear();
        // clear resets the position so the two values land at 0 and 1 before the rewind.
        marchResolution.put(qw).put(qh).rewind();
        fullResolution.clear();
        fullResolution.put(width).put(height).rewind();

        // Fresh ortho projection for the fullscreen passes.
        Matrix ortho = new Matrix();
        ortho.orthoProjection(0.0f, 1.0f, 0.0f, 1.0f, -1.0f, 1.0f);
        queue.setProjectionMatrix(ortho);
        // With a 0..1 ortho projection and no view matrix, the unit square vertices cover the
        // whole target.
        queue.setViewMatrix(null);

        // --- march: ray-march the shafts at reduced resolution ----------------------------
        Primitive march = fullscreen(marchProgram, marchBindings);
        march.texture[0] = depthTex;
        for (int c = 0; c < 3; c++) {
            Texture t = cascadeLive[c] ? shadows.cascadeTexture(c) : null;
            // Missing cascades get the depth texture so no sampler unit is left empty; cascadeInfo
            // tells the shader to ignore them.
            march.texture[1 + c] = t != null ? t : depthTex;
        }
        // Terrain shadow data for the march pass.
        TerrainShadowBinder.attach(march, marchProgram, marchBindings);
        // The raw march goes into marchFbo, and blur then leaves the blurred result back in
        // marchFbo, using blurFbo as scratch.
        drawTo(march, marchFbo);
        blur(marchFbo, blurFbo);

        // blurFbo is free again after the blur, so the streak pass can write into it and become
        // the shaft source.
        FBO shafts = marchFbo;
        // Short-circuit order matters: computeStreak fills streakParams only when streaks are
        // enabled, and must run before the streak pass reads them.
        if (streakProgram != null && SkloGraphics.volumetricStreakLength > 0.0f
                && computeStreak(lx, ly, lz)) {
            Primitive streak = fullscreen(streakProgram, streakBindings);
            streak.texture[0] = marchFbo.getTexture();
            drawTo(streak, blurFbo);
            shafts = blurFbo;
        }

        // --- composite: scene + shafts ----------------------------------------------------
        Primitive comp = fullscreen(compositeProgram, compositeBindings);
        comp.texture[0] = sceneTex;
        comp.texture[1] = shafts.getTexture();
        comp.texture[2] = depthTex;
        drawTo(comp, compositeFbo);

        if (!loggedFirstRender) {
            loggedFirstRender = true;
            logger.info("VolumetricLight: first render, cascades=" + cascadeLive[0] + "/"
                    + cascadeLive[1] + "/" + cascadeLive[2] + " density=" + density
                    + " distance=" + distance + " strength=" + strength
                    + " elevation=" + elevation
                    + " sunColor=" + sun.get(4) + "," + sun.get(5) + "," + sun.get(6));
        }
        // The returned texture belongs to compositeFbo and is overwritten on the next call, so the
        // caller must use it before then.
        return compositeFbo.getTexture();
    }

    /** Separable blur: H blur source->scratch, V blur scratch->source. */
    private void blur(FBO source, FBO scratch) {
        // The result ends up in source; scratch only holds the horizontal intermediate.
        Primitive h = fullscreen(blurProgram, blurBindingsH);
        h.texture[0] = source.getTexture();
        drawTo(h, scratch);
        Primitive v = fullscreen(blurProgram, blurBindingsV);
        v.texture[0] = scratch.getTexture();
        drawTo(v, source);
    }

    /**
     * Project the light direction to screen space through the view-projection (the inverse
     * of the deferred pass's inverse view-projection) and fill the streak parameters.
     * Returns false when the projection is degenerate.
     */
    private boolean computeStreak(float lx, float ly, float lz) {
        // The direction has w = 0, so only the upper 3x3 and the bottom row are used. With
        // column-major storage, elements 0, 4 and 8 form row 0 and elements 3, 7 and 11 form row
        // 3.
        deferredRenderer.getInvProjView().invert(projView);
        FloatBuffer b = projView.getBuffer(); // column-major
        float cx = b.get(0) * lx + b.get(4) * ly + b.get(8) * lz;
        float cy = b.get(1) * lx + b.get(5) * ly + b.get(9) * lz;
        float cw = b.get(3) * lx + b.get(7) * ly + b.get(11) * lz;
        b.rewind();
        float planar = (float) Math.sqrt(cx * cx + cy * cy);
        if (planar < 1e-6f && Math.abs(cw) < 1e-6f) {
            return false; // degenerate projection: no streak possible
        }
        float length = clamp(SkloGraphics.volumetricStreakLength, 0.0f, 0.5f);
        // When w is clearly non-zero, the perspective divide maps NDC -1..1 to 0..1. For example,
        // cx = 0.2 and cw = 1 give x = 0.6.
        if (Math.abs(cw) > 1e-3f * planar) {
            put4(streakParams, cx / cw * 0.5f + 0.5f, cy / cw * 0.5f + 0.5f, 1.0f, length);
        } else {
            // w near zero: pass a screen direction instead of a screen position.
            put4(streakParams, cx / planar, cy / planar, 0.0f, length);
        }
        return true;
    }

    /** Sun elevation (Y up) from the sky's Sun object; 1 when unavailable. */
    private float trueSunElevation() {
        // Falls back to 1 (straight up) so the min in renderInternal then leaves the light
        // direction's own elevation.
        if (world.getSky() == null || world.getSky().getSun() == null) {
            return 1.0f;
        }
        RenderVector v = world.getSky().getSun().getVector();
        float x = v.getX();
        // Axes are remapped so that minus the vector's Z is the up axis. For example, a vector of
        // (0, 0, -1) gives elevation 1.
        float y = -v.getZ();
        float z = v.getY();
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        return len < 1e-5f ? 1.0f : y / len;
    }

    /** One fullscreen triangle-strip primitive. */
    private Primitive fullscreen(Program program, ProgramBindings bindings) {
        // Each primitive is reserved from the shared queue and, in this code, always drawn before
        // the next one is reserved, because drawTo clears the queue.
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        // Depth is ignored and blending is opaque, so every pass fully overwrites its target.
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.blendmode = Primitive.BlendMode.OPAQUE;
        p.program = program;
        p.bindings = bindings;
        p.custom = null;
        return p;
    }

    private void drawTo(Primitive p, FBO target) {
        // The viewport follows the target, so the same fullscreen quad fills both reduced and
        // full-resolution targets.
        pipeline.setViewport(0, 0, target.getWidth(), target.getHeight());
        pipeline.setTarget(target);
        pipeline.clear(true, false, Color.BLACK, 0.0f);
        queue.queue(p, null);
        // Flushed immediately so this pass is finished before the next pass samples its target.
        // Clearing the queue then leaves it empty for that pass.
        pipeline.flush();
        queue.clear();
    }

    /** Real seconds since the previous frame, clamped to [0, 0.25]. */
    private float frameDelta() {
        long now = System.nanoTime();
        // The first call returns 0, which leaves the smoothing unchanged.
        float dt = lastNanos < 0L ? 0.0f : (float) ((now - lastNanos) / 1.0e9);
        lastNanos = now;
        return Math.min(Math.max(dt, 0.0f), 0.25f);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        // Hermite ease between the edges. For example, smoothstep(0.2, 0.8, 0.5) gives t = 0.5, so
        // 0.5 * 0.5 * 2 = 0.5.
        float t = clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Clears first so the four values land at 0..3, then rewinds so readers start at 0.
     */
    private static void put4(FloatBuffer b, float x, float y, float z, float w) {
        b.clear();
        b.put(x).put(y).put(z).put(w);
        b.rewind();
    }

    /** Copy a 16-float matrix; both buffers are left rewound for the next reader. */
    private static void copyMatrix(FloatBuffer source, FloatBuffer dest) {
        // put(FloatBuffer) copies only the source's remaining elements, so the source is rewound
        // first to copy all 16.
        source.rewind();
        dest.clear();
        dest.put(source);
        dest.rewind();
        source.rewind();
    }
}
