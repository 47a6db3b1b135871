/*
 * Feeds tree shaders a shared set of uniforms: wind, a baked light direction and colour, impostor
 * and lighting settings, and the thinning parameters from TreeThinning. Every value lives in a
 * static FloatBuffer that all programs share. bindWindUniform therefore binds each ProgramBindings
 * to those buffers once, and afterwards only refreshes their contents through updateValues, which
 * is rate-limited and synchronized. sunDirection lets other classes read the same normalized light
 * direction, refreshing it first.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.debug.ReflectionDebug;
import com.torlenor.mod.client.graphics.sky.MoonLight;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class TreeWind {

    private static final FloatBuffer windTime = BufferUtil.newFloatBuffer(2);
    private static final FloatBuffer windStrength = BufferUtil.newFloatBuffer(2);
    private static final FloatBuffer bakedSunDir = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer bakedSunColor = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer bakedAmbient = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer impostorView = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer impostorLighting = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer impostorReflectLight = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer treeThin = BufferUtil.newFloatBuffer(4);

    private static final long startNanos = System.nanoTime();
    /**
     * 4 ms in nanoseconds; calls closer together than this reuse the last values.
     */
    private static final long UPDATE_INTERVAL_NANOS = 4_000_000L;

    /**
     * updatedOnce forces the first update, because lastUpdateNanos starts at 0 while nanoTime has
     * an arbitrary origin, so the interval test alone could skip it.
     */
    private static volatile boolean updatedOnce = false;
    private static volatile long lastUpdateNanos = 0L;

    /**
     * Bindings that already had the uniforms bound, keyed by identity; the buffers are bound once and
     * only their contents are updated afterwards.
     */
    private static final Map<ProgramBindings, Boolean> boundBindings = Collections.synchronizedMap(new IdentityHashMap<>());

    public static void bindWindUniform(Program program, ProgramBindings bindings) {
        if (program == null || bindings == null) {
            return;
        }

        // The refresh runs before the early return, so programs that are already bound still see
        // current values.
        updateValues();

        if (boundBindings.containsKey(bindings)) {
            return;
        }

        bindFloat(program, bindings, "windTime", windTime);
        bindFloat(program, bindings, "windStrength", windStrength);
        bindFloat(program, bindings, "bakedSunDir", bakedSunDir);
        bindFloat(program, bindings, "bakedSunColor", bakedSunColor);
        bindFloat(program, bindings, "bakedAmbient", bakedAmbient);
        bindFloat(program, bindings, "impostorView", impostorView);
        bindFloat(program, bindings, "impostorLighting", impostorLighting);
        bindFloat(program, bindings, "impostorReflectLight", impostorReflectLight);
        bindFloat(program, bindings, "reflectDebug", ReflectionDebug.reflectDebug);
        MaterialInstance reflect = BillboardFacing.getReflectMaterial();
        // Only the reflection material's own program gets the reflection fade buffer; every other
        // program gets the regular one.
        boolean reflectProgram = reflect != null && reflect.getProgram() == program;
        bindFloat(program, bindings, "treeFade", reflectProgram ? TreeFade.reflectionUniform : TreeFade.uniform);
        bindFloat(program, bindings, "treeThin", treeThin);
        bindFloat(program, bindings, "cardPass", TreeFade.cardPass(bindings));
        // Entries are never removed, so a ProgramBindings keeps the treeFade and cardPass buffers
        // it was first given.
        boundBindings.put(bindings, Boolean.TRUE);
    }

    /** The direction of the light, already normalized. */
    static FloatBuffer sunDirection() {
        updateValues();
        // Returns the shared buffer itself, so its contents change on the next update.
        return bakedSunDir;
    }

    private static synchronized void updateValues() {
        long now = System.nanoTime();
        if (updatedOnce && now - lastUpdateNanos < UPDATE_INTERVAL_NANOS) {
            return;
        }

        lastUpdateNanos = now;
        updatedOnce = true;

        set2(windStrength, SkloGraphics.useDistantTreeWind ? SkloGraphics.treeWindStrength : 0.0f);
        // Seconds since this class was loaded, scaled by the wind speed setting; the strength
        // drops to 0 when distant-tree wind is off.
        set2(windTime, ((now - startNanos) / 1_000_000_000.0f) * SkloGraphics.treeWindSpeed);

        // Defaults to straight up if the light vector is unavailable or degenerate.
        float lx = 0.0f;
        float ly = 1.0f;
        float lz = 0.0f;

        try {
            RenderVector light = MoonLight.lightVector(Weather.getInstance().sky);
            lx = light.getX();

            // Swap into the shader's axis order.
            ly = -light.getZ();
            lz = light.getY();

            float len = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
            // A length near zero cannot be normalized, so the code falls back to the default
            // instead of dividing by it.
            if (len > 1.0e-5f) {
                lx /= len;
                ly /= len;
                lz /= len;
            } else {
                lx = 0.0f;
                ly = 1.0f;
                lz = 0.0f;
            }
        } catch (Throwable ignored) {
            // keep the default direction
        }

        set4(bakedSunDir, lx, ly, lz, 0.0f);

        try {
            FloatBuffer sun = StateUniformManager.get().getSunData();
            // Absolute get and put leave buffer positions untouched, so these shared buffers stay
            // readable from position 0; w is zeroed in both.
            set4(bakedSunColor, sun.get(4), sun.get(5), sun.get(6), 0.0f);
            set4(bakedAmbient, sun.get(8), sun.get(9), sun.get(10), 0.0f);
        } catch (Throwable ignored) {
            // keep the previous values
        }

        // The impostor and thinning values are rewritten on every update, so setting changes reach
        // the shaders without rebinding; the last slot of treeThin is MAX_RENDER_DISTANCE times
        // four, the same scale startUnits uses.
        set4(impostorView, DistantTreeImpostorBaker.VIEW_INV_STEP, 0.0f, DistantTreeImpostorBaker.VIEWS, 16.0f);
        set4(impostorLighting, SkloGraphics.impostorDomeBlend, SkloGraphics.impostorShadeLight, SkloGraphics.useStableTreeDither ? 1.0f : 0.0f,
                SkloGraphics.useTreeColorVariety ? SkloGraphics.treeColorVariety : 0.0f);
        set4(impostorReflectLight, SkloGraphics.impostorAmbientBoost, SkloGraphics.impostorSunStrength, SkloGraphics.impostorSunDirectionality, SkloGraphics.impostorBrightness);
        set4(treeThin, TreeThinning.startUnits(), TreeThinning.exponent(), TreeThinning.floorKeep(),
                DistantTrees.MAX_RENDER_DISTANCE * 4.0f);
    }

    private static void set2(FloatBuffer b, float x) {
        b.put(0, x);
        // The second slot is always 0; only the first carries the value.
        b.put(1, 0.0f);
    }

    private static void set4(FloatBuffer b, float x, float y, float z, float w) {
        b.put(0, x);
        b.put(1, y);
        b.put(2, z);
        b.put(3, w);
    }

    private static void bindFloat(Program program, ProgramBindings bindings, String name, FloatBuffer value) {
        Uniform uniform = program.getUniformByName(name);
        // Skips uniforms the program lacks or whose size does not match the buffer.
        if (uniform != null && uniform.getDimension() == value.limit()) {
            bindings.bindUniformFloat(uniform, value);
        }
    }
}
