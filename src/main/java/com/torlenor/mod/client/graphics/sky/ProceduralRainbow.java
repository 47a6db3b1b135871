/*
 * Draws a rainbow arc over the sky as one fullscreen quad, fading it in and out smoothly. preload
 * must run first: it loads the shader, its uniforms and the world renderer, and any failure turns
 * every later draw into a no-op. Each frame, markPending sets a per-thread flag. The next
 * renderPending call clears it, computes a target strength from weather, sun and per-event hash
 * values, eases the shared static strength towards it, and queues the quad with its uniform
 * bindings. handleDebugCommand toggles a forced bow and bumps the seed that gives each forced bow
 * its own look.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.WaterTextureQueue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * A procedural rainbow drawn as a fullscreen pass over the sky with program.modRainbow.
 *
 * <p>Appearance only. A frame becomes a candidate through {@link #markPending}; whether
 * the bow shows is decided every frame in {@link #renderPending} from the rain, the sun
 * elevation, fog and cloudiness, and the result fades in and out smoothly. Reflection
 * passes are skipped.</p>
 *
 * <p>The tunable values are the {@code SkloGraphics.rainbow*} properties:
 * rainbowMinSunElevation (degrees), rainbowIntensity and rainbowSaturation.</p>
 *
 * <p>Debug: the command {@code rainbow} toggles a forced rainbow with a fresh random
 * look; turning it off prints the natural requirements to the console.</p>
 */
public class ProceduralRainbow {
    static Logger logger = Logger.getLogger(ProceduralRainbow.class.getName());

    /**
     * loadAttempted makes preload run at most once; loadFailed then makes renderPending return at
     * once.
     */
    private static volatile boolean loadAttempted = false;
    private static volatile boolean loadFailed = false;
    private static volatile boolean loggedFirstRender = false;

    /**
     * Set only by preload. Any uniform the program lacks stays null and is skipped by bindFloat
     * and bindMatrix, so the draw still goes ahead without it.
     */
    private static Program program;
    private static Uniform uInvProjection;
    private static Uniform uInvView;
    private static Uniform uSunDirection;
    private static Uniform uSunTint;
    private static Uniform uResolution;
    private static Uniform uParams;
    private static Uniform uParams2;

    /**
     * Both taken from CellRenderable.world in preload; renderPending needs worldRender for the
     * screen size and returns early while it is null.
     */
    private static WorldRender worldRender;
    private static World world;

    /** Debug force switch, toggled by the {@code rainbow} command. */
    public static volatile boolean debugForce = false;

    /**
     * Bumped on every debug toggle that turns the rainbow on. It is folded into the
     * effect seed, so every forced rainbow gets a different look.
     */
    private static volatile long debugEvent = 0L;

    /** Lets the debug handler print to the console. */
    public static HeadsUpDisplay headsUpDisplay;

    /** Per-thread flag set by markPending and consumed by the next renderPending. */
    private static final ThreadLocal<boolean[]> PENDING = new ThreadLocal<boolean[]>() {
        @Override
        protected boolean[] initialValue() {
            // A one-element array is a mutable holder, so markPending and renderPending can flip
            // the flag without calling set on the ThreadLocal.
            return new boolean[1];
        }
    };

    /** Smoothed on-screen strength, so the arcs fade in and out instead of popping. */
    private static float shown = 0f;
    /**
     * Zero means no frame has been timed yet, so the first fade step uses dt 0 and leaves shown
     * unchanged. shown and lastNanos are static and shared by every thread, unlike the pending
     * flag.
     */
    private static long lastNanos = 0L;
    /**
     * Origin for the shader time and for the slow breathing; only differences from it are used, so
     * its absolute value is meaningless.
     */
    private static final long START_NANOS = System.nanoTime();

    /** Fade time, real seconds. */
    private static final float FADE_SECONDS = 4.0f;

