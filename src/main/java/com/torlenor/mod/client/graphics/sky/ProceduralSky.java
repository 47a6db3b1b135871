/*
 * Builds per-frame shader inputs for a procedural sky and cloud layer and turns them into
 * full-screen quads for the renderer. A lazily created singleton loads both shader programs once
 * and caches their uniform handles; the two render methods then read sun direction, day factor,
 * weather scalars and tuning values from SkloGraphics into small float buffers. renderAtmosphere
 * fills a primitive the caller supplies, while renderClouds either hands the frame to
 * VolumetricClouds or reserves and queues its own blended quad. Missing uniforms are skipped at
 * bind time, so a program that lacks a parameter still draws.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.SkyQueue;
import com.torrodex.client.renderer.backend.WaterTextureQueue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.sky.Planet;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * Shader-driven sky and cloud passes. The sky is drawn as a full-screen quad with the
 * {@code program.modSky} program; clouds use either {@link VolumetricClouds} or the flat
 * {@code program.modClouds} program, both fed from the same {@code RainState} and
 * {@link FogModel} weather scalars.
 */
public class ProceduralSky {
    static Logger logger = Logger.getLogger(ProceduralSky.class.getName());

    /**
     * Once-only log guards: each is set on the first pass through its method so the log line is
     * written once per process.
     */
    private static volatile boolean loggedFirstAtmosphere = false;
    private static volatile boolean loggedFirstClouds = false;
    /**
     * Together with STAR_AXIS_Y this is the unit vector (cos 20°, -sin 20°) in the x/y plane, used
     * only to derive the star rotation angle in renderAtmosphere.
     */
    private static final float STAR_AXIS_X = (float)Math.cos(Math.toRadians(20f));
    private static final float STAR_AXIS_Y = -(float)Math.sin(Math.toRadians(20f));
    private static volatile boolean loggedRenderCloudsEntry = false;

    /**
     * Used only for screen size. It is null only when construction threw, and then both ready
     * checks are false, so the render paths return before reading it.
     */
    private final WorldRender worldRender;

    // Sky program
    private final Program skyProgram;
    private final Uniform skyInvProjectionUniform;
    private final Uniform skyInvViewUniform;
    private final Uniform skySunDirectionUniform;
    private final Uniform skyDayFactorUniform;
    private final Uniform skyScatteringIntensityUniform;
    private final Uniform skySaturationBoostUniform;
    private final Uniform skySunsetIntensityUniform;
    private final Uniform skyHorizonBandWidthUniform;
    private final Uniform skyFogColorUniform;
    private final Uniform skyFogIntensityUniform;
    private final Uniform skyWeatherStateUniform;
    private final Uniform skyResolutionUniform;
    private final Uniform skyElapsedTimeUniform;
    private final Uniform skyStarIntensityUniform;
    private final Uniform skyStarDensityUniform;
    private final Uniform skyMoonGlow0Uniform;
    private final Uniform skyMoonGlow1Uniform;
    private final Uniform skyMoonDiscsUniform;

    // Cloud program
    private final Program cloudProgram;
    private final Uniform cloudInvProjectionUniform;
    private final Uniform cloudInvViewUniform;
    private final Uniform cloudSunDirectionUniform;
    private final Uniform cloudDayFactorUniform;
    private final Uniform cloudWindDirUniform;
    private final Uniform cloudElapsedTimeUniform;
    private final Uniform cloudDensityUniform;
    private final Uniform cloudSpeedUniform;
    private final Uniform cloudDarknessUniform;
    private final Uniform cloudSunsetWarmthUniform;
    private final Uniform cloudNightBrightnessUniform;
    private final Uniform cloudWeatherStateUniform;
    private final Uniform cloudResolutionUniform;

    /**
     * True only if the whole try block in the constructor ran without throwing; both ready checks
     * require it.
     */
    private final boolean constructedOk;

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile ProceduralSky instance;

