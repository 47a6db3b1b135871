/*
 * Drives a custom moon shader and tracks eclipse and halo data taken from each drawn moon. preload
 * must run first: it loads the program once and caches its uniform handles, and applyMoonMaterial
 * does nothing until that load has succeeded. Each applyMoonMaterial call builds the MVP, decodes
 * the sun direction from the primitive's colour, and computes the fade, the eclipse overlap and
 * the lit fraction. It binds them and swaps the program onto the primitive. It also writes
 * per-moon sun cover and halo state into shared arrays under locks. sunEclipseVisibility and
 * glowFor read these back and treat anything older than one second as absent, while a console
 * command arms a debug eclipse that applyDebugEclipse uses to move a moon.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.sky.Planet;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * Replaces the vanilla moon rendering with {@code program.modMoon}, which shades the moon disc
 * against the sun direction. If the program fails to load, moons keep their vanilla rendering.
 *
 * Uniforms: mvp, color = (tintR, tintG, tintB, alpha), litFraction = (lit, brightness),
 * sunLocal = (lx, ly, lz local sun dir, moon altitude), tex0 (unit 0), tex1 (unit 1).
 */
public class MoonFX {

    static Logger logger = Logger.getLogger(MoonFX.class.getName());
    /**
     * Guards the one-time info log on the first applyMoonMaterial call.
     */
    private static volatile boolean loggedFirst = false;
    /**
     * Set before the load is tried, so a failed load is never retried and applyMoonMaterial leaves
     * primitives untouched from then on.
     */
    private static volatile boolean loadAttempted = false;
    private static volatile boolean loadFailed = false;

    /** The custom moon program; swapped onto the moon primitive when applying the moon material. */
    private static Program moonProgram;
    /**
     * Handles cached by preload; any may be null if the program lacks that uniform, in which case
     * bindFloat and bindMatrix skip it.
     */
    private static Uniform uMvp;
    private static Uniform uColor;
    private static Uniform uLitFraction;
    private static Uniform uSunLocal;
    private static Uniform uTex0;
    private static Uniform uTex1;

    /** Number of moons whose halo state is published for the atmosphere. */
    static final int GLOW_MOONS = 2;

    /** Per-moon halo state published by applyMoonMaterial. Direction is the unit vector towards the
     * moon, strength is 0..1, discRadius is the moon disc's angular radius (rad); the update time
     * lets readers ignore a moon that has not been drawn recently. */
    private static final float[][] glowDir = new float[GLOW_MOONS][3];
    /**
     * Indexed by moon index; all four halo arrays are written and read together under the glowDir
     * lock, so a reader never sees a half-updated moon.
     */
    private static final float[] glowStrength = new float[GLOW_MOONS];
    private static final float[] discRadius = new float[GLOW_MOONS];
    private static final long[] glowUpdatedNanos = new long[GLOW_MOONS];

    /** How much of the sun's disc each moon covers (0..1); entries older than a second are ignored. */
    private static final int MAX_MOONS = 8;
    /**
     * Indexed by moonIndex and guarded by the sunCover lock; a zero timestamp marks a slot that
     * was never written.
     */
    private static final float[] sunCover = new float[MAX_MOONS];
    private static final long[] sunCoverNanos = new long[MAX_MOONS];

    /** Fraction of the sun sprite's extent that is the visible disc. */
    private static final float SUN_DISC_FRACTION = 0.8f;
    /** Moon brightness at full day; rises to 1 at full night. */
    private static final float DAY_BRIGHTNESS = 0.6f;

    /**
     * Console target for debug command replies; while it is null, printToConsole drops its
     * messages.
     */
    public static HeadsUpDisplay headsUpDisplay;