    /**
     * Loads program.modRainbow and looks up its uniforms. Any failure disables the
     * rainbow. Idempotent.
     */
    public static void preload() {
        if (loadAttempted) return;
        loadAttempted = true;
        try {
            // Uniforms are looked up only when the program loaded; a null program sets loadFailed
            // instead.
            program = Program.load("program.modRainbow");
            if (program != null) {
                uInvProjection = program.getUniformByName("invProjectionMatrix");
                uInvView = program.getUniformByName("invViewMatrix");
                uSunDirection = program.getUniformByName("sunDirection");
                uSunTint = program.getUniformByName("sunTint");
                uResolution = program.getUniformByName("resolution");
                uParams = program.getUniformByName("params");
                uParams2 = program.getUniformByName("params2");
                // CellRenderable.world is the static current game world
                world = CellRenderable.world;
                // If the world is null this throws, and the catch below sets loadFailed, so no
                // rainbow is ever drawn.
                worldRender = world.getWorldRenderer();
            } else {
                loadFailed = true;
            }
            // Logs which optional uniforms were found, because a missing one is skipped silently
            // at bind time.
            logger.info("ProceduralRainbow: program.modRainbow loaded=" + (program != null)
                    + " params=" + (uParams != null)
                    + " params2=" + (uParams2 != null)
                    + " sunTint=" + (uSunTint != null));
        } catch (Exception e) {
            logger.severe("ProceduralRainbow: failed to load program.modRainbow, no rainbow will be drawn: " + e);
            e.printStackTrace();
            loadFailed = true;
        }
    }

