/*
 * Holds shared state and helpers for camera-facing tree cards. This includes a one-shot material
 * setup flag with an optional reflection material, and checks that combine it with deferred
 * shading and baked-tree readiness. It also holds a per-thread build scope flag and writers that
 * emit six 12-float vertices per card. A build pass calls beginBuild, builds while isBuildBaked
 * reports the answer, then calls endBuild on the same thread. Each vertex stores the card centre
 * plus lateral and vertical offsets, so the final position is formed wherever the vertices are
 * consumed.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.util.GLHelper;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * GPU-facing billboard cards: holds the reflection billboard material, the per-thread
 * baked-build flag and the card vertex writers.
 */
public final class BillboardFacing {

    private static final Logger logger = Logger.getLogger(BillboardFacing.class.getName());

    /** Marker value for a card without a view phase. */
    public static final float NO_VIEW_PHASE = -1f;

    /** Card vertex stride in floats: x y z | lateral vertical phase | r g b | topFlag | u v. */
    public static final int FLOATS_PER_VERTEX = 12;
    /** Vertices per card (two tris). */
    public static final int VERTICES_PER_CARD = 6;

    /**
     * This is set after the first load attempt whatever its outcome; it is volatile so other
     * threads see it.
     */
    private static volatile boolean billboardMaterialOk = false;
    /** Instance of material.modBillboardReflect, or null if it did not resolve. */
    private static volatile MaterialInstance reflectMaterial;