    public static void preload() {
        if (loadAttempted) return;
        loadAttempted = true;
        // Uniform lookups run only when the program loaded; the log line then reports which of the
        // main handles were found.
        try {
            moonProgram = Program.load("program.modMoon");
            if (moonProgram != null) {
                uMvp = moonProgram.getUniformByName("mvp");
                uColor = moonProgram.getUniformByName("color");
                uLitFraction = moonProgram.getUniformByName("litFraction");
                uSunLocal = moonProgram.getUniformByName("sunLocal");
                uTex0 = moonProgram.getUniformByName("tex0");
                uTex1 = moonProgram.getUniformByName("tex1");
            } else {
                loadFailed = true;
            }
            logger.info("MoonFX: program.modMoon loaded=" + (moonProgram != null)
                    + " mvp=" + (uMvp != null) + " color=" + (uColor != null)
                    + " litFraction=" + (uLitFraction != null));
        } catch (Exception e) {
            logger.severe("MoonFX: failed to load program.modMoon, moons keep vanilla rendering: " + e);
            e.printStackTrace();
            loadFailed = true;
        }
    }

    /** Copies moon {@code index}'s halo state into {@code out} (length 5): x,y,z = unit dir to the
     * moon, strength 0..1, disc radius in rad. Stale or unset entries come back with zero strength. */
    static void glowFor(int index, float[] out) {
        synchronized (glowDir) {
            // An entry is fresh only if it was written (non-zero time) within the last second; an
            // index of GLOW_MOONS or above is never fresh.
            boolean fresh = index < GLOW_MOONS
                    && System.nanoTime() - glowUpdatedNanos[index] < 1_000_000_000L
                    && glowUpdatedNanos[index] != 0L;
            // A stale entry comes back as direction (0,1,0), straight up, with zero strength and
            // radius, so a reader can use it without a separate check.
            out[0] = fresh ? glowDir[index][0] : 0f;
            out[1] = fresh ? glowDir[index][1] : 1f;
            out[2] = fresh ? glowDir[index][2] : 0f;
            out[3] = fresh ? glowStrength[index] : 0f;
            out[4] = fresh ? discRadius[index] : 0f;
        }
    }

    /** Debug-eclipse target: the moon that is forced to cross the sun, and its pass period. */
    public static volatile int debugEclipseMoon = -1;
    /**
     * Pass period in seconds, set by handleDebugCommand; applyDebugEclipse never uses less than 5.
     */
    private static volatile float debugEclipseSeconds = 60f;
    /**
     * Reset each time the eclipse is armed, so the loop restarts at u=0 with the moon clear of the
     * sun.
     */
    private static volatile long debugEclipseStartNanos = 0L;