    /**
     * Marks the current frame as a rainbow candidate on this thread. The flag is
     * consumed by the next {@link #renderPending} call.
     */
    public static void markPending() {
        PENDING.get()[0] = true;
    }
    /**
     * Composites the rainbow over the already drawn sky. Always clears the pending
     * flag; skips reflection passes and draws nothing while the smoothed strength is
     * faded out.
     */
    public static void renderPending(Queue queue, Sky sky) {
        boolean[] flag = PENDING.get();
        boolean pending = flag[0];
        // The flag is cleared before any early return, so a mark can never leak into a later
        // frame, including reflection passes.
        flag[0] = false;

        // Skip reflection passes.
        if ((Object) queue instanceof WaterTextureQueue || queue.isReflection()) return;
        // One failed load disables the effect for good, because preload never retries once
        // loadAttempted is set.
        if (loadFailed || program == null || worldRender == null || sky == null) return;

        ProceduralSky.FrameState state = new ProceduralSky.FrameState(sky);
        float sunX = state.sunDirX;
        float sunY = state.sunDirY;
        float sunZ = state.sunDirZ;

        // Debug: with the sun too low or too high for a bow, use a virtual sun at
        // 20 degrees elevation on the real sun's azimuth.
        boolean debugForce = ProceduralRainbow.debugForce;
        // sunY is the sine of the elevation, so the debug window 0.20 to 0.45 is about 11.5 to
        // 26.7 degrees. Outside it the sun is replaced.
        boolean forceLift = debugForce && (sunY < 0.20f || sunY > 0.45f);
        if (forceLift) {
            // Length of the sun direction's horizontal part. Dividing by it gives a unit azimuth,
            // which is then rescaled to cos(20°) ≈ 0.94 with sin(20°) ≈ 0.34 as the height.
            float horiz = (float) Math.sqrt(sunX * sunX + sunZ * sunZ);
            float awayX = horiz > 1.0e-4f ? sunX / horiz : 0.0f;
            // With the sun straight up or down there is no azimuth, so the fallback is -Z.
            float awayZ = horiz > 1.0e-4f ? sunZ / horiz : -1.0f;
            float rad = (float) Math.toRadians(20.0);
            sunX = awayX * (float) Math.cos(rad);
            sunY = (float) Math.sin(rad);
            sunZ = awayZ * (float) Math.cos(rad);
        }

        long wallNanos = System.nanoTime();
        // Real seconds since class load, not game time, so the breathing and shader time run even
        // while game time is paused.
        float gTime = (wallNanos - START_NANOS) * 1.0e-9f;

        // Per-event seed: stable for one morning or evening of game time. Debug
        // forces use the toggle counter instead.
        long eventId = debugForce ? (-1L - debugEvent) : eventId();

        // Per-event variations, constant for one bow.
        float hPair = hash(eventId, 0);
        float hWidth = hash(eventId, 1);
        float hPatch = hash(eventId, 4);
        float hReopen = hash(eventId, 5);

        // Target strength: rain, the sun elevation window, fog, gaps in the clouds,
        // a per-event character and a slow breathing.
        float target;
        if (debugForce) {
            target = 1f;
        } else if (pending) {
            // The rain level is capped at 0.25 and rescaled to 0..1. For example, presence 1 with
            // level 0.1 gives 0.4, and any level of 0.25 or more gives full strength.
            float rainK = RainState.presence()
                    * clamp(RainState.level(), 0.0f, 0.25f) / 0.25f;
            // Fades in above the configured minimum sun elevation and out again
            // when the sun climbs too high.
            float minElevation = Math.max(0.0f, SkloGraphics.rainbowMinSunElevation);
            // The ramp runs from sin(min) to sin(min+5°), in sine-of-elevation units like sunY.
            // With min 5 that is about 0.087 to 0.174. The second factor fades the bow out between
            // 0.559 and 0.643, about 34 to 40 degrees.
            float elev = smoothstep(
                    (float) Math.sin(Math.toRadians(minElevation)),
                    (float) Math.sin(Math.toRadians(minElevation + 5.0f)),
                    sunY)
                    * (1.0f - smoothstep(0.559f, 0.643f, sunY));
            // No fade below foginess 0.35; the bow is fully gone at 0.9.
            float open = 1.0f - smoothstep(0.35f, 0.9f, state.foginess);
            // A bow needs breaks in the clouds to show: heavy cloudiness cuts it.
            float spotsOk = 1.0f - smoothstep(0.62f, 0.75f, state.cloudiness);
            // Per-event character: a weak event peaks at 0.55 of a strong one.
            float pair = 0.55f + 0.45f * hPair;
            // Swings between 0.8 and 1.0 over 2π/0.05236 ≈ 120 real seconds. hReopen offsets the
            // phase per event.
            float slow = 0.80f + 0.20f * (float) Math.sin(gTime * 0.05235987755982988d + hReopen * 6.283f);
            target = rainK * elev * open * spotsOk * pair * slow;
        } else {
            target = 0f;
        }

        // Exponential approach, independent of frame rate.
        float dt = lastNanos == 0L ? 0.0f : clamp((wallNanos - lastNanos) * 1.0e-9f, 0.0f, 0.5f);
        lastNanos = wallNanos;
        // k = 1 − e^(−dt/4). At 60 fps dt ≈ 0.0167 gives k ≈ 0.0042 per frame; about 63% of a
        // target change is reached after 4 s, whatever the frame rate.
        float k = 1.0f - (float) Math.exp(-dt / FADE_SECONDS);
        shown = shown + (target - shown) * k;
        // The 0.02 floor times an intensity of 1 stays above the 0.002 draw cutoff, so the forced
        // bow is queued on the very first frame.
        if (debugForce && shown < 0.02f) {
            // A forced rainbow is visible right away.
            shown = 0.02f;
        }

        // Intensity only scales the drawn strength, not the smoothed state, so changing it takes
        // effect at once without a fade.
        float strength = shown * Math.max(0.0f, SkloGraphics.rainbowIntensity);
        if (strength < 0.002f) return;

        // Logged once per session, for the first frame that actually gets past the strength
        // cutoff.
        if (!loggedFirstRender) {
            loggedFirstRender = true;
            logger.info("ProceduralRainbow: first rainbow drawn - pending=" + pending
                    + " debug=" + debugForce
                    + " rain=" + Weather.getInstance().rain
                    + " sunY=" + state.sunDirY);
        }

        Matrix proj = queue.getProjectionMatrix();
        Matrix view = queue.getViewMatrix();
        // The camera matrices are inverted into fresh Matrix objects and passed as the
        // invProjectionMatrix and invViewMatrix uniforms.
        if (proj == null || view == null) return;

        Matrix invProjection = new Matrix();
        Matrix invView = new Matrix();
        proj.invert(invProjection);
        view.invert(invView);

        // Relative tint: the sun colour normalised to unit luminance and pulled
        // towards white, so a warm low sun warms the arc. Not used for the virtual
        // debug sun.
        float sunTintR = 1.0f;
        float sunTintG = 1.0f;
        float sunTintB = 1.0f;
        if (!forceLift) {
            Color sunColor = new Color();
            sky.getSunColor(sunColor, false);
            // Rec. 709 luminance weights. Dividing each channel by this removes brightness and
            // keeps only the hue.
            float lumaSun = 0.2126f * sunColor.r + 0.7152f * sunColor.g + 0.0722f * sunColor.b;
            if (lumaSun > 0.001f) {
                // Each ratio is clamped to 0..1.6, so a tint channel lies between 0.75 and 1.15.
                // For sun (1.0, 0.6, 0.3), luma ≈ 0.663, which gives a tint of about (1.13, 0.98,
                // 0.86).
                sunTintR = 0.75f + 0.25f * clamp(sunColor.r / lumaSun, 0.0f, 1.6f);
                sunTintG = 0.75f + 0.25f * clamp(sunColor.g / lumaSun, 0.0f, 1.6f);
                sunTintB = 0.75f + 0.25f * clamp(sunColor.b / lumaSun, 0.0f, 1.6f);
            }
        }

        // Per-event arc width and patchiness.
        float width = 0.9f + 0.25f * hWidth;
        float patchiness = 0.1f + 0.3f * hPatch;
        // Negative settings are clamped to 0 here and for intensity, so a bad config value cannot
        // invert the effect.
        float satStretch = Math.max(0.0f, SkloGraphics.rainbowSaturation);

        FloatBuffer invProjectionBuffer = matrixBuffer(invProjection);
        FloatBuffer invViewBuffer = matrixBuffer(invView);
        FloatBuffer sunDirectionBuffer = vec(sunX, sunY, sunZ, 0.0f);
        FloatBuffer sunTintBuffer = vec(sunTintR, sunTintG, sunTintB, 1.0f);
        FloatBuffer resolutionBuffer = BufferUtil.newFloatBuffer(2);
        resolutionBuffer.put(worldRender.getScreenWidth());
        resolutionBuffer.put(worldRender.getScreenHeight());
        // Rewind resets the position to 0 after the puts, so the binding reads the two values from
        // the start.
        resolutionBuffer.rewind();

        ProgramBindings bindings = new ProgramBindings();
        bindMatrix(bindings, uInvProjection, invProjectionBuffer);
        bindMatrix(bindings, uInvView, invViewBuffer);
        bindFloat(bindings, uSunDirection, sunDirectionBuffer);
        bindFloat(bindings, uSunTint, sunTintBuffer);
        bindFloat(bindings, uResolution, resolutionBuffer);
        // params: strength, width, saturation, unused.
        // params2: unused, patchiness, per-event phase, time in seconds.
        bindFloat(bindings, uParams, vec(strength, width, satStretch, 0.0f));
        // The phase is hReopen scaled to 0..10; the last value is the same real-time clock used
        // for the breathing.
        bindFloat(bindings, uParams2, vec(0.0f, patchiness, hReopen * 10.0f, gTime));

        Primitive primitive = queue.reservePrimitive();
        // The alpha-blend base state is copied first, and the explicit fields below then override
        // parts of it.
        primitive.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
        primitive.texture[0] = null;
        primitive.vertex = Primitive.staticVertexSquareCentered2D;
        primitive.type = Primitive.Type.TRIANGLESTRIP;
        // Two triangles in a strip over the centred square cover the full screen.
        primitive.num = 2;
        primitive.blendmode = Primitive.BlendMode.ALPHABLEND;
        primitive.depthtest = Primitive.TestFunc.LESSEQUAL;
        // No depth write, so drawing the rainbow leaves the depth buffer unchanged for later
        // passes.
        primitive.depthwrite = false;
        primitive.program = program;
        primitive.bindings = bindings;
        queue.queue(primitive, null);
    }