    /**
     * The first caller builds the instance under the class lock; later callers read the volatile
     * field without locking. A construction that failed is still stored, so ready checks stay
     * false and loading is not retried.
     */
    public static ProceduralSky getInstance() {
        ProceduralSky result = instance;
        if (result == null) {
            synchronized (ProceduralSky.class) {
                result = instance;
                if (result == null) {
                    instance = result = new ProceduralSky();
                }
            }
        }
        return result;
    }

    /**
     * Uniforms go into locals first because final fields must be assigned exactly once, which
     * cannot be done from inside both the try and the catch. CellRenderable.world must already be
     * set, or the first line in the try throws and the instance ends up not ready.
     */
    private ProceduralSky() {
        logger.info("ProceduralSky: constructing");
        WorldRender wr = null;
        Program sProgram = null;
        Program cProgram = null;
        Uniform sInvProj = null;
        Uniform sInvView = null;
        Uniform sSunDir = null;
        Uniform sDayFactor = null;
        Uniform sScatter = null;
        Uniform sSaturation = null;
        Uniform sSunset = null;
        Uniform sHorizonBandWidth = null;
        Uniform sFogColor = null;
        Uniform sFogIntensity = null;
        Uniform sWeather = null;
        Uniform sResolution = null;
        Uniform sElapsedTime = null;
        Uniform sStarIntensity = null;
        Uniform sStarDensity = null;
        Uniform sMoonGlow0 = null;
        Uniform sMoonGlow1 = null;
        Uniform sMoonDiscs = null;
        Uniform cInvProj = null;
        Uniform cInvView = null;
        Uniform cSunDir = null;
        Uniform cDayFactor = null;
        Uniform cWind = null;
        Uniform cTime = null;
        Uniform cDensity = null;
        Uniform cSpeed = null;
        Uniform cDarkness = null;
        Uniform cSunsetWarmth = null;
        Uniform cNightBrightness = null;
        Uniform cWeather = null;
        Uniform cResolution = null;
        boolean ok = false;
        try {
            wr = CellRenderable.world.getWorldRenderer();
            // A null program is tolerated: its uniforms stay null and the matching ready check
            // reports false, while the other program can still load.
            sProgram = Program.load("program.modSky");
            if (sProgram != null) {
                sInvProj = sProgram.getUniformByName("invProjectionMatrix");
                sInvView = sProgram.getUniformByName("invViewMatrix");
                sSunDir = sProgram.getUniformByName("sunDirection");
                sDayFactor = sProgram.getUniformByName("dayFactor");
                sScatter = sProgram.getUniformByName("scatteringIntensity");
                sSaturation = sProgram.getUniformByName("saturationBoost");
                sSunset = sProgram.getUniformByName("sunsetIntensity");
                sHorizonBandWidth = sProgram.getUniformByName("horizonBandWidth");
                sFogColor = sProgram.getUniformByName("fogColor");
                sFogIntensity = sProgram.getUniformByName("fogIntensity");
                sWeather = sProgram.getUniformByName("weatherState");
                sResolution = sProgram.getUniformByName("resolution");
                sElapsedTime = sProgram.getUniformByName("elapsedTime");
                sStarIntensity = sProgram.getUniformByName("starIntensity");
                sStarDensity = sProgram.getUniformByName("starDensity");
                sMoonGlow0 = sProgram.getUniformByName("moonGlow0");
                sMoonGlow1 = sProgram.getUniformByName("moonGlow1");
                sMoonDiscs = sProgram.getUniformByName("moonDiscs");
            }
            cProgram = Program.load("program.modClouds");
            if (cProgram != null) {
                cInvProj = cProgram.getUniformByName("invProjectionMatrix");
                cInvView = cProgram.getUniformByName("invViewMatrix");
                cSunDir = cProgram.getUniformByName("sunDirection");
                cDayFactor = cProgram.getUniformByName("dayFactor");
                cWind = cProgram.getUniformByName("windDir");
                cTime = cProgram.getUniformByName("elapsedTime");
                cDensity = cProgram.getUniformByName("cloudDensity");
                cSpeed = cProgram.getUniformByName("cloudSpeed");
                cDarkness = cProgram.getUniformByName("cloudDarkness");
                cSunsetWarmth = cProgram.getUniformByName("sunsetWarmth");
                cNightBrightness = cProgram.getUniformByName("cloudNightBrightness");
                cWeather = cProgram.getUniformByName("weatherState");
                cResolution = cProgram.getUniformByName("resolution");
            }
            // Reached even if one or both programs are null; the ready checks look at the program
            // fields as well as this flag.
            ok = true;
            logger.info("ProceduralSky: programs loaded - sky=" + (sProgram != null) + " clouds=" + (cProgram != null));
        } catch (Exception e) {
            logger.severe("ProceduralSky: construction failed: " + e);
            e.printStackTrace();
            // Uniform locals may already be partly filled when the exception hits; clearing the
            // programs makes both ready checks false, so those handles are never bound.
            sProgram = null;
            cProgram = null;
        }
        this.worldRender = wr;
        this.skyProgram = sProgram;
        this.skyInvProjectionUniform = sInvProj;
        this.skyInvViewUniform = sInvView;
        this.skySunDirectionUniform = sSunDir;
        this.skyDayFactorUniform = sDayFactor;
        this.skyScatteringIntensityUniform = sScatter;
        this.skySaturationBoostUniform = sSaturation;
        this.skySunsetIntensityUniform = sSunset;
        this.skyHorizonBandWidthUniform = sHorizonBandWidth;
        this.skyFogColorUniform = sFogColor;
        this.skyFogIntensityUniform = sFogIntensity;
        this.skyWeatherStateUniform = sWeather;
        this.skyResolutionUniform = sResolution;
        this.skyElapsedTimeUniform = sElapsedTime;
        this.skyStarIntensityUniform = sStarIntensity;
        this.skyStarDensityUniform = sStarDensity;
        this.skyMoonGlow0Uniform = sMoonGlow0;
        this.skyMoonGlow1Uniform = sMoonGlow1;
        this.skyMoonDiscsUniform = sMoonDiscs;
        this.cloudProgram = cProgram;
        this.cloudInvProjectionUniform = cInvProj;
        this.cloudInvViewUniform = cInvView;
        this.cloudSunDirectionUniform = cSunDir;
        this.cloudDayFactorUniform = cDayFactor;
        this.cloudWindDirUniform = cWind;
        this.cloudElapsedTimeUniform = cTime;
        this.cloudDensityUniform = cDensity;
        this.cloudSpeedUniform = cSpeed;
        this.cloudDarknessUniform = cDarkness;
        this.cloudSunsetWarmthUniform = cSunsetWarmth;
        this.cloudNightBrightnessUniform = cNightBrightness;
        this.cloudWeatherStateUniform = cWeather;
        this.cloudResolutionUniform = cResolution;
        this.constructedOk = ok;
        // VolumetricClouds is set up eagerly here; if that throws, the global flag is cleared so
        // renderClouds and isCloudsAvailable use the flat program from then on.
        if (SkloGraphics.useVolumetricClouds) {
            try {
                VolumetricClouds.getInstance();
            } catch (Exception e) {
                logger.severe("VolumetricClouds: init failed, falling back to flat clouds: " + e);
                e.printStackTrace();
                SkloGraphics.useVolumetricClouds = false;
            }
        }
    }