    /**
     * Debug eclipse: moves the moon so it crosses the sun's disc side to side on a loop, taking
     * {@code debugEclipseSeconds} per pass, so the solar eclipse path can be checked in-game.
     */
    public static void applyDebugEclipse(Transform sunTransform, Transform moonTransform, Matrix moonMatrix,
            Primitive moonPrimitive, float sunSize, float moonSize) {
        if (sunTransform == null || moonTransform == null || moonMatrix == null) {
            return;
        }
        Vector3f sun = sunTransform.translation;
        float sLen = (float) Math.sqrt(sun.x * sun.x + sun.y * sun.y + sun.z * sun.z);
        // A sun at the origin has no direction to aim along, so the moon is left where it is.
        if (sLen < 1e-5f) {
            return;
        }
        float sx = sun.x / sLen, sy = sun.y / sLen, sz = sun.z / sLen;
        // Side-to-side axis: cross(sunDir, worldUp) keeps the path in the horizontal plane.
        float bx = -sz, bz = sx;
        float bLen = (float) Math.sqrt(bx * bx + bz * bz);
        if (bLen < 1e-4f) {
            bx = 1f;
            bz = 0f;
            bLen = 1f;
        }
        bx /= bLen;
        bz /= bLen;
        // Angular radii of the visible sun disc and the moon disc.
        float rSun = (float) Math.atan(sunSize * 0.3f * SUN_DISC_FRACTION / 3.0f);
        // Same form as applyMoonMaterial's disc radius, atan(scale * 0.92 / distance), using the
        // distance 7 and the scale moonSize * 0.7 (dist / 10) applied below.
        float rDisc = (float) Math.atan(moonSize * 0.7f * 0.92f / 7.0f);
        // Half-path: the disc slides from fully clear on one side, through centre, to the other side.
        float thetaMax = 1.6f * (rSun + rDisc);
        float period = Math.max(5f, debugEclipseSeconds);
        float phase = ((System.nanoTime() - debugEclipseStartNanos) / 1e9f) % period;
        float u = phase / period;                 // 0..1 across the loop
        // Because b is perpendicular to s, s + b·tan(theta) sits exactly theta from the sun. At
        // u=0 theta is +thetaMax, at u=0.5 it is 0 and the moon is centred on the sun, and as u
        // nears 1 it nears -thetaMax before jumping back.
        float tanT = (float) Math.tan(thetaMax * (1f - 2f * u)); // centred at u=0.5
        float mx = sx + bx * tanT;
        float my = sy;
        float mz = sz + bz * tanT;
        float mLen = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        mx /= mLen;
        my /= mLen;
        mz /= mLen;
        float dist = 7.0f;
        moonTransform.translation.x = mx * dist;
        moonTransform.translation.y = my * dist;
        moonTransform.translation.z = mz * dist;
        // Rotate the quad's +Z axis onto the moon direction; the anti-parallel case gets a half turn.
        float vx = -my, vy = mx;
        float vLen = (float) Math.sqrt(vx * vx + vy * vy);
        if (mz < -0.99f) {
            moonTransform.rotation.fromAngles((float) Math.PI, 0f, 0f);
        } else if (mz < 0.99f && vLen > 1e-6f) {
            float a = (float) Math.acos(mz);
            moonTransform.rotation.fromAxisAngle(new Vector3f(vx / vLen, vy / vLen, 0f), a);
        } else {
            moonTransform.rotation.identity();
        }
        // Scale moonSize * 0.7 at distance 7 keeps the disc's angular size equal to rDisc above.
        moonMatrix.fromTransformAndScale(moonTransform, moonSize * (dist / 10f));
        // Fixed debug colour for the forced moon.
        if (moonPrimitive != null) {
            // If this primitive then goes through applyMoonMaterial, this colour decodes to local
            // light (0, 0, -1), which gives a lit fraction of 0.
            moonPrimitive.setColor(0.5f, 0.5f, 0f, 1f);
        }
    }

    /** {@code eclipse [moonIndex] [seconds]} handler. With a moon index (0-3) it arms the debug
     * eclipse on that moon; without one it turns an armed eclipse off, or arms the default moon.
     * Returns false for any other command. */
    public static boolean handleDebugCommand(String command, String[] parameters) {
        if (!command.equalsIgnoreCase("eclipse")) {
            return false;
        }
        // parameters[0] is the command word itself; the moon index and seconds follow it.
        int moonIdx = 1;
        float seconds = 60f;
        // hasNumber means a moon index was given; a bare eclipse leaves moonIdx at the default 1
        // and seconds at 60.
        boolean hasNumber = parameters != null && parameters.length > 1;
        try {
            if (hasNumber) {
                moonIdx = Integer.parseInt(parameters[1]);
            }
            if (parameters != null && parameters.length > 2) {
                seconds = Float.parseFloat(parameters[2]);
            }
        } catch (NumberFormatException e) {
            printToConsole("Usage: eclipse [moon 0-3] [seconds per pass]");
            return true;
        }
        // A bare eclipse toggles: it disarms an armed eclipse, and otherwise falls through and
        // arms moon 1.
        if (!hasNumber && debugEclipseMoon >= 0) {
            debugEclipseMoon = -1;
            printToConsole("Eclipse debug: off (moons back on their vanilla orbits)");
            return true;
        }
        if (moonIdx < 0 || moonIdx > 3) {
            printToConsole("Eclipse debug: moon must be 0-3 (0 Jackal, 1 Valrei, 2 Seris, 3 Haven)");
            return true;
        }
        // The period is stored as given; zero or negative values are raised to 5 s when applied.
        debugEclipseSeconds = seconds;
        debugEclipseStartNanos = System.nanoTime();
        debugEclipseMoon = moonIdx;
        printToConsole("Eclipse debug: moon " + moonIdx + " crosses the sun every " + seconds
                + "s (needs the sun above the horizon). Type eclipse again to stop.");
        return true;
    }

    private static void printToConsole(String msg) {
        if (headsUpDisplay != null) {
            headsUpDisplay.consoleOutput(msg);
        }
    }

