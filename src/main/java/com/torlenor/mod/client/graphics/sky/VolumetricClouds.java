/*
 * Draws the sky's clouds as a ray-marched volume instead of the flat cloud layer. A lazily created
 * singleton loads program.modCloudsRaymarch, binds its uniforms to reusable float buffers and
 * builds one tileable 3D noise volume on the CPU: red holds a Perlin-Worley base shape, green, blue
 * and alpha hold Worley octaves of rising frequency for erosion. queueFrame refreshes the buffers
 * from the sky, the weather and the cloudVol* settings and queues one blended full-screen quad into
 * the sky queue; the shader marches the shell between cloudVolBaseAltitude and cloudVolTopAltitude
 * above a planet of cloudVolPlanetRadius. SunFX samples the same noise volume for its sun
 * visibility march, so both see the same clouds.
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
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Ray-marched volumetric clouds for the sky queue.
 */
public class VolumetricClouds {
    private static final Logger logger = Logger.getLogger(VolumetricClouds.class.getName());

    /** Edge length of the noise volume in texels; the volume tiles in all three axes. */
    private static final int NOISE_SIZE = 64;
    /** Texture unit of the noise volume while the cloud quad is drawn, the same one SunFX uses. */
    private static final int NOISE_UNIT = 4;

    /**
     * volatile so isReadyNow, which may run on another thread than the one that built the
     * instance, never sees a half-built object.
     */
    private static volatile VolumetricClouds instance;

    /**
     * Builds the instance on first use. The constructor needs a GL context and a loaded world; a
     * failure throws, and ProceduralSky then turns the volumetric path off.
     */
    public static VolumetricClouds getInstance() {
        VolumetricClouds result = instance;
        if (result == null) {
            synchronized (VolumetricClouds.class) {
                result = instance;
                if (result == null) {
                    try {
                        instance = result = new VolumetricClouds();
                    } catch (LinkageError e) {
                        // Missing GL natives surface as a linkage error; callers expect a
                        // RuntimeException, on which they fall back to the flat clouds.
                        throw new IllegalStateException("GL unavailable: " + e, e);
                    }
                }
            }
        }
        return result;
    }

    /** True when the instance exists and can draw; never creates it. */
    public static boolean isReadyNow() {
        VolumetricClouds result = instance;
        return result != null && result.ready;
    }

    private final WorldRender worldRender;
    private final Program program;
    private final ProgramBindings bindings = new ProgramBindings();
    private final int noiseTexture;
    /** Cleared for good after a failed frame, so later frames use the flat clouds. */
    private volatile boolean ready;
    private boolean loggedFirstFrame;

    private final Matrix projInv = new Matrix();
    private final Matrix viewInv = new Matrix();
    private final FloatBuffer invProjection = BufferUtil.newFloatBuffer(16);
    private final FloatBuffer invView = BufferUtil.newFloatBuffer(16);
    private final FloatBuffer sunDirection = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer sunColor = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer dayFactor = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer weatherState = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer windDir = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer elapsedTime = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer cloudAltitudes = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer cloudPlanetRadius = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer cloudCoverageStyle = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer cloudSpeed = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer cloudSteps = BufferUtil.newFloatBuffer(2);
    private final FloatBuffer cloudLighting = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer resolution = BufferUtil.newFloatBuffer(2);

    /** Binds the noise volume around the cloud draw and releases the unit afterwards. */
    private final Primitive.CustomPrimitive noiseBinder = new Primitive.CustomPrimitive() {
        @Override
        public void preRender(Primitive p) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + NOISE_UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, noiseTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }

        @Override
        public void postRender(Primitive p) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + NOISE_UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }
    };

    /**
     * Loads the program and uploads the noise volume. The uniform buffers are bound once; frames
     * only rewrite their contents.
     */
    private VolumetricClouds() {
        worldRender = CellRenderable.world.getWorldRenderer();
        program = Program.load("program.modCloudsRaymarch");
        if (program == null) {
            throw new IllegalStateException("program.modCloudsRaymarch failed to load");
        }
        bindMatrix("invProjectionMatrix", invProjection);
        bindMatrix("invViewMatrix", invView);
        bindFloat("sunDirection", sunDirection);
        bindFloat("sunColor", sunColor);
        bindFloat("dayFactor", dayFactor);
        bindFloat("weatherState", weatherState);
        bindFloat("windDir", windDir);
        bindFloat("elapsedTime", elapsedTime);
        bindFloat("cloudAltitudes", cloudAltitudes);
        bindFloat("cloudPlanetRadius", cloudPlanetRadius);
        bindFloat("cloudCoverageStyle", cloudCoverageStyle);
        bindFloat("cloudSpeed", cloudSpeed);
        bindFloat("cloudSteps", cloudSteps);
        bindFloat("cloudLighting", cloudLighting);
        bindFloat("resolution", resolution);
        // Samplers are not always listed among the program's uniforms, so the location is asked
        // from GL, as SunFX does for the same sampler.
        int noiseLocation = GL20.glGetUniformLocation(program.getObject(), "cloudNoise");
        if (noiseLocation >= 0) {
            bindings.bindUniformSampler(noiseLocation, NOISE_UNIT);
        }

        long start = System.nanoTime();
        noiseTexture = uploadNoise(buildNoise(NOISE_SIZE), NOISE_SIZE);
        ready = true;
        logger.info("VolumetricClouds: ready, " + NOISE_SIZE + "^3 noise volume built in "
                + (System.nanoTime() - start) / 1_000_000L + " ms");
    }

    /** GL name of the 3D noise volume, shared with SunFX's sun visibility march. */
    public int getNoiseTextureId() {
        return noiseTexture;
    }

    /**
     * Queues the cloud pass into the sky queue: one alpha-blended full-screen quad, depth-tested
     * against the sky and writing no depth, like the flat clouds it replaces.
     */
    public void queueFrame(Queue queue, Sky sky, World world) {
        if (!ready) {
            return;
        }
        try {
            fill(queue, sky, world);
        } catch (RuntimeException e) {
            ready = false;
            logger.severe("VolumetricClouds: frame failed, using the flat clouds from now on: " + e);
            return;
        }
        Primitive p = queue.reservePrimitive();
        p.texture[0] = null;
        p.vertex = Primitive.staticVertexSquareCentered2D;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.num = 2;
        p.blendmode = Primitive.BlendMode.ALPHABLEND;
        p.depthtest = Primitive.TestFunc.LESSEQUAL;
        p.depthwrite = false;
        p.program = program;
        p.bindings = bindings;
        p.custom = noiseBinder;
        queue.queue(p, null);
        if (!loggedFirstFrame) {
            loggedFirstFrame = true;
            logger.info("VolumetricClouds: first frame queued, steps=" + SkloGraphics.cloudVolPrimarySteps
                    + "/" + SkloGraphics.cloudVolLightSteps + " coverage=" + SkloGraphics.cloudVolCoverage);
        }
    }

    /** Rewrites every uniform buffer for this frame. */
    private void fill(Queue queue, Sky sky, World world) {
        Matrix proj = queue.getProjectionMatrix();
        Matrix view = queue.getViewMatrix();
        if (proj != null) proj.invert(projInv); else projInv.identity();
        if (view != null) view.invert(viewInv); else viewInv.identity();
        copy(projInv.getBuffer(), invProjection);
        copy(viewInv.getBuffer(), invView);

        // The same swizzle ProceduralSky uses: (x, -z, y), y up.
        RenderVector v = sky.getSun().getVector();
        float sx = v.getX();
        float sy = -v.getZ();
        float sz = v.getY();
        float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (len > 1e-5f) {
            sx /= len;
            sy /= len;
            sz /= len;
        }
        put(sunDirection, sx, sy, sz, 0f);
        // Light colour from the shared sun data, so clouds take the same tint as the lit scene.
        FloatBuffer sun = StateUniformManager.get().getSunData();
        put(sunColor, sun.get(4), sun.get(5), sun.get(6), 1f);
        put(dayFactor, sky.getDayFactor(), 0f);
        put(weatherState, RainState.skyCloudiness(), FogModel.skyFoginess(), RainState.skyRain(), 0f);

        Weather weather = Weather.getInstance();
        put(windDir, weather.xWind, weather.yWind);
        // The same clock SunFX uses, so both marches move the noise together.
        put(elapsedTime, SkloGraphics.useCloudVolMovement ? world.getSecondsPlayed() : 0f, 0f);
        float base = SkloGraphics.cloudVolBaseAltitude;
        // A top at or below the base would leave an empty shell; a thin one is kept instead.
        float top = Math.max(SkloGraphics.cloudVolTopAltitude, base + 0.01f);
        put(cloudAltitudes, base, top);
        put(cloudPlanetRadius, Math.max(1f, SkloGraphics.cloudVolPlanetRadius), 0f);
        put(cloudCoverageStyle, clamp(SkloGraphics.cloudVolCoverage, 0f, 1f), 0f);
        put(cloudSpeed, SkloGraphics.cloudVolSpeed, 0f);
        put(cloudSteps, Math.max(1, SkloGraphics.cloudVolPrimarySteps), Math.max(0, SkloGraphics.cloudVolLightSteps));
        put(cloudLighting, Math.max(0f, SkloGraphics.cloudVolAbsorption),
                clamp(SkloGraphics.cloudVolSilverLining, 0f, 1f), SkloGraphics.cloudNightBrightness,
                SkloGraphics.skyCloudDarkness);
        put(resolution, worldRender.getScreenWidth(), worldRender.getScreenHeight());
    }

    private void bindFloat(String name, FloatBuffer value) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            bindings.bindUniformFloat(u, value);
        }
    }

    private void bindMatrix(String name, FloatBuffer value) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            bindings.bindUniformMatrix(u.getLocation(), u.getDimension(), u.getType()).values = value;
        }
    }

    /** Uploads the RGBA volume as a repeating, mipmapped 3D texture and returns its GL name. */
    private static int uploadNoise(byte[] texels, int n) {
        ByteBuffer buffer = BufferUtil.newByteBuffer(texels.length);
        buffer.put(texels).flip();
        int previous = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
        int id = GL11.glGenTextures();
        try {
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, id);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL11.GL_RGBA8, n, n, n, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) {
                GL11.glDeleteTextures(id);
                throw new IllegalStateException("cloud noise upload failed, GL error " + error);
            }
        } finally {
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, previous);
        }
        return id;
    }

    /**
     * Builds n^3 RGBA texels. Red is Perlin fbm remapped by low-frequency Worley noise (billowy
     * base shapes); green, blue and alpha are Worley fbm at 4, 8 and 16 cells per tile. Every
     * lattice wraps at the tile edge, so the volume repeats seamlessly.
     */
    static byte[] buildNoise(int n) {
        byte[] out = new byte[n * n * n * 4];
        int o = 0;
        for (int z = 0; z < n; z++) {
            float pz = (z + 0.5f) / n;
            for (int y = 0; y < n; y++) {
                float py = (y + 0.5f) / n;
                for (int x = 0; x < n; x++) {
                    float px = (x + 0.5f) / n;
                    float perlin = 0f;
                    float amplitude = 0.5f;
                    float total = 0f;
                    for (int octave = 0, f = 4; octave < 4; octave++, f *= 2) {
                        perlin += amplitude * gradientNoise(px, py, pz, f);
                        total += amplitude;
                        amplitude *= 0.5f;
                    }
                    // Gradient noise lies roughly in -0.7..0.7; this maps it to 0..1.
                    perlin = clamp(perlin / total * 0.7f + 0.5f, 0f, 1f);
                    // Each Worley frequency is computed once and shared by the three fbm sums.
                    float c4 = worley(px, py, pz, 4);
                    float c8 = worley(px, py, pz, 8);
                    float c16 = worley(px, py, pz, 16);
                    float c32 = worley(px, py, pz, 32);
                    float c64 = worley(px, py, pz, 64);
                    float w4 = fbm(c4, c8, c16);
                    float w8 = fbm(c8, c16, c32);
                    float w16 = fbm(c16, c32, c64);
                    // Perlin-Worley: the Worley cells carve the Perlin field into rounded lumps.
                    float shape = clamp(remap(perlin, w4 - 1f, 1f, 0f, 1f), 0f, 1f);
                    out[o++] = (byte) Math.round(shape * 255f);
                    out[o++] = (byte) Math.round(w4 * 255f);
                    out[o++] = (byte) Math.round(w8 * 255f);
                    out[o++] = (byte) Math.round(w16 * 255f);
                }
            }
        }
        return out;
    }

    /** Three Worley octaves, lowest first, weighted 0.625, 0.25 and 0.125. */
    private static float fbm(float low, float mid, float high) {
        return low * 0.625f + mid * 0.25f + high * 0.125f;
    }

    /** 1 minus the distance to the nearest feature point, in cells, on a wrapped freq^3 grid. */
    private static float worley(float x, float y, float z, int freq) {
        float fx = x * freq;
        float fy = y * freq;
        float fz = z * freq;
        int cx = (int) Math.floor(fx);
        int cy = (int) Math.floor(fy);
        int cz = (int) Math.floor(fz);
        float best = Float.MAX_VALUE;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int gx = cx + dx;
                    int gy = cy + dy;
                    int gz = cz + dz;
                    int h = hash(Math.floorMod(gx, freq), Math.floorMod(gy, freq), Math.floorMod(gz, freq), freq);
                    // Feature point inside the neighbour cell, placed from three bytes of the hash.
                    float ex = gx + (h & 0xFF) / 255f - fx;
                    float ey = gy + ((h >>> 8) & 0xFF) / 255f - fy;
                    float ez = gz + ((h >>> 16) & 0xFF) / 255f - fz;
                    float d = ex * ex + ey * ey + ez * ez;
                    if (d < best) {
                        best = d;
                    }
                }
            }
        }
        return 1f - clamp((float) Math.sqrt(best), 0f, 1f);
    }

    /** Periodic gradient noise with period freq, in roughly -0.7..0.7. */
    private static float gradientNoise(float x, float y, float z, int freq) {
        float fx = x * freq;
        float fy = y * freq;
        float fz = z * freq;
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        int z0 = (int) Math.floor(fz);
        float tx = fx - x0;
        float ty = fy - y0;
        float tz = fz - z0;
        float ux = fade(tx);
        float uy = fade(ty);
        float uz = fade(tz);
        float result = 0f;
        for (int corner = 0; corner < 8; corner++) {
            int ox = corner & 1;
            int oy = (corner >> 1) & 1;
            int oz = (corner >> 2) & 1;
            int h = hash(Math.floorMod(x0 + ox, freq), Math.floorMod(y0 + oy, freq), Math.floorMod(z0 + oz, freq), freq + 977);
            float dot = grad(h, tx - ox, ty - oy, tz - oz);
            float w = (ox == 1 ? ux : 1f - ux) * (oy == 1 ? uy : 1f - uy) * (oz == 1 ? uz : 1f - uz);
            result += w * dot;
        }
        return result;
    }

    /** Dot product with one of the 12 cube-edge gradients picked by the hash. */
    private static float grad(int h, float x, float y, float z) {
        switch (Math.floorMod(h >>> 24, 12)) {
            case 0: return x + y;
            case 1: return -x + y;
            case 2: return x - y;
            case 3: return -x - y;
            case 4: return x + z;
            case 5: return -x + z;
            case 6: return x - z;
            case 7: return -x - z;
            case 8: return y + z;
            case 9: return -y + z;
            case 10: return y - z;
            default: return -y - z;
        }
    }

    private static int hash(int x, int y, int z, int salt) {
        int h = x * 0x27d4eb2d + y * 0x165667b1 + z * 0x61c88647 + salt * 0x9e3779b9;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        return h ^ (h >>> 15);
    }

    private static float fade(float t) {
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    private static float remap(float v, float lo, float hi, float newLo, float newHi) {
        return newLo + (v - lo) / Math.max(1e-5f, hi - lo) * (newHi - newLo);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static void put(FloatBuffer b, float x, float y) {
        b.put(0, x);
        b.put(1, y);
    }

    private static void put(FloatBuffer b, float x, float y, float z, float w) {
        b.put(0, x);
        b.put(1, y);
        b.put(2, z);
        b.put(3, w);
    }

    /** Copies a 16-float matrix and leaves both buffers rewound. */
    private static void copy(FloatBuffer source, FloatBuffer dest) {
        source.rewind();
        dest.clear();
        dest.put(source);
        dest.rewind();
        source.rewind();
    }
}