    /** Per-thread "this build is baked" flag, set between beginBuild() and endBuild(). */
    private static final ThreadLocal<Boolean> buildBaked = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // A thread that never opened a scope reads false.
            return Boolean.FALSE;
        }
    };

    private BillboardFacing() {
    }

    /** Resolves the reflection billboard material once and marks GPU-facing billboards as
     *  available, even when the material failed to resolve. */
    public static void onBillboardMaterialLoaded() {
        // Later calls return at once, so a failed material load is never retried.
        if (billboardMaterialOk) {
            return;
        }
        try {
            Material mat = Material.load("material.modBillboardReflect");
            if (mat != null) {
                reflectMaterial = mat.instance();
            } else {
                logger.severe("BillboardFacing: material.modBillboardReflect failed to resolve - billboard trees will be missing from water reflections");
            }
        } catch (Throwable t) {
            // Catching Throwable also covers errors raised during loading, so the flag below is
            // still set.
            logger.severe("BillboardFacing: material.modBillboardReflect load threw - billboard trees will be missing from water reflections: " + t);
        }
        billboardMaterialOk = true;
        logger.info("BillboardFacing: GPU-facing billboards active");
    }

    /** True once the billboard material was handled AND deferred shading is in use. */
    public static boolean gpuActive() {
        // Deferred shading is asked on every call rather than cached.
        return billboardMaterialOk && GLHelper.useDeferredShading();
    }

    /** The reflection billboard material, or null if it did not resolve. */
    public static MaterialInstance getReflectMaterial() {
        return reflectMaterial;
    }

    /** True when the baked distant-tree path should be used: GPU-facing is live, baked
     *  distant trees are enabled, the baker is ready and the baked material resolved. */
    public static boolean bakedAvailable() {
        // Checks short-circuit left to right, so later ones run only when the earlier ones pass.
        return gpuActive() && SkloGraphics.useBakedDistantTrees
                && DistantTreeImpostorBaker.isReady() && DistantTreeCell.getBakedMaterial() != null;
    }

    /** Cache key component combining the baker generation, baked material availability
     *  and the GPU-facing state. */
    public static int generation() {
        // The two low bits hold the flags and the rest holds the generation: generation 5, baked
        // material present and GPU active give 20+2+1=23. A change in any part changes the key.
        return (DistantTreeImpostorBaker.generation() * 4)
                + (DistantTreeCell.getBakedMaterial() != null ? 2 : 0) + (gpuActive() ? 1 : 0);
    }

    /** Opens a per-thread build scope: resolves whether this pass builds for the baked
     *  material and publishes the answer until {@link #endBuild()}. */
    public static boolean beginBuild() {
        // The answer is computed once and stored, so the whole build uses one decision even if
        // availability changes mid-build.
        final boolean baked = bakedAvailable();
        buildBaked.set(baked ? Boolean.TRUE : Boolean.FALSE);
        return baked;
    }

    /** Closes the per-thread build scope. */
    public static void endBuild() {
        // The flag is reset to false rather than removed, so the thread keeps its entry.
        buildBaked.set(Boolean.FALSE);
    }

    /** True while the open build scope is building for the baked material. */
    public static boolean isBuildBaked() {
        return buildBaked.get().booleanValue();
    }

    /** Writes one card (two tris) into a FloatBuffer with stride
     *  {@link #FLOATS_PER_VERTEX}; the top flag is 0 on bottom vertices and 2 on top ones. */
    public static void writeCard(FloatBuffer out, float cx, float cy, float cz, float lateralA, float lateralB,
            float bottom, float top, float viewPhase, float r, float g, float b, float uA, float uB, float vTop,
            float vBottom) {
        // The triangles are (A,bottom),(B,bottom),(B,top) and (A,bottom),(B,top),(A,top), sharing
        // the bottom-A to top-B diagonal. Each put advances the buffer position, so 72 floats must
        // be remaining.
        vertex(out, cx, cy, cz, lateralA, bottom, viewPhase, r, g, b, 0f, uA, vBottom);
        vertex(out, cx, cy, cz, lateralB, bottom, viewPhase, r, g, b, 0f, uB, vBottom);
        vertex(out, cx, cy, cz, lateralB, top, viewPhase, r, g, b, 2f, uB, vTop);

        vertex(out, cx, cy, cz, lateralA, bottom, viewPhase, r, g, b, 0f, uA, vBottom);
        vertex(out, cx, cy, cz, lateralB, top, viewPhase, r, g, b, 2f, uB, vTop);
        vertex(out, cx, cy, cz, lateralA, top, viewPhase, r, g, b, 2f, uA, vTop);
    }

    /** Writes one card (two tris) into a float array starting at offset. The top flag
     *  carries the rank clamped to 0..0.999, plus 4 for bushes, plus 2 on top vertices. */
    public static void writeCard(float[] out, int offset, float cx, float cy, float cz, float lateralA,
            float lateralB, float bottom, float top, float viewPhase, float r, float g, float b, float uA,
            float uB, float vTop, float vBottom, float rank, boolean bush) {
        // The clamp keeps the rank below the next integer, so the ranges never meet. Non-bush
        // bottoms fall in 0..0.999 and tops in 2..2.999; bush bottoms fall in 4..4.999 and tops in
        // 6..6.999. For example, rank 1.5 on a bush gives lo=4.999 and hi=6.999.
        float lo = Math.min(Math.max(rank, 0f), 0.999f) + (bush ? 4f : 0f);
        float hi = 2f + lo;
        // The array needs offset+72 slots; the method returns nothing, so the caller advances its
        // own offset by 72.
        int o = offset;
        o = vertex(out, o, cx, cy, cz, lateralA, bottom, viewPhase, r, g, b, lo, uA, vBottom);
        o = vertex(out, o, cx, cy, cz, lateralB, bottom, viewPhase, r, g, b, lo, uB, vBottom);
        o = vertex(out, o, cx, cy, cz, lateralB, top, viewPhase, r, g, b, hi, uB, vTop);

        o = vertex(out, o, cx, cy, cz, lateralA, bottom, viewPhase, r, g, b, lo, uA, vBottom);
        o = vertex(out, o, cx, cy, cz, lateralB, top, viewPhase, r, g, b, hi, uB, vTop);
        vertex(out, o, cx, cy, cz, lateralA, top, viewPhase, r, g, b, hi, uA, vTop);
    }

    private static void vertex(FloatBuffer out, float cx, float cy, float cz, float lateral, float vertical,
            float phase, float r, float g, float b, float topFlag, float u, float v) {
        // Write order matches the stride layout documented on FLOATS_PER_VERTEX.
        out.put(cx);
        out.put(cy);
        out.put(cz);
        out.put(lateral);
        out.put(vertical);
        out.put(phase);
        out.put(r);
        out.put(g);
        out.put(b);
        out.put(topFlag);
        out.put(u);
        out.put(v);
    }

    private static int vertex(float[] out, int o, float cx, float cy, float cz, float lateral, float vertical,
            float phase, float r, float g, float b, float topFlag, float u, float v) {
        out[o] = cx;
        out[o + 1] = cy;
        out[o + 2] = cz;
        out[o + 3] = lateral;
        out[o + 4] = vertical;
        out[o + 5] = phase;
        out[o + 6] = r;
        out[o + 7] = g;
        out[o + 8] = b;
        out[o + 9] = topFlag;
        out[o + 10] = u;
        out[o + 11] = v;
        // Returns the offset just past this vertex, so calls can be chained.
        return o + FLOATS_PER_VERTEX;
    }
}