    /** 0..1: how much of the sun remains visible given the moons covering it (1 = clear, 0 = total
     * eclipse). The largest recent cover wins; entries older than a second are ignored. */
    public static float sunEclipseVisibility() {
        // Example: covers of 0.3 and 0.8 both written within the last second give 1 - 0.8 = 0.2;
        // with no fresh entries the result is 1.
        float maxCover = 0f;
        long now = System.nanoTime();
        synchronized (sunCover) {
            for (int i = 0; i < MAX_MOONS; i++) {
                if (sunCoverNanos[i] != 0L && now - sunCoverNanos[i] < 1_000_000_000L) {
                    maxCover = Math.max(maxCover, sunCover[i]);
                }
            }
        }
        return 1f - maxCover;
    }

    /** Intersection area of two angular discs (rad) whose centres are {@code d} apart. */
    private static float discOverlap(float r1, float r2, float d) {
        // Centres at least r1 + r2 apart: the discs do not meet.
        if (d >= r1 + r2) {
            return 0f;
        }
        float rMin = Math.min(r1, r2);
        // One disc lies wholly inside the other, so the overlap is the smaller disc's area; for
        // example r1=2, r2=1, d=0.5 gives pi.
        if (d <= Math.abs(r1 - r2)) {
            return (float) (Math.PI * rMin * rMin);
        }
        // Partial overlap uses the lens formula. Each a is the half-angle at one centre from the
        // law of cosines, clamped to [-1, 1] against rounding, and 0.5·sqrt(k) is the kite spanned
        // by the two centres and the two crossing points. Example: r1=r2=1, d=1 gives 2·(pi/3) -
        // 0.866 ≈ 1.228.
        double a1 = Math.acos(Math.max(-1.0, Math.min(1.0, (d * d + r1 * r1 - r2 * r2) / (2.0 * d * r1))));
        double a2 = Math.acos(Math.max(-1.0, Math.min(1.0, (d * d + r2 * r2 - r1 * r1) / (2.0 * d * r2))));
        double k = (-d + r1 + r2) * (d + r1 - r2) * (d - r1 + r2) * (d + r1 + r2);
        return (float) (r1 * r1 * a1 + r2 * r2 * a2 - 0.5 * Math.sqrt(Math.max(0.0, k)));
    }

    private static void bindFloat(ProgramBindings bindings, Uniform uniform, FloatBuffer value) {
        if (uniform == null) {
            return;
        }
        bindings.bindUniformFloat(uniform, value);
    }

    private static void bindMatrix(ProgramBindings bindings, Uniform uniform, FloatBuffer value) {
        if (uniform == null) {
            return;
        }
        // Unlike bindFloat, the matrix binding object is created from the uniform's location,
        // dimension and type, and the buffer is attached to it afterwards.
        ProgramBindings.UniformBindingFloat ubf = bindings.bindUniformMatrix(uniform.getLocation(),
                uniform.getDimension(), uniform.getType());
        ubf.values = value;
    }