    public boolean isSkyReady() {
        return constructedOk && skyProgram != null;
    }

    public boolean isCloudReady() {
        return constructedOk && cloudProgram != null;
    }

    /** Whether either the flat or the volumetric cloud path can draw. */
    public boolean isCloudsAvailable() {
        // True when either path can draw, so a failed flat program still counts as available if
        // volumetric clouds are on and ready.
        return isCloudReady() || (SkloGraphics.useVolumetricClouds && VolumetricClouds.isReadyNow());
    }

    /** Binds a float uniform, skipping uniforms the program doesn't have. */
    private static void bindFloat(final ProgramBindings bindings, final Uniform uniform,
            final FloatBuffer value) {
        if (uniform != null) bindings.bindUniformFloat(uniform, value);
    }

    /** Binds a matrix uniform, skipping uniforms the program doesn't have. */
    private static void bindMatrix(final ProgramBindings bindings, final Uniform uniform,
            final FloatBuffer value) {
        // Matrices are bound through location, dimension and type rather than bindUniformFloat,
        // and the buffer is attached to the returned binding after the call.
        if (uniform == null) return;
        ProgramBindings.UniformBindingFloat ubf = bindings.bindUniformMatrix(uniform.getLocation(),
                uniform.getDimension(), uniform.getType());
        ubf.values = value;
    }