    /**
     * Event identity: the game day times two, plus the morning/evening bit from the
     * time of day, derived from world.getWurmTime().
     */
    private static long eventId() {
        // Example: wurmTime 100000 gives day 1 with remainder 13600, which is below 43200, so the
        // id is 2. A second half-day gets the odd id 3. floorDiv and floorMod keep negative times
        // on whole-day boundaries.
        long wurmTime = world != null ? world.getWurmTime() : 0L;
        long day = Math.floorDiv(wurmTime, 86400L);
        boolean afternoon = Math.floorMod(wurmTime, 86400L) >= 43200L;
        return day * 2L + (afternoon ? 1L : 0L);
    }

    /**
     * Stateless splitmix64-style mix of (seed, channel) to a float in [0,1):
     * independent values per channel from one seed, deterministic.
     */
    private static float hash(long seed, int channel) {
        // Seed and channel get different odd multipliers and are summed, so neighbouring seeds and
        // channels start far apart before the xor-shift-multiply rounds.
        long z = seed * -7046029254386353131L + channel * -4658895280553007687L
                + 7146057691288625177L;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        z = z ^ (z >>> 31);
        // The top 24 bits times 2^-24 give at most 16777215/16777216, so the result stays below 1.
        return (z >>> 40) * (1.0f / 16777216.0f);
    }