    /**
     * Swaps the moon primitive's program to {@code program.modMoon} and binds this frame's uniforms.
     * {@code tintR/G/B} is the moon's colour tint. No-op if the shader failed to load.
     */
    public static void applyMoonMaterial(Primitive primMoon, Queue queue, Matrix modelMatrix,
                                         Matrix sunMatrix, Sky sky, Planet moonPlanet,
                                         float tintR, float tintG, float tintB,
                                         int moonIndex) {
        // Covers both a failed load and preload not having run yet.
        if (loadFailed || moonProgram == null) {
            return;
        }
        if (!loggedFirst) {
            loggedFirst = true;
            logger.info("MoonFX: applying custom moon shader");
        }

        Matrix proj = queue.getProjectionMatrix();
        Matrix view = queue.getViewMatrix();
        Matrix mvp;
        // MVP = projection × view × model. Without the projection or view the model matrix is used
        // alone; without a model matrix the method returns and the primitive keeps its program.
        if (proj != null && view != null && modelMatrix != null) {
            Matrix pv = new Matrix();
            proj.mult(view, pv);
            mvp = new Matrix();
            pv.mult(modelMatrix, mvp);
        } else {
            if (modelMatrix == null) return;
            mvp = modelMatrix;
        }
        float[] mvpArr = new float[16];
        mvp.get(mvpArr);
        FloatBuffer mvpBuf = BufferUtil.newFloatBuffer(16);
        mvpBuf.put(mvpArr);
        // rewind puts the position back to 0 so the binding reads all 16 values from the start;
        // the other buffers below are rewound for the same reason.
        mvpBuf.rewind();

        // Local light direction encoded in the primitive's colour (local = 2*rgb - 1).
        float lx = primMoon.r * 2f - 1f;
        float ly = primMoon.g * 2f - 1f;
        float lz = primMoon.b * 2f - 1f;
        float nl = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        if (nl > 0.0001f) { lx /= nl; ly /= nl; lz /= nl; } else { lx = 0f; ly = 0f; lz = 1f; }
        // lz=1 gives lit 1, lz=0 gives 0.5, and lz=-1 gives 0.
        float litVal = (1f + lz) * 0.5f;

        // Unit direction to the moon from the model matrix translation, and the disc's angular
        // radius from the matrix scale.
        float mdx = 0f, mdy = 1f, mdz = 0f, discR = 0f;
        float[] m = null;
        if (modelMatrix != null) {
            m = new float[16];
            modelMatrix.get(m);
            // m[12..14] is read as the translation and the length of m[0..2] as the scale. At
            // distance 7 and scale 0.7, discR = atan(0.7 * 0.92 / 7) ≈ 0.092 rad. Near the origin
            // the direction stays (0,1,0) and discR stays 0, which skips the eclipse step.
            mdx = m[12]; mdy = m[13]; mdz = m[14];
            float d = (float) Math.sqrt(mdx * mdx + mdy * mdy + mdz * mdz);
            if (d > 1e-5f) {
                mdx /= d; mdy /= d; mdz /= d;
                float scale = (float) Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
                discR = (float) Math.atan(scale * 0.92f / d);
            }
        }
        float fogFade = SkloGraphics.computeCelestialFogFade(mdy);
        // fade is used again below: the eclipse step can raise it, and it scales the halo
        // strength.
        float fade = SkloGraphics.computeMoonFade(sky.getDayFactor()) * fogFade;

        float night = SkloGraphics.computeMoonNight(sky.getDayFactor());

        // Solar eclipse: how far this moon occludes the sun, and the fraction of the sun's disc it covers.
        float eclipseOcclude = 0f;
        // Runs only with a usable moon position, a sun matrix and an index that fits sunCover;
        // otherwise this moon's cover slot is not refreshed and ages out after a second.
        if (m != null && sunMatrix != null && discR > 0f && moonIndex >= 0 && moonIndex < MAX_MOONS) {
            float[] sm = new float[16];
            sunMatrix.get(sm);
            float sunDist = (float) Math.sqrt(sm[12] * sm[12] + sm[13] * sm[13] + sm[14] * sm[14]);
            float blocked = 0f;
            if (sunDist > 1e-5f) {
                float sd = (float) Math.sqrt(sm[0] * sm[0] + sm[1] * sm[1] + sm[2] * sm[2]);
                float sunR = (float) Math.atan(sd * SUN_DISC_FRACTION / sunDist);
                float dot = (mdx * sm[12] + mdy * sm[13] + mdz * sm[14]) / sunDist;
                // sep is the angle between the moon and sun directions, taken from their dot
                // product clamped to [-1, 1].
                float sep = (float) Math.acos(Math.max(-1f, Math.min(1f, dot)));
                // Smoothstep from first contact towards the centre so the occlusion ramps in gradually.
                float startAlpha = discR + sunR;
                // tt rises from 0 at sep = discR + 2·sunR to 1 at sep = discR + sunR, where the
                // discs first touch, and smoothstep then eases it. Example with sunR = discR =
                // 0.01: sep 0.03 gives 0, sep 0.025 gives 0.5, and sep 0.02 or less gives 1.
                float tt = Math.max(0f, Math.min(1f, (startAlpha + sunR - sep) / sunR));
                eclipseOcclude = tt * tt * (3f - 2f * tt);
                // An occluding moon's halo fade is kept at least as high as its occlusion, still
                // scaled by the fog fade.
                fade = Math.max(fade, eclipseOcclude * fogFade);
                // Overlap over the sun disc's area is the covered fraction; a moon larger than the
                // sun and centred on it gives pi·sunR² / (pi·sunR²) = 1.
                blocked = discOverlap(sunR, discR, sep) / (float) (Math.PI * sunR * sunR);
            }
            synchronized (sunCover) {
                // If the sun distance is near zero, blocked stays 0 but the slot is still stamped
                // as fresh.
                sunCover[moonIndex] = Math.min(1f, blocked);
                sunCoverNanos[moonIndex] = System.nanoTime();
            }
        }

        // color = (tint, alpha): alpha follows the night visibility, or the eclipse occlusion when larger.
        FloatBuffer colorBuf = BufferUtil.newFloatBuffer(4);
        colorBuf.put(tintR);
        colorBuf.put(tintG);
        colorBuf.put(tintB);
        float maxOpacity = SkloGraphics.useMoonDayNightFade ? SkloGraphics.moonMaxOpacity : 1f;
        // Example: fogFade 1, night 0.5, maxOpacity 1 and eclipseOcclude 0.8 give alpha 0.8, so
        // the occlusion outweighs the night term.
        float occlusion = fogFade * Math.max(night * maxOpacity, eclipseOcclude);
        colorBuf.put(Math.max(0f, Math.min(1f, occlusion)));
        colorBuf.rewind();

        // litFraction = (lit fraction, brightness).
        float brightness = fogFade * maxOpacity * (DAY_BRIGHTNESS + (1f - DAY_BRIGHTNESS) * night);
        FloatBuffer litBuf = BufferUtil.newFloatBuffer(2);
        litBuf.put(litVal);
        litBuf.put(brightness);
        litBuf.rewind();

        // sunLocal.xyz = local sun direction; sunLocal.w = moon altitude (y of its direction).
        FloatBuffer sunLocalBuf = BufferUtil.newFloatBuffer(4);
        sunLocalBuf.put(lx);
        sunLocalBuf.put(ly);
        sunLocalBuf.put(lz);
        sunLocalBuf.put(mdy);
        sunLocalBuf.rewind();

        ProgramBindings bindings = new ProgramBindings();
        bindMatrix(bindings, uMvp, mvpBuf);
        bindFloat(bindings, uColor, colorBuf);
        bindFloat(bindings, uLitFraction, litBuf);
        bindFloat(bindings, uSunLocal, sunLocalBuf);
        // tex0 samples texture unit 0 and tex1 samples unit 1.
        if (uTex0 != null) {
            bindings.bindUniformSampler(uTex0.getLocation(), 0);
        }
        if (uTex1 != null) {
            bindings.bindUniformSampler(uTex1.getLocation(), 1);
        }
        // Publish this moon's halo state; strength follows the lit phase, the fade and the horizon.
        if (moonIndex >= 0 && moonIndex < GLOW_MOONS) {
            synchronized (glowDir) {
                glowDir[moonIndex][0] = mdx;
                glowDir[moonIndex][1] = mdy;
                glowDir[moonIndex][2] = mdz;
                // rise ramps from 0 at mdy = -0.03 to 1 at mdy = 0.05 across the horizon. Example:
                // litVal 0.5, fade 1 and rise 1 give strength 0.5^1.5 ≈ 0.354.
                float rise = Math.max(0f, Math.min(1f, (mdy + 0.03f) / 0.08f));
                glowStrength[moonIndex] = (float) Math.pow(litVal, 1.5) * fade * rise;
                discRadius[moonIndex] = discR;
                glowUpdatedNanos[moonIndex] = System.nanoTime();
            }
        }

        // ALWAYS passes every fragment at the alpha test, which leaves transparency to the
        // shader's alpha. Program and bindings are set last, so the earlier returns leave the
        // primitive unchanged.
        primMoon.alphatest = Primitive.TestFunc.ALWAYS;
        primMoon.alphaval = 0.0f;
        primMoon.program = moonProgram;
        primMoon.bindings = bindings;
    }
}
