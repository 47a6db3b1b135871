/*
 * Renders the sun's screen-space effects (god rays and lens flare) into a half-resolution texture
 * that it returns from renderSunFX. The work runs as fixed passes on one Pipeline and Queue.
 * First, a sky mask is made from the depth texture. Next, a 4x4 sun-visibility target is blended
 * over its previous contents, with weather and cloud inputs. Then the god rays are drawn opaquely,
 * and last the lens flare is added on top; both sample the mask and the visibility target. Shader
 * inputs live in FloatBuffers that are bound once in the constructor and refilled each frame. The
 * constructor must run while CellRenderable.world is set, because it reads the world renderer and
 * makes the render targets before loading programs.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TargetInit;
import com.torlenor.mod.client.graphics.core.TimeSpeed;
import com.torlenor.mod.client.graphics.post.PostProcess;
import com.torlenor.mod.client.graphics.shadow.SunShadows;
import com.torlenor.mod.client.graphics.shadow.TerrainShadowBinder;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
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
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.sky.Planet;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public class SunFX {
	static Logger logger = Logger.getLogger(SunFX.class.getName());

    /**
     * Created lazily by getInstance, so the first call fixes which world and world renderer the
     * effect reads from.
     */
    private static SunFX instance;

    public static SunFX getInstance() {
        if (instance == null) instance = new SunFX();
        return instance;
    }

	private final WorldRender worldRender;
    private final World world;

    /**
     * Reflected handles to private matrices of WorldRender. refreshMatrixUniforms reads through
     * them each frame.
     */
    private Field projectionMatrixField;
    private Field viewMatrixField;

    private Program  skyMaskProgram;
    private ProgramBindings skyMaskBindings;
    private Program  godRayProgram;
    private ProgramBindings godRayBindings;
    private Program  lensFlareProgram;
    private ProgramBindings lensFlareBindings;
    private Program sunVisibilityProgram;
    private ProgramBindings sunVisibilityBindings;

    // Uniform location of the sun-visibility shader's 3D cloud noise sampler;
    // -1 when the shader has no such uniform, in which case the noise volume
    // is never bound.
    private int cloudNoiseSamplerLocation = -1;
    // Texture unit the cloud noise volume is bound to during the
    // sun-visibility pass.
    private static final int SUN_CLOUD_NOISE_UNIT = 4;
    /**
     * One instance is reused across frames; it is attached to the sun-visibility primitive only on
     * frames when the raymarch path is active.
     */
    private final CloudNoiseBinder cloudNoiseBinder = new CloudNoiseBinder();

    /** FBOs for the sky mask, the combined sun FX and the sun visibility.
     */
    private FBO maskFbo;
    private FBO sunFxFbo;
    private FBO sunVisibilityFbo;

    /** Timestamp of the most-recent sun-FX render — drives stable blend.
     *  See {@code SkloGraphics.sunFadeSpeed}. -1 on first frame so the initial
     *  visibility starts at full (no spurious sub-1 seed). */
    private long lastVisibilityUpdateNanos = -1L;


    /** Rendering pipeline
     */
    private Pipeline pipeline;
    /**
     * Single queue that every pass reserves from. It is cleared after each flush, so each pass
     * starts with an empty queue.
     */
    private Queue queue;

    /**
     * Width and height of sunFxFbo, shared by the sky mask, god-ray and lens-flare bindings.
     */
    private final FloatBuffer resolution  = BufferUtil.newFloatBuffer(2);
    /**
     * xyz is the normalized sun direction and w is 0; the same buffer is bound into all four
     * programs.
     */
    private final FloatBuffer sunDirection = BufferUtil.newFloatBuffer(4);
    /** FloatBuffer Parameters for GodRays */
    private final FloatBuffer godRayParams = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer godRayExposure = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer godRaySkyVisibility = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer lensFlareExposure = BufferUtil.newFloatBuffer(2);
    /** Per-frame smooth sun visibility parameters. */
    private final FloatBuffer sunVisibilityBlend = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityCloudiness = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityRain = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityFoginess = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityFogIntensity = BufferUtil.newFloatBuffer(2);
    // x = 1 when the volumetric-cloud raymarch path is active.
    private final FloatBuffer sunVisibilityUseCloudRaymarch = BufferUtil.newFloatBuffer(2);
    // Cloud raymarch driver uniforms (only set when useCloudRaymarch is on).
    private final FloatBuffer sunVisibilityWindDir      = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityElapsedTime  = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityCloudAltitudes  = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityCloudPlanetRadius = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityCloudCoverageStyle = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityCloudSpeed       = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer sunVisibilityCloudSteps       = BufferUtil.newFloatBuffer(2);
    /** FloatBuffer for Matrices */
    private final FloatBuffer projectionMatrixBuffer = BufferUtil.newFloatBuffer(16);
    private final FloatBuffer viewMatrixBuffer = BufferUtil.newFloatBuffer(16);

    // ---- Air-volume uniforms. ----
    // Air march runs inside the GodRays pass using the depth texture and the
    // 3 shadow cascades. Fed from SunShadows's per-cascade matrix/params
    // (fillCascade).
    /** Far bound for air optical depth, in world units. */
    private static final float AIR_REACH = 800.0f;

    /**
     * Air-march inputs for the god-ray shader, refilled by refreshAirUniforms only on frames when
     * god rays are enabled.
     */
    private final FloatBuffer airInvProjView = BufferUtil.newFloatBuffer(16);
    private final FloatBuffer airCamPos      = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer airCascadeInfo = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer airParams      = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer[] airShMat     = new FloatBuffer[3];
    private final FloatBuffer[] airShParams  = new FloatBuffer[3];
    /**
     * Per-cascade flag from SunShadows.fillCascade. It decides both the cascadeInfo entries and
     * whether the real cascade texture or the depth texture is bound.
     */
    private final boolean[] airCascadeLive = new boolean[3];

    private SunFX() {
    	logger.info("SunFX: constructing");

        // The per-cascade buffers must exist before the god-ray bindings point at them further
        // down.
        for (int i=0; i<3; i++) {
        	airShMat[i] = BufferUtil.newFloatBuffer(16);
        	airShParams[i] = BufferUtil.newFloatBuffer(4);
        }

    	// Fails here if no world is loaded; the whole constructor depends on these two references.
    	worldRender = CellRenderable.world.getWorldRenderer();
        world = CellRenderable.world;

        // Must precede createSunVisibilityTarget, which clears through the pipeline created here.
        createRenderTarget();

                // Any exception is logged and swallowed. Programs not yet loaded stay null, and
                // renderSunFX then only returns a cleared texture.
                try {
        	// Looked up by field name. A renamed field throws into the catch below and leaves
        	// every program null.
        	projectionMatrixField = ReflectionUtil.getField(WorldRender.class, "projectionMatrixWorld"); // Matrix projectionMatrixWorld
        	viewMatrixField       = ReflectionUtil.getField(WorldRender.class, "viewMatrixWorldRender");  // Matrix viewMatrixWorldRender

        	skyMaskProgram = Program.load("program.modSkyMask");
        	skyMaskBindings = new ProgramBindings();
        	bindSampler(skyMaskBindings,  skyMaskProgram, "gDepth",     0);
            bindFloat(skyMaskBindings,    skyMaskProgram, "resolution", resolution);

            sunVisibilityProgram = Program.load("program.modSunVisibility");
            sunVisibilityBindings = new ProgramBindings();
            bindSampler(sunVisibilityBindings, sunVisibilityProgram, "source",        0);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "sunDirection",    sunDirection);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "blendAlpha",      sunVisibilityBlend);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "cloudiness",      sunVisibilityCloudiness);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "rain",            sunVisibilityRain);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "foginess",        sunVisibilityFoginess);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "fogSunIntensity", sunVisibilityFogIntensity);
            FogModel.bindSky(sunVisibilityProgram, sunVisibilityBindings);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "useCloudRaymarch", sunVisibilityUseCloudRaymarch);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "windDir",          sunVisibilityWindDir);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "elapsedTime",      sunVisibilityElapsedTime);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "cloudAltitudes",      sunVisibilityCloudAltitudes);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "cloudPlanetRadius", sunVisibilityCloudPlanetRadius);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "cloudCoverageStyle",     sunVisibilityCloudCoverageStyle);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "cloudSpeed",     sunVisibilityCloudSpeed);
            bindFloat(sunVisibilityBindings, sunVisibilityProgram, "cloudSteps",     sunVisibilityCloudSteps);
            bindMatrix(sunVisibilityBindings, sunVisibilityProgram, "projectionMatrix");
            bindMatrix(sunVisibilityBindings, sunVisibilityProgram, "viewMatrix");
            // Bind sampler cloudNoise explicitly to SUN_CLOUD_NOISE_UNIT so the
            // cloudNoiseBinder preRender hook has a stable target.
            if (sunVisibilityProgram != null) {
                // Queried straight from GL; it returns -1 when the shader lacks the sampler, and
                // then the noise binder is never attached.
                cloudNoiseSamplerLocation = GL20.glGetUniformLocation(sunVisibilityProgram.getObject(), "cloudNoise");
                if (cloudNoiseSamplerLocation >= 0) {
                    sunVisibilityBindings.bindUniformSampler(cloudNoiseSamplerLocation, SUN_CLOUD_NOISE_UNIT);
                }
            }

            godRayProgram = Program.load("program.modGodRays");
            godRayBindings = new ProgramBindings();
        	bindSampler(godRayBindings, godRayProgram, "source",        0);
        	bindSampler(godRayBindings, godRayProgram, "sunVisibility", 1);

        	bindFloat(godRayBindings, godRayProgram, "resolution",  resolution);
        	bindFloat(godRayBindings, godRayProgram, "sunDirection", sunDirection);
        	bindFloat(godRayBindings, godRayProgram, "rayParams",    godRayParams);
        	bindFloat(godRayBindings, godRayProgram, "exposure",     godRayExposure);
        	bindFloat(godRayBindings, godRayProgram, "skyVisibility", godRaySkyVisibility);

        	bindMatrix(godRayBindings, godRayProgram, "projectionMatrix"); // mat4  projectionMatrix; // Camera Projection Matrix
        	bindMatrix(godRayBindings, godRayProgram, "viewMatrix");       // mat4  viewMatrix;       // Camera View Matrix

        	// Air-volume uniforms. Each is bound only if the shader has it.
        	bindSampler    (godRayBindings, godRayProgram, "gDepth",        2);
        	bindSampler    (godRayBindings, godRayProgram, "shadowMap0",    3);
        	bindSampler    (godRayBindings, godRayProgram, "shadowMap1",    4);
        	bindSampler    (godRayBindings, godRayProgram, "shadowMap2",    5);
        	bindAirMatrix  (godRayBindings, godRayProgram, "invProjView",   airInvProjView);
        	bindFloat      (godRayBindings, godRayProgram, "camPos",        airCamPos);
        	bindFloat      (godRayBindings, godRayProgram, "cascadeInfo",   airCascadeInfo);
        	bindFloat      (godRayBindings, godRayProgram, "airParams",     airParams);
        	for (int i = 0; i < 3; i++) {
        		bindAirMatrix(godRayBindings, godRayProgram, "shMat" + i,    airShMat[i]);
        		bindFloat    (godRayBindings, godRayProgram, "shParams" + i, airShParams[i]);
        	}

            lensFlareProgram = Program.load("program.modLensFlare");
            lensFlareBindings = new ProgramBindings();
            bindSampler(lensFlareBindings,  lensFlareProgram, "source",        0);
            bindSampler(lensFlareBindings,  lensFlareProgram, "sunVisibility", 1);
            bindFloat(lensFlareBindings,   lensFlareProgram, "resolution",   resolution);
            bindFloat(lensFlareBindings,   lensFlareProgram, "sunDirection", sunDirection);
            bindFloat(lensFlareBindings,   lensFlareProgram, "exposure",     lensFlareExposure);
            bindMatrix(lensFlareBindings,  lensFlareProgram, "projectionMatrix");
            bindMatrix(lensFlareBindings,  lensFlareProgram, "viewMatrix");

            // Runs after the programs load, so a loading failure above also skips making this
            // target.
            createSunVisibilityTarget();

            logger.info("SunFX: programs loaded - skyMask=" + (skyMaskProgram!=null) +
                    " godRays=" + (godRayProgram!=null) + " lensFlare=" + (lensFlareProgram!=null) + " sunVisibility=" + (sunVisibilityProgram!=null));
        } catch (Exception e) {
        	logger.severe("SunFX: construction failed: " + e);
            e.printStackTrace();
		}
    }

    /** Bind float uniforms
     */
    private void bindFloat(ProgramBindings b, Program p, String uName, FloatBuffer fB) {
    	// A null program or a missing uniform is skipped without error, so a shader may omit any
    	// of these inputs.
    	if (p == null) return;
    	Uniform u = p.getUniformByName(uName);
    	if ( u != null) b.bindUniformFloat(u, fB);
    }

    /** Bind sampler uniforms
     */
    private void bindSampler(ProgramBindings b, Program p, String uName, int unit) {
    	if (p == null) return;
    	Uniform u = p.getUniformByName(uName);
    	if (u != null) b.bindUniformSampler(u.getLocation(), unit);
    }

    /** Bind a matrix uniform to the given buffer
     */
    private void bindAirMatrix(ProgramBindings b, Program p, String uName, FloatBuffer src) {
    	if (p == null) return;
    	Uniform u = p.getUniformByName(uName);
    	if (u == null) return;
    	// UniformBindingFloat exposes public `values`, so it can point at a
    	// FloatBuffer that is updated every frame.
    	ProgramBindings.UniformBindingFloat ub = b.bindUniformMatrix(u.getLocation(), u.getDimension(), u.getType());
    	// The binding keeps a reference to src, so later writes into src reach the shader without
    	// rebinding.
    	ub.values = src;
    }

    /** Update air uniforms from current frame state
     */
    private void refreshAirUniforms() {
    	// The source buffer is rewound after copying, so its position is left at 0 for other
    	// readers of the deferred renderer's matrix.
    	FloatBuffer ipv = worldRender.getDeferredRenderer().getInvProjView().getBuffer();
    	airInvProjView.clear(); airInvProjView.put(ipv); airInvProjView.rewind();
    	ipv.rewind();

    	airCamPos.clear();
    	// Camera position relative to the render origin; the origin's Y is subtracted from the
    	// camera's Z.
    	airCamPos.put(worldRender.getCameraX() - world.getRenderOriginX());
    	airCamPos.put(worldRender.getCameraY());
    	airCamPos.put(worldRender.getCameraZ() - world.getRenderOriginY());
    	airCamPos.put(0f);
    	airCamPos.rewind();

    	SunShadows ss = SunShadows.getInstance();
    	// fillCascade writes the cascade's matrix and params into the buffers and returns whether
    	// the cascade is usable this frame.
    	for (int c = 0; c < 3; c++) airCascadeLive[c] = ss.fillCascade(c, airShMat[c], airShParams[c]);

    	airCascadeInfo.clear();
    	airCascadeInfo.put(airCascadeLive[0] ? 1f : 0f);
    	airCascadeInfo.put(airCascadeLive[1] ? 1f : 0f);
    	airCascadeInfo.put(airCascadeLive[2] ? 1f : 0f);
    	// Bleed reduction is raised to at least 0.45 and capped at 0.95: a setting of 0.2 becomes
    	// 0.45, and 1.0 becomes 0.95.
    	airCascadeInfo.put(Math.max(0f, Math.min(0.95f, Math.max(SkloGraphics.sunShadowBleedReduction, 0.45f))));
    	airCascadeInfo.rewind();

    	airParams.clear();
    	// Layout is: x = 1 (fixed), y = AIR_REACH, z = god-ray debug flag for this frame, w = 0.
    	airParams.put(1f)
    	         .put(AIR_REACH)
    	         .put(PostProcess.godRayDebugThisFrame ? 1f : 0f)
    	         .put(0f);
    	airParams.rewind();
    }

    /** Bind matrix uniforms
     */
    private void bindMatrix(ProgramBindings b, Program p, String uName) {
 	   if (p == null) return;
 	   Uniform u = p.getUniformByName(uName);
 	   if (u == null) return;
 	   // Only the exact name "projectionMatrix" gets the projection buffer; any other name is fed
 	   // the view buffer.
 	   FloatBuffer matrixBuffer =  (uName.equals("projectionMatrix")) ? projectionMatrixBuffer : viewMatrixBuffer;
 	   ProgramBindings.UniformBindingFloat uMatrix = b.bindUniformMatrix(u.getLocation(), u.getDimension(), u.getType());
 	   uMatrix.values = matrixBuffer;
    }

    /** Update Matrices
     */
    private void refreshMatrixUniforms() {
    	try {
			final Matrix projection = (Matrix) ReflectionUtil.getPrivateField(worldRender, projectionMatrixField);
			final Matrix view       = (Matrix) ReflectionUtil.getPrivateField(worldRender, viewMatrixField);
			copyBuffer(projection.getBuffer(), projectionMatrixBuffer);
			copyBuffer(view.getBuffer(), viewMatrixBuffer);
		} catch (IllegalAccessException e) {
			// Wraps the checked exception; renderSunFX does not catch it, so a failure here ends
			// the frame's sun FX call.
			throw new RuntimeException(e);
		}
    }

    /** Copy buffer
     */
    private static void copyBuffer(FloatBuffer source, FloatBuffer dest) {
    	// The source is rewound both before and after the copy, so the matrix's own buffer keeps
    	// position 0 and can be read again by its owner.
    	source.rewind(); dest.clear(); dest.put(source); dest.rewind();
    	source.rewind();
    }

    /**
     * Normalized sun direction, taken from the sky sun vector with its Y and Z
     * axes swapped (Z negated).
     */
    private void refreshSunDirection() {
    	// Use the effective sky sun direction so god rays align with rendered sky sun.
        Planet sun = world.getSky().getSun();
        RenderVector v = sun.getVector();
        float x = v.getX();
        // Axis swap: the sky vector (x, y, z) becomes (x, -z, y); for example, (0, 0, 1) becomes
        // (0, -1, 0).
        float y = -v.getZ();
        float z = v.getY();
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector is left as is rather than divided, which avoids NaN in the shader.
        if (len > 1e-5f) {
            x /= len;
            y /= len;
            z /= len;
        }
    	sunDirection.clear();
    	sunDirection.put(x);
    	sunDirection.put(y);
    	sunDirection.put(z);
    	sunDirection.put(0.0f);
    	sunDirection.rewind();
    }

    /**
     * Create FBOs for god-rays/lens-flare rendering
     * Half-resolution;
     */
    public void createRenderTarget() {
        // Old targets are deleted first, so calling this again (for example, after a resize) does
        // not leak FBOs.
        if (sunFxFbo != null) sunFxFbo.delete();
        if (maskFbo != null) maskFbo.delete();

        // Half the screen, at least 1: a 1920x1080 screen gives 960x540, and a width of 1 gives 0,
        // which is raised to 1.
        int width  = Math.max(1, worldRender.getScreenWidth()  / 2);
        int height = Math.max(1, worldRender.getScreenHeight() / 2);

        sunFxFbo = new FBO(width, height, false, true, false, false, false, GL11.GL_RGB,
                new int[]{GL11.GL_RGB8});
        TargetInit.init(sunFxFbo);

        maskFbo = new FBO(width, height, false, true, false, false, false, GL11.GL_RGB,
                new int[]{GL11.GL_RGB8});
        TargetInit.init(maskFbo);

        // A new pipeline and queue are made on every call. Any earlier pipeline is dropped, and
        // its default target becomes the new sunFxFbo.
        pipeline = new Pipeline(sunFxFbo);
        queue    = new Queue(1, false);
        pipeline.addQueue(0, queue);
    }

    /**
     * Creates the 4x4 RGB8 FBO for the sun-visibility filter and clears it
     * to black.
     */
    private void createSunVisibilityTarget() {
        // Made only once. Its fixed 4x4 size does not depend on the screen, so createRenderTarget
        // never recreates it.
        if (sunVisibilityFbo != null) return;

        sunVisibilityFbo = new FBO(4, 4, false, true, false, false, false, GL11.GL_RGB,
                new int[]{GL11.GL_RGB8});
        sunVisibilityFbo.init();
        pipeline.setViewport(0, 0, sunVisibilityFbo.getWidth(), sunVisibilityFbo.getHeight());
        pipeline.setTarget(sunVisibilityFbo);
        // The one-time black clear is the starting content, because the per-frame visibility pass
        // blends over this target without clearing it.
        pipeline.clear(true, false, Color.BLACK, 0.0f);
        pipeline.flush();
    }

    /** Calculates the blend alpha for the sun-visibility filter. */
    private float computeSunVisibilityBlendAlpha() {
        long now = System.nanoTime();
        if (lastVisibilityUpdateNanos < 0L) {
            // First invocation -- seed at full visibility so we don't fade-in from 0.
            lastVisibilityUpdateNanos = now;
            return 1.0f;
        }
        float deltaSeconds = (float) ((now - lastVisibilityUpdateNanos) / 1.0e9);
        // The timestamp advances even when 1 is returned below, so the next frame's delta never
        // spans that frame.
        lastVisibilityUpdateNanos = now;
        // Cap delta so a stall doesn't snap us to one extreme.
        deltaSeconds = Math.min(deltaSeconds, 0.25f);
        if (TimeSpeed.isRunning()) return 1.0f;
        // Example: a 16 ms frame with sunFadeSpeed 5 gives 0.016 * 5 = 0.08; a speed of 100 gives
        // 1.6, which is clamped to 1.
        return Math.min(1.0f, deltaSeconds * SkloGraphics.sunFadeSpeed);
    }

    // Returns a [0,1] time-of-day fade for the god-ray intensity: 0 between
    // godRayMorningHour and godRayEveningHour, 1 outside, with a soft edge of
    // 0.35 hours on either side of each bound.
    private float computeGodRayTimeOfDayFade() {
        long wurmTimeSec = world.getWurmTime();
        // Wraps game seconds into one day. The sign check keeps a negative time in the range 0 to
        // 86400.
        float secOfDay = wurmTimeSec % 86400L;
        if (secOfDay < 0) secOfDay += 86400L;
        float hourOfDay = secOfDay / 3600.0f;
        float offCenter = (SkloGraphics.godRayMorningHour + SkloGraphics.godRayEveningHour) / 2.0f;
        float offHalfWidth = (SkloGraphics.godRayEveningHour - SkloGraphics.godRayMorningHour) / 2.0f;
        // Distance from the centre of the window is not wrapped around midnight. With hours 7 and
        // 19, the centre is 13 and the half-width is 6: hour 13 gives 0, hour 19 gives 0.5, and
        // hour 20 or hour 1 gives 1.
        float dist = Math.abs(hourOfDay - offCenter);
        return smoothstepF(offHalfWidth - 0.35f, offHalfWidth + 0.35f, dist);
    }

    private static float smoothstepF(float edge0, float edge1, float x) {
        // Hermite smoothstep: x is clamped into [edge0, edge1] as t in [0,1], then shaped as 3t² -
        // 2t³; t = 0.5 gives 0.5.
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    /**
     * Run the four FX passes in sequence
     */
    public Texture renderSunFX(Texture depthTexture) {
        // Fallback when any program failed to load. Callers still get a valid, black texture, so
        // nothing is added to the scene.
        if (godRayProgram == null || lensFlareProgram == null || skyMaskProgram == null || sunVisibilityProgram == null) {
            pipeline.setViewport(0, 0, sunFxFbo.getWidth(), sunFxFbo.getHeight());
            pipeline.setTarget(sunFxFbo);
            pipeline.clear(true, false, Color.BLACK, 0.0f);
            pipeline.flush();
            return sunFxFbo.getTexture();
        }

        final int width  = sunFxFbo.getWidth();
        final int height = sunFxFbo.getHeight();

        // Unit-square orthographic projection with no view matrix; all four passes draw the same
        // full-target quad in these coordinates.
        Matrix ortho = new Matrix();
        ortho.orthoProjection(0, 1, 0, 1, -1, 1);
        queue.setProjectionMatrix(ortho);
        queue.setViewMatrix(null);

        resolution.clear(); resolution.put(width);  resolution.put(height);
        refreshSunDirection();
        // Refreshed before any pass, so all programs see the same sun direction and camera
        // matrices for this frame.
        refreshMatrixUniforms();

        // Render Sky Mask
        pipeline.setViewport(0, 0, width, height);
        pipeline.setTarget(maskFbo);
        pipeline.clear(true, false, Color.BLACK, 0.0f);

        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.vertex     = Primitive.staticVertexSquareVerticalFlip2D;
        p.type       = Primitive.Type.TRIANGLESTRIP;
        p.num        = 2;
        p.texture[0] = depthTexture;
        p.depthtest  = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.blendmode  = Primitive.BlendMode.OPAQUE;
        p.program    = skyMaskProgram;
        p.bindings   = skyMaskBindings;
        queue.queue(p, null);
        // Each pass is flushed right after queueing and the queue is cleared, so the next pass's
        // primitives are not drawn into this target.
        pipeline.flush();
        queue.clear();

        // Calculate Sun Visibility

        Texture maskTex = maskFbo.getTexture();
        sunVisibilityBlend.clear();
        sunVisibilityBlend.put(computeSunVisibilityBlendAlpha());
        sunVisibilityBlend.put(0.0f);

        sunVisibilityCloudiness.clear();
        sunVisibilityCloudiness.put(RainState.skyCloudiness());
        sunVisibilityCloudiness.put(0.0f);

        sunVisibilityRain.clear();
        sunVisibilityRain.put(RainState.skyRain());
        sunVisibilityRain.put(0.0f);

        sunVisibilityFoginess.clear();
        sunVisibilityFoginess.put(FogModel.skyFoginess());
        sunVisibilityFoginess.put(0.0f);

        sunVisibilityFogIntensity.clear();
        sunVisibilityFogIntensity.put(SkloGraphics.skyFogIntensity);
        sunVisibilityFogIntensity.put(0.0f);

        // The cloud raymarch is only used when volumetric clouds are enabled
        // and ready this frame.
        boolean cloudRaymarchReady = SkloGraphics.useVolumetricClouds
                && VolumetricClouds.isReadyNow();
        sunVisibilityUseCloudRaymarch.clear();
        sunVisibilityUseCloudRaymarch.put(cloudRaymarchReady ? 1.0f : 0.0f);
        sunVisibilityUseCloudRaymarch.put(0.0f);

        // When the path is off, these buffers keep the values from the last frame when it was on;
        // the shader receives useCloudRaymarch = 0 alongside them.
        if (cloudRaymarchReady) {
            // Wind direction for the cloud drift.
            Weather weather = Weather.getInstance();
            sunVisibilityWindDir.clear();
            sunVisibilityWindDir.put(weather.xWind);
            sunVisibilityWindDir.put(weather.yWind);
            // Elapsed seconds played; frozen at 0 when cloud movement is off.
            sunVisibilityElapsedTime.clear();
            sunVisibilityElapsedTime.put(
                SkloGraphics.useCloudVolMovement ? world.getSecondsPlayed() : 0.0f);
            sunVisibilityElapsedTime.put(0.0f);

            sunVisibilityCloudAltitudes.clear();
            sunVisibilityCloudAltitudes.put(SkloGraphics.cloudVolBaseAltitude);
            sunVisibilityCloudAltitudes.put(SkloGraphics.cloudVolTopAltitude);

            sunVisibilityCloudPlanetRadius.clear();
            sunVisibilityCloudPlanetRadius.put(SkloGraphics.cloudVolPlanetRadius);
            sunVisibilityCloudPlanetRadius.put(0.0f);

            sunVisibilityCloudCoverageStyle.clear();
            sunVisibilityCloudCoverageStyle.put(SkloGraphics.cloudVolCoverage);
            sunVisibilityCloudCoverageStyle.put(0.0f);

            sunVisibilityCloudSpeed.clear();
            sunVisibilityCloudSpeed.put(SkloGraphics.cloudVolSpeed);
            sunVisibilityCloudSpeed.put(0.0f);

            sunVisibilityCloudSteps.clear();
            // At least one raymarch step, even if the setting is 0 or negative.
            sunVisibilityCloudSteps.put(Math.max(1, SkloGraphics.cloudVolPrimarySteps));
            sunVisibilityCloudSteps.put(0.0f);
        }

        pipeline.setViewport(0, 0, sunVisibilityFbo.getWidth(), sunVisibilityFbo.getHeight());
        // The target is not cleared here. The draw below is alpha-blended over last frame's
        // visibility, with the blend alpha computed above.
        pipeline.setTarget(sunVisibilityFbo);

        Primitive pSunVis = queue.reservePrimitive();
        pSunVis.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        pSunVis.vertex     = Primitive.staticVertexSquareVerticalFlip2D;
        pSunVis.type       = Primitive.Type.TRIANGLESTRIP;
        pSunVis.num        = 2;
        pSunVis.texture[0] = maskTex;
        pSunVis.depthtest  = Primitive.TestFunc.ALWAYS;
        pSunVis.depthwrite = false;
        pSunVis.blendmode  = Primitive.BlendMode.ALPHABLEND;
        pSunVis.program    = sunVisibilityProgram;
        pSunVis.bindings   = sunVisibilityBindings;
        // Bind the cloud noise volume to texture unit SUN_CLOUD_NOISE_UNIT.
        // Only set when the cloud raymarch path is active AND the sampler
        // uniform was actually located.
        if (cloudRaymarchReady && cloudNoiseSamplerLocation >= 0) {
            pSunVis.custom = cloudNoiseBinder;
        }
        queue.queue(pSunVis, null);
        pipeline.flush();
        queue.clear();

        // sunFxFbo is cleared once, here. God rays then write opaquely and the lens flare adds on
        // top, so the god-ray pass must come first; with god rays off, the flare adds onto black.
        pipeline.setViewport(0, 0, width, height);
        pipeline.setTarget(sunFxFbo);
        pipeline.clear(true, false, Color.BLACK, 0.0f);

        // Render GodRays
        if (SkloGraphics.useGodRays) {
            godRayParams.clear();
            godRayParams.put(SkloGraphics.godRayDecay);
            godRayParams.put(SkloGraphics.godRayDensity);

            godRayExposure.clear();
            // Intensity is scaled by the time-of-day fade, by
            // lowSunRayGlareScale (clamped to [0,4]) and by the eclipse
            // visibility from MoonFX.sunEclipseVisibility.
            float rayGlare = SkloGraphics.godRayIntensity * computeGodRayTimeOfDayFade()
                    * Math.max(0f, Math.min(4f, SkloGraphics.lowSunRayGlareScale))
                    * MoonFX.sunEclipseVisibility();
            godRayExposure.put(rayGlare);

            godRaySkyVisibility.clear();
            godRaySkyVisibility.put(SkloGraphics.godRaySkyVisibility);

            Primitive pRay = queue.reservePrimitive();
            pRay.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
            pRay.vertex     = Primitive.staticVertexSquareVerticalFlip2D;
            pRay.type       = Primitive.Type.TRIANGLESTRIP;
            pRay.num        = 2;
            pRay.texture[0] = maskTex;
            pRay.texture[1] = sunVisibilityFbo.getTexture();

            // Air-volume textures: depth (sampler 2) + the three shadow
            // cascades (3-5). If a cascade is not live or has no texture,
            // depth is bound as a placeholder so the sampler unit isn't
            // dangling; the cascade's live flag in cascadeInfo stays 0.
            refreshAirUniforms();
            pRay.texture[2] = depthTexture;
            for (int c = 0; c < 3; c++) {
                Texture shTex = airCascadeLive[c] ? SunShadows.getInstance().cascadeTexture(c) : null;
                pRay.texture[3 + c] = (shTex != null) ? shTex : depthTexture;
            }

            pRay.depthtest  = Primitive.TestFunc.ALWAYS;
            pRay.depthwrite = false;
            pRay.blendmode  = Primitive.BlendMode.OPAQUE;
            pRay.program    = godRayProgram;
            pRay.bindings   = godRayBindings;
            // Attach the terrain shadow bindings to the god-ray pass.
            TerrainShadowBinder.attach(pRay, godRayProgram, godRayBindings);
            queue.queue(pRay, null);
        }
        // Flushed even when god rays are off, so the clear of sunFxFbo above still takes effect.
        pipeline.flush();
        queue.clear();

        // --- Lens Flare -----------------------------------------------
        if (SkloGraphics.useLensFlare) {
            lensFlareExposure.clear();
            // Eclipse self-shadow fades the lens flare in sync with god rays
            // (see MoonFX.sunEclipseVisibility).
            lensFlareExposure.put(SkloGraphics.lensFlareIntensity * MoonFX.sunEclipseVisibility());

            Primitive pFlare = queue.reservePrimitive();
            pFlare.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
            pFlare.vertex     = Primitive.staticVertexSquareVerticalFlip2D;
            pFlare.type       = Primitive.Type.TRIANGLESTRIP;
            pFlare.num        = 2;
            pFlare.texture[0] = maskTex;
            pFlare.texture[1] = sunVisibilityFbo.getTexture();
            pFlare.depthtest  = Primitive.TestFunc.ALWAYS;
            pFlare.depthwrite = false;
            // Additive blending keeps the god-ray result already in sunFxFbo and adds the flare on
            // top of it.
            pFlare.blendmode  = Primitive.BlendMode.ADD;
            pFlare.program    = lensFlareProgram;
            pFlare.bindings   = lensFlareBindings;
            queue.queue(pFlare, null);
            pipeline.setTarget(sunFxFbo);
            pipeline.flush();
            queue.clear();
        }

        // This is the same texture on every frame until createRenderTarget replaces sunFxFbo.
        return sunFxFbo.getTexture();
    }

    /**
     * Binder for the 3D noise volume used by the sun-visibility shader's
     * cloud raymarch. Binds it to texture unit {@link #SUN_CLOUD_NOISE_UNIT}
     * around each sun-visibility draw call via the Primitive's
     * {@code custom} slot.
     */
    private final class CloudNoiseBinder implements Primitive.CustomPrimitive {
        @Override
        public void preRender(Primitive p) {
            // The 3D noise volume goes to SUN_CLOUD_NOISE_UNIT, the unit the cloudNoise sampler
            // was bound to in the constructor.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + SUN_CLOUD_NOISE_UNIT);
            int tex = VolumetricClouds.getInstance().getNoiseTextureId();
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, tex);
            // Restore active unit to 0 so subsequent pipeline binds
            // don't inherit our 3D texture's slot.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }

        @Override
        public void postRender(Primitive p) {
            // Mirror preRender — release the unit so following passes start clean.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + SUN_CLOUD_NOISE_UNIT);
            // Unbinding the 3D texture after the draw keeps this unit empty for the passes that
            // follow.
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }
    }

}