    /**
     * Per-frame sky inputs cached once per renderAtmosphere/renderClouds to keep the per-shader
     * bind sites tight.
     */
    static final class FrameState {
        final float sunDirX, sunDirY, sunDirZ;
        final float dayFactor;
        final float cloudiness;
        final float foginess;
        final float rain;
        final float windX, windY;

        FrameState(Sky sky) {
            Planet sun = sky.getSun();
            RenderVector v = sun.getVector();
            // Swizzle the sun vector: (vec.x, -vec.z, vec.y).
            float x = v.getX();
            float y = -v.getZ();
            float z = v.getY();
            float len = (float)Math.sqrt(x * x + y * y + z * z);
            // Guards against dividing by a near-zero length; such a vector is passed through
            // unnormalized instead of becoming NaN.
            if (len > 1e-5f) { x /= len; y /= len; z /= len; }
            this.sunDirX = x;
            this.sunDirY = y;
            this.sunDirZ = z;
            this.dayFactor = sky.getDayFactor();
            Weather weather = Weather.getInstance();
            this.cloudiness = RainState.skyCloudiness();
            this.foginess = FogModel.skyFoginess();
            this.rain = RainState.skyRain();
            // Wind is read from the vanilla Weather instance, while cloudiness, fog and rain come
            // from the mod's RainState and FogModel.
            this.windX = weather.xWind;
            this.windY = weather.yWind;
        }
    }

    /**
     * World time is reduced to seconds within a 86400-second day, then to an hour, and the band
     * width is eased from the sunrise value to the sunset value. Before hour 9 the sunrise width
     * is used unchanged; after hour 15 the sunset width.
     */
    static float computeHorizonBandWidth(World world) {
        long wt = world.getWurmTime();
        // The double modulo keeps negative times in range: -3600 % 86400 is -3600, plus 86400
        // gives 82800, modulo again stays 82800, which is hour 23 and selects the sunset width.
        float secOfDay = (float)(((wt % 86400L) + 86400L) % 86400L);
        // Blend from the sunrise band width to the sunset band width between hours 9 and 15.
        float hourOfDay = secOfDay / 3600f;
        // At hour 12, t is 0.5 and the smoothstep is 0.5, so the result is halfway between the two
        // widths.
        float eveningT = smoothstepF(9f, 15f, hourOfDay);
        return SkloGraphics.skySunriseBandWidth
                + (SkloGraphics.skySunsetBandWidth - SkloGraphics.skySunriseBandWidth) * eveningT;
    }