    // ---- GL buffer helpers ----

    private static FloatBuffer vec(float x, float y, float z, float w) {
        FloatBuffer buf = BufferUtil.newFloatBuffer(4);
        buf.put(x).put(y).put(z).put(w);
        // Rewind so the uniform upload reads from index 0.
        buf.rewind();
        return buf;
    }

    private static FloatBuffer matrixBuffer(Matrix m) {
        float[] data = new float[16];
        // Copies the matrix into a float array first, because the buffer is filled from that
        // array.
        m.get(data);
        FloatBuffer buf = BufferUtil.newFloatBuffer(16);
        buf.put(data);
        buf.rewind();
        return buf;
    }

    private static void bindFloat(ProgramBindings bindings, Uniform uniform, FloatBuffer values) {
        // A uniform the program does not declare is skipped rather than failing the draw.
        if (uniform != null) bindings.bindUniformFloat(uniform, values);
    }

    private static void bindMatrix(ProgramBindings bindings, Uniform uniform, FloatBuffer values) {
        if (uniform == null) return;
        // Matrices get their binding from the uniform's location, dimension and type; the values
        // are attached afterwards to the returned binding.
        ProgramBindings.UniformBindingFloat binding = bindings.bindUniformMatrix(uniform.getLocation(),
                uniform.getDimension(), uniform.getType());
        binding.values = values;
    }

    // ---- tiny math helpers ----

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        // The input is normalised to 0..1 between the edges and clamped. When edge1 is below edge0
        // the curve falls instead of rising.
        float t = clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        // Hermite curve 3t² − 2t³: zero slope at both ends, so fades start and stop smoothly. t =
        // 0.5 gives 0.5.
        return t * t * (3.0f - 2.0f * t);
    }

    /** Prints to the console, ignoring a missing HUD and empty messages. */
    private static void printToConsole(String msg) {
        if (headsUpDisplay != null && msg != null && !msg.isEmpty()) {
            headsUpDisplay.consoleOutput(msg);
        }
    }

    /**
     * Handles the {@code rainbow} command: toggles the forced debug rainbow and
     * reports in the console. Returns false for any other command.
     */
    public static boolean handleDebugCommand(String command, String[] parameters) {
        // The match is case-insensitive and parameters are ignored. false tells the caller the
        // command belongs to someone else.
        if (!command.equalsIgnoreCase("rainbow")) {
            return false;
        }
        // Only the on-switch bumps debugEvent, so switching off and on again gives a new look.
        debugForce = !debugForce;
        if (debugForce) {
            // A fresh event id per toggle gives every forced rainbow its own look.
            debugEvent++;
            printToConsole("Rainbow debug: ON (new random look; face away from the sun). Type rainbow again to stop.");
        } else {
            // The message reads the current rain, temperature and sky cloudiness live. The
            // elevation range printed uses the configured minimum.
            Weather weather = Weather.getInstance();
            printToConsole("Rainbow debug: off. Natural rainbow needs visible rain (now "
                    + weather.rain + "), temperature > 0 (now " + weather.getTemperature()
                    + "), a gap in the clouds (cloudiness now "
                    + RainState.skyCloudiness() + ", none from ~0.7) and the sun "
                    + SkloGraphics.rainbowMinSunElevation + "-40 degrees up inside vanilla's morning/evening window.");
        }
        // true means the command was consumed, in both directions of the toggle.
        return true;
    }
}