    /**
     * Clamps the normalised position to [0, 1] and applies the cubic 3t² - 2t³, giving zero slope
     * at both edges.
     */
    private static float smoothstepF(float edge0, float edge1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    /** 1 at the horizon, 0 once the sun leaves the horizon band.
     *  {@code sunDirY} is the vertical component of the sun direction; the band width comes from
     *  {@link #computeHorizonBandWidth}. */
    static float computeSunsetWarmth(float sunDirY, World world) {
        float bandWidth = computeHorizonBandWidth(world);
        // Uses the absolute value, so a sun just below the horizon is as warm as one just above.
        // Example: band width 0.2 and sunDirY -0.1 give t = 0.5, smoothstep 0.5, warmth 0.5.
        return 1f - smoothstepF(0f, bandWidth, Math.abs(sunDirY));
    }

    /**
     * Only fills the caller's primitive and never queues it; submitting p is the caller's job.
     * When the sky program is not ready, p is left untouched.
     */
    public void renderAtmosphere(Primitive p, Queue queue, Sky sky, World world) {
        if (!isSkyReady()) return;
        if (!loggedFirstAtmosphere) {
            loggedFirstAtmosphere = true;
            logger.info("ProceduralSky: renderAtmosphere() invoked");
        }
        // Recomputed every call, so sun and weather changes show up on the next frame without any
        // cache invalidation.
        FrameState state = new FrameState(sky);

        Matrix proj = queue.getProjectionMatrix();
        Matrix view = queue.getViewMatrix();
        Matrix projInv = new Matrix();
        Matrix viewInv = new Matrix();
        // A missing matrix falls back to identity, so the shader still receives a valid inverse
        // rather than an unset binding.
        if (proj != null) proj.invert(projInv); else projInv.identity();
        if (view != null) view.invert(viewInv); else viewInv.identity();

        FloatBuffer sunDir = BufferUtil.newFloatBuffer(4);
        sunDir.put(state.sunDirX); sunDir.put(state.sunDirY); sunDir.put(state.sunDirZ); sunDir.put(0f);
        sunDir.rewind();

        // Scalar values are padded to two floats with a trailing 0; elapsedTime, starIntensity and
        // starDensity reuse that second slot for extra data instead.
        FloatBuffer dayFactor = BufferUtil.newFloatBuffer(2);
        dayFactor.put(state.dayFactor); dayFactor.put(0f); dayFactor.rewind();

        FloatBuffer scatter = BufferUtil.newFloatBuffer(2);
        scatter.put(SkloGraphics.skyScatteringIntensity); scatter.put(0f); scatter.rewind();

        FloatBuffer saturation = BufferUtil.newFloatBuffer(2);
        saturation.put(SkloGraphics.skySaturationBoost); saturation.put(0f); saturation.rewind();

        FloatBuffer sunset = BufferUtil.newFloatBuffer(2);
        sunset.put(SkloGraphics.skySunsetIntensity); sunset.put(0f); sunset.rewind();

        FloatBuffer horizonBand = BufferUtil.newFloatBuffer(2);
        // Depends on world time, not on the sun direction, so the band width changes with the hour
        // even when the sun vector does not.
        horizonBand.put(computeHorizonBandWidth(world)); horizonBand.put(0f); horizonBand.rewind();

        FloatBuffer weather = BufferUtil.newFloatBuffer(4);
        // Packs cloudiness, foginess and rain into x, y, z of one vec4, in the same layout the
        // cloud pass uses.
        weather.put(state.cloudiness); weather.put(state.foginess); weather.put(state.rain); weather.put(0f);
        weather.rewind();

        // Fog colour comes from the vanilla weather state.
        Weather vanillaWeather = Weather.getInstance();
        FloatBuffer fogColor = BufferUtil.newFloatBuffer(4);
        fogColor.put(vanillaWeather.finalFogColor.r); fogColor.put(vanillaWeather.finalFogColor.g);
        fogColor.put(vanillaWeather.finalFogColor.b); fogColor.put(1f);
        fogColor.rewind();

        FloatBuffer fogIntensity = BufferUtil.newFloatBuffer(2);
        fogIntensity.put(SkloGraphics.skyFogIntensity); fogIntensity.put(0f); fogIntensity.rewind();

        FloatBuffer resolution = BufferUtil.newFloatBuffer(2);
        resolution.put(worldRender.getScreenWidth());
        resolution.put(worldRender.getScreenHeight());
        resolution.rewind();

        float starRotation = 0f;
        if (SkloGraphics.skyStarRotation) {
            // The first argument is the sun's x/y component across the tilted axis and the second
            // its z component, so the angle tracks the sun around that axis. Example: sun (0, 0,
            // 1) gives 0; sun (0, -1, 0) gives atan2(cos 20°, 0) = π/2. With rotation turned off
            // the angle stays 0.
            starRotation = (float)Math.atan2(
                STAR_AXIS_Y * state.sunDirX - STAR_AXIS_X * state.sunDirY,
                state.sunDirZ);
        }

        FloatBuffer elapsedTime = BufferUtil.newFloatBuffer(2);
        elapsedTime.put(world.getSecondsPlayed());
        // Star rotation rides in the y slot of elapsedTime, sharing one uniform with the play-time
        // clock in x.
        elapsedTime.put(starRotation);
        elapsedTime.rewind();

        FloatBuffer starIntensity = BufferUtil.newFloatBuffer(2);
        starIntensity.put(SkloGraphics.skyStarIntensity);
        // Negative Milky Way settings are clamped to 0 before upload.
        starIntensity.put(Math.max(0f, SkloGraphics.skyMilkyWayIntensity)); // milky way intensity
        starIntensity.rewind();

        // Reflection flag, packed into starDensity.y so it needs no extra uniform.
        boolean isReflection = (Object)queue instanceof WaterTextureQueue || queue.isReflection();
        FloatBuffer starDensity = BufferUtil.newFloatBuffer(2);
        starDensity.put(SkloGraphics.skyStarDensity);
        starDensity.put(isReflection ? 1f : 0f); // 1 in reflection passes
        starDensity.rewind();

        ProgramBindings bindings = new ProgramBindings();
        bindMatrix(bindings, skyInvProjectionUniform, projInv.getBuffer());
        bindMatrix(bindings, skyInvViewUniform, viewInv.getBuffer());
        bindFloat(bindings, skySunDirectionUniform, sunDir);
        bindFloat(bindings, skyDayFactorUniform, dayFactor);
        bindFloat(bindings, skyScatteringIntensityUniform, scatter);
        bindFloat(bindings, skySaturationBoostUniform, saturation);
        bindFloat(bindings, skySunsetIntensityUniform, sunset);
        bindFloat(bindings, skyHorizonBandWidthUniform, horizonBand);
        bindFloat(bindings, skyFogColorUniform, fogColor);
        bindFloat(bindings, skyFogIntensityUniform, fogIntensity);
        // FogModel adds its own sky bindings to the same bindings object, so they are applied
        // together with the uniforms bound here.
        FogModel.bindSky(skyProgram, bindings);
        bindFloat(bindings, skyWeatherStateUniform, weather);
        bindFloat(bindings, skyResolutionUniform, resolution);
        bindFloat(bindings, skyElapsedTimeUniform, elapsedTime);
        bindFloat(bindings, skyStarIntensityUniform, starIntensity);
        bindFloat(bindings, skyStarDensityUniform, starDensity);
        // glowScratch is reused for both moons; each result is copied into a fresh buffer, and its
        // fifth value into moonDiscs, before the next glowFor call overwrites it.
        float[] glowScratch = new float[5];
        float[] moonDiscs = new float[2];
        for (int m = 0; m < 2; m++) {
            MoonFX.glowFor(m, glowScratch);
            // Index 4 of the glow result is collected for both moons and sent together as x and y
            // of moonDiscs; indices 0 to 3 become that moon's own glow vec4.
            moonDiscs[m] = glowScratch[4];
            FloatBuffer glow = BufferUtil.newFloatBuffer(4);
            glow.put(glowScratch[0]); glow.put(glowScratch[1]);
            glow.put(glowScratch[2]); glow.put(glowScratch[3]);
            glow.rewind();
            // Moon 0 binds to moonGlow0 and moon 1 to moonGlow1; a missing uniform for either is
            // skipped by bindFloat.
            bindFloat(bindings, m == 0 ? skyMoonGlow0Uniform : skyMoonGlow1Uniform, glow);
        }
        FloatBuffer moonDiscsBuf = BufferUtil.newFloatBuffer(4);
        moonDiscsBuf.put(moonDiscs[0]);
        moonDiscsBuf.put(moonDiscs[1]);
        moonDiscsBuf.put(0f); moonDiscsBuf.put(0f);
        moonDiscsBuf.rewind();
        bindFloat(bindings, skyMoonDiscsUniform, moonDiscsBuf);

        // Fill the caller's primitive with a full-screen quad drawn by the sky program.
        p.texture[0] = null;
        p.vertex = Primitive.staticVertexSquareCentered2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        // Opaque with depth writes on, so later passes such as the clouds are depth-tested against
        // the sky quad.
        p.blendmode = Primitive.BlendMode.OPAQUE;
        p.depthtest = Primitive.TestFunc.LESSEQUAL;
        p.depthwrite = true;
        p.program = skyProgram;
        p.bindings = bindings;
    }

    /**
     * Clouds entry point. Uses the volumetric path when it is enabled, the queue is a
     * {@link SkyQueue} and {@link VolumetricClouds} is ready; otherwise falls back to the flat
     * cloud program.
     */
    public void renderClouds(Queue queue, Sky sky, World world) {
        // Logged before the path is chosen, so the single entry line records which branch the
        // first frame will take.
        if (!loggedRenderCloudsEntry) {
            loggedRenderCloudsEntry = true;
            logger.info("ProceduralSky: renderClouds() reached - useVolumetricClouds=" + SkloGraphics.useVolumetricClouds
                + " queueIsSkyQueue=" + ((Object)queue instanceof SkyQueue)
                + " volumetricReady=" + VolumetricClouds.isReadyNow()
                + " flatCloudReady=" + isCloudReady());
        }
        // All three conditions are needed: volumetric clouds on, a SkyQueue, and VolumetricClouds
        // ready. Any other queue type, including reflection queues, falls through to the flat
        // program.
        if (SkloGraphics.useVolumetricClouds
                && (Object)queue instanceof SkyQueue
                && VolumetricClouds.isReadyNow()) {
            // The volumetric path queues its own work and returns before any FrameState or
            // flat-program bindings are built.
            VolumetricClouds.getInstance().queueFrame(queue, sky, world);
            return;
        }
        // With the volumetric path skipped and the flat program unavailable, no clouds are drawn
        // this frame.
        if (!isCloudReady()) return;
        if (!loggedFirstClouds) {
            loggedFirstClouds = true;
            logger.info("ProceduralSky: renderClouds() invoked");
        }
        FrameState state = new FrameState(sky);

        Matrix proj = queue.getProjectionMatrix();
        Matrix view = queue.getViewMatrix();
        Matrix projInv = new Matrix();
        Matrix viewInv = new Matrix();
        if (proj != null) proj.invert(projInv); else projInv.identity();
        if (view != null) view.invert(viewInv); else viewInv.identity();

        FloatBuffer sunDir = BufferUtil.newFloatBuffer(4);
        sunDir.put(state.sunDirX); sunDir.put(state.sunDirY); sunDir.put(state.sunDirZ); sunDir.put(0f);
        sunDir.rewind();

        FloatBuffer dayFactor = BufferUtil.newFloatBuffer(2);
        dayFactor.put(state.dayFactor); dayFactor.put(0f); dayFactor.rewind();

        FloatBuffer windDir = BufferUtil.newFloatBuffer(2);
        windDir.put(state.windX); windDir.put(state.windY); windDir.rewind();

        FloatBuffer elapsedTime = BufferUtil.newFloatBuffer(2);
        // Unlike the sky pass, the y slot is always 0 here; there is no star rotation for clouds.
        elapsedTime.put(world.getSecondsPlayed()); elapsedTime.put(0f); elapsedTime.rewind();

        FloatBuffer cloudDensity = BufferUtil.newFloatBuffer(2);
        cloudDensity.put(SkloGraphics.skyCloudDensity); cloudDensity.put(0f); cloudDensity.rewind();

        FloatBuffer cloudSpeed = BufferUtil.newFloatBuffer(2);
        cloudSpeed.put(SkloGraphics.skyCloudSpeed); cloudSpeed.put(0f); cloudSpeed.rewind();

        FloatBuffer cloudDarkness = BufferUtil.newFloatBuffer(2);
        cloudDarkness.put(SkloGraphics.skyCloudDarkness); cloudDarkness.put(0f); cloudDarkness.rewind();

        FloatBuffer sunsetWarmth = BufferUtil.newFloatBuffer(2);
        // Uses the vertical sun component from the same FrameState snapshot, so warmth and the sun
        // direction uniform agree.
        sunsetWarmth.put(computeSunsetWarmth(state.sunDirY, world)); sunsetWarmth.put(0f); sunsetWarmth.rewind();

        FloatBuffer cloudNightBrightness = BufferUtil.newFloatBuffer(2);
        cloudNightBrightness.put(SkloGraphics.cloudNightBrightness); cloudNightBrightness.put(0f); cloudNightBrightness.rewind();

        FloatBuffer weather = BufferUtil.newFloatBuffer(4);
        weather.put(state.cloudiness); weather.put(state.foginess); weather.put(state.rain); weather.put(0f);
        weather.rewind();

        FloatBuffer resolution = BufferUtil.newFloatBuffer(2);
        resolution.put(worldRender.getScreenWidth());
        resolution.put(worldRender.getScreenHeight());
        resolution.rewind();

        ProgramBindings bindings = new ProgramBindings();
        bindMatrix(bindings, cloudInvProjectionUniform, projInv.getBuffer());
        bindMatrix(bindings, cloudInvViewUniform, viewInv.getBuffer());
        bindFloat(bindings, cloudSunDirectionUniform, sunDir);
        bindFloat(bindings, cloudDayFactorUniform, dayFactor);
        bindFloat(bindings, cloudWindDirUniform, windDir);
        bindFloat(bindings, cloudElapsedTimeUniform, elapsedTime);
        bindFloat(bindings, cloudDensityUniform, cloudDensity);
        bindFloat(bindings, cloudSpeedUniform, cloudSpeed);
        bindFloat(bindings, cloudDarknessUniform, cloudDarkness);
        bindFloat(bindings, cloudSunsetWarmthUniform, sunsetWarmth);
        bindFloat(bindings, cloudNightBrightnessUniform, cloudNightBrightness);
        bindFloat(bindings, cloudWeatherStateUniform, weather);
        bindFloat(bindings, cloudResolutionUniform, resolution);

        // Alpha-blended full-screen quad without depth writes.
        Primitive p = queue.reservePrimitive();
        p.texture[0] = null;
        p.vertex = Primitive.staticVertexSquareCentered2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.blendmode = Primitive.BlendMode.ALPHABLEND;
        p.depthtest = Primitive.TestFunc.LESSEQUAL;
        // The blended cloud quad leaves depth as the sky pass wrote it, so pixels behind it are
        // not hidden from later depth tests.
        p.depthwrite = false;
        p.program = cloudProgram;
        p.bindings = bindings;
        // Queued with a null second argument; the primitive carries all its state, including
        // program and bindings.
        queue.queue(p, null);
    }
}
