/*
 * Replaces the body material of translucent creatures of transparency type 1 with a shared spirit
 * material, driven per draw through a thread-local State. The calls run in a fixed order per
 * creature: begin records whether the creature is a spirit along with its density, seed, height
 * and time; mesh records the mesh and render mode; apply rewrites the Primitive's material,
 * textures and blend state; end unwinds nesting. preload must succeed first, since every entry
 * point returns at once until ready is set. Skinned meshes each get their own material instance,
 * bound to that mesh's bone buffer, which is read through reflection.
 */
package com.torlenor.mod.client.graphics.fx;

import com.torrodex.client.renderer.DualQuaternionBuffer;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.BuiltinTexture;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Spirit-effect shader. A translucent creature (transparency type 1) gets its normal-mode body
 * draw overridden with the mod's own spirit material, drawn over the client's own model, bones
 * and buffers.
 *
 * Each spirit derives a deterministic seed from its identity hash, so different spirits animate
 * independently, and its body density comes from its alpha. The FX never fails loudly: any
 * problem disables it for the session and the spirit keeps the vanilla look.
 *
 * Usage: begin before the creature draw, mesh at the mesh draw, apply right before the primitive
 * is recorded, end afterwards.
 */
public final class SpiritFX {

    private static final Logger logger = Logger.getLogger(SpiritFX.class.getName());

    private static volatile MaterialInstance skinMaterial;   // template for skinned meshes
    private static volatile MaterialInstance staticMaterial; // shared by non-skinned meshes
    private static volatile boolean ready;
    /**
     * Set before anything can fail, so a failed preload is never retried.
     */
    private static boolean tried;
    /**
     * Set only by a failure inside apply; begin, mesh and end keep tracking state, but apply then
     * always leaves the draw untouched.
     */
    private static volatile boolean disabled;
    /**
     * Four-float direct buffer bound to every material's spTime uniform, so the single write in
     * begin reaches all of them; only index 0 is ever written.
     */
    private static FloatBuffer timeUniform;
    private static Field boneField;
    /** Start of the animation clock; the shader time wraps once a day. */
    private static final long startNanos = System.nanoTime();

    /**
     * Weak keys let an entry go once its mesh is unreachable; all access is synchronized on the
     * map itself.
     */
    private static final Map<TriangleMesh, MaterialInstance> skinInstances = new WeakHashMap<>();

    /**
     * Per-thread draw state: depth counts nested begin calls, and the rest holds what begin and
     * mesh recorded for apply to read.
     */
    private static final class State {
        int depth;
        boolean active;
        float density;
        float seed;
        float baseH;
        TriangleMesh mesh;
        boolean skinned;
        boolean normalMode;
    }

    private static final ThreadLocal<State> state = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    private SpiritFX() {
    }

    /** Loads the spirit materials once; failure leaves the FX hard-off. */
    public static void preload() {
        if (tried) {
            return;
        }
        tried = true;
        try {
            Material skin = Material.load("material.modSpiritSkin");
            Material stat = Material.load("material.modSpiritStatic");
            if (skin == null || !skin.valid() || stat == null || !stat.valid()) {
                logger.warning("SpiritFX: spirit materials failed to load - spirits keep the vanilla look");
                return;
            }
            // A missing boneDQ field throws here, so it is caught below and ready stays false.
            Field f = TriangleMesh.class.getDeclaredField("boneDQ");
            f.setAccessible(true);
            boneField = f;
            timeUniform = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            MaterialInstance staticInst = stat.instance();
            bindTime(staticInst);
            // ready is set last, only after both materials, the field and the time buffer exist.
            skinMaterial = skin.instance();
            staticMaterial = staticInst;
            ready = true;
            logger.info("SpiritFX: spirit shader loaded");
        } catch (Throwable t) {
            logger.log(Level.WARNING, "SpiritFX: setup failed - spirits keep the vanilla look", t);
        }
    }

    /**
     * Binds the shared time buffer only when the program has an spTime uniform of dimension 4;
     * otherwise the material draws without time.
     */
    private static void bindTime(MaterialInstance m) {
        Program p = m.getProgram();
        Uniform u = p != null ? p.getUniformByName("spTime") : null;
        if (u != null && u.getDimension() == 4) {
            m.getProgramBindings().bindUniformFloat(u, timeUniform);
        }
    }

    /**
     * About to draw a creature. Records it when it is a translucent spirit: density from how
     * see-through its alpha reads, and a deterministic per-spirit seed from its identity hash.
     * {@code renderH} is passed through to the shader unchanged. Nested calls are counted and
     * only the outermost one records.
     */
    public static void begin(Object creature, float renderH) {
        if (!ready) {
            return;
        }
        State st = state.get();
        // The outermost call sees 0 and goes on; nested calls only raise the count.
        if (st.depth++ > 0) {
            return;
        }
        // Clears the previous spirit's flag so a non-spirit creature never inherits it.
        st.active = false;
        try {
            if (!(creature instanceof CreatureCellRenderable)) {
                return;
            }
            CreatureCellRenderable cr = (CreatureCellRenderable) creature;
            if (cr.isTransparent() && cr.getTransparencyType() == 1) {
                // Alpha 0.3 gives 0.7; alpha 1 gives 0, raised to the floor of 0.05; values
                // outside 0 to 1 are clamped.
                st.density = Math.max(0.05f, Math.min(1f, 1f - cr.getTransparencyAlpha()));
                // The shift binds tighter than the mask, so the product's bits 8 to 23 are kept.
                // For a product of 0x12345678 that leaves 0x3456 = 13398, and the seed is 13398 /
                // 65536 ≈ 0.204, always within 0 up to 1.
                st.seed = ((System.identityHashCode(creature) * 0x9E3779B9) >>> 8 & 0xFFFF) / 65536f;

                st.baseH = renderH;
                // Elapsed seconds, taken modulo 86400 in double precision before the narrowing to
                // float.
                float t = (float) ((System.nanoTime() - startNanos) / 1e9 % 86400.0);
                timeUniform.put(0, t);
                st.active = true;
            }
        } catch (Throwable t) {
            st.active = false;
        }
    }

    public static void end() {
        if (!ready) {
            return;
        }
        State st = state.get();
        // The depth > 0 guard keeps an unmatched end from driving the count negative; only the
        // outermost end clears the spirit and its mesh.
        if (st.depth > 0 && --st.depth == 0) {
            st.active = false;
            st.mesh = null;
        }
    }

    /** Records the mesh about to be drawn for the current spirit, its render mode and whether it is skinned. */
    public static void mesh(Object mesh, Object renderMode, boolean animated) {
        if (!ready) {
            return;
        }
        State st = state.get();
        if (!st.active) {
            return;
        }
        // Anything other than a TriangleMesh records null, which makes apply skip the draw.
        st.mesh = mesh instanceof TriangleMesh ? (TriangleMesh) mesh : null;
        st.normalMode = renderMode == ModelRenderMode.RENDER_NORMAL;
        st.skinned = animated;
    }

    /** Right before a normal-mode body draw is recorded - overrides its material. */
    public static void apply(Queue queue, Primitive primitive) {
        if (!ready || disabled) {
            return;
        }
        State st = state.get();
        if (!st.active || !st.normalMode || st.mesh == null || primitive == null || queue == null) {
            return;
        }
        try {
            // Only modern forward queues are overridden; deferred and reflection passes keep the
            // vanilla draw.
            if (!queue.isModern() || queue.isDeferred() || queue.isReflection()) {
                return;
            }
            MaterialInstance mat;
            if (st.skinned) {
                mat = skinInstance(st.mesh);
                if (mat == null) {
                    return;
                }
            } else {
                mat = staticMaterial;
            }
            Program program = mat.getProgram();
            if (program == null) {
                return;
            }
            // From here the primitive is rewritten in place: material, program, bindings and light
            // count all come from the spirit material.
            primitive.materialInstance = mat;
            primitive.materialInstanceInstanced = null;
            primitive.program = program;
            primitive.bindings = mat.getProgramBindings();
            primitive.numSecondaryLights = LightManager.getMaxSecondaryLights(
                    primitive.lightManager, 0, program);
            // An existing base texture is kept, and a missing one becomes white; slots 1 to 3 are
            // cleared.
            if (primitive.texture[0] == null) {
                primitive.texture[0] = BuiltinTexture.getWhite();
            }
            primitive.texture[1] = null;
            primitive.texture[2] = null;
            primitive.texture[3] = null;
            // Alpha blending with depth writes off and a less-or-equal depth test, so the body
            // blends over what is behind it without hiding later translucent draws.
            primitive.blendmode = Primitive.BlendMode.ALPHABLEND;
            primitive.alphatest = Primitive.TestFunc.ALWAYS;
            primitive.alphaval = 0f;
            primitive.depthwrite = false;
            primitive.depthtest = Primitive.TestFunc.LESSEQUAL;
            // The colour channels carry density, seed and height to the shader.
            primitive.setColor(st.density, st.seed, st.baseH, 1f);
            primitive.statesort = 0;
            if (!loggedFirst) {
                loggedFirst = true;
                logger.info("SpiritFX: first spirit draw (density " + st.density
                        + ", skinned " + st.skinned + ")");
            }
        } catch (Throwable t) {
            // Any failure turns the effect off for the rest of the session, leaving later spirits
            // vanilla.
            disabled = true;
            logger.log(Level.WARNING, "SpiritFX: draw failed - spirit shader disabled for this session", t);
        }
    }

    private static volatile boolean loggedFirst;

    private static MaterialInstance skinInstance(TriangleMesh mesh) throws IllegalAccessException {
        // A missing or non-DualQuaternionBuffer field, or a null buffer, returns null, and apply
        // then leaves the draw vanilla.
        Object raw = boneField.get(mesh);
        if (!(raw instanceof DualQuaternionBuffer)) {
            return null;
        }
        FloatBuffer bones = ((DualQuaternionBuffer) raw).buffer;
        if (bones == null) {
            return null;
        }
        MaterialInstance mat;
        synchronized (skinInstances) {
            mat = skinInstances.get(mesh);
            if (mat == null) {
                // Each mesh gets one instance from skinMaterial, created once under the lock with
                // time bound, then reused.
                mat = skinMaterial.duplicate();
                bindTime(mat);
                skinInstances.put(mesh, mat);
            }
        }
        Program program = mat.getProgram();
        Uniform u = program.getUniformByName("bones");
        // The bones uniform size must equal the buffer's limit; a mismatch returns null rather
        // than binding a wrongly sized buffer.
        if (u == null || u.getDimension() != bones.limit()) {
            return null;
        }
        // Rebound on every draw, so the instance always points at the mesh's current bone buffer.
        mat.getProgramBindings().bindUniformFloat(u, bones);
        return mat;
    }
}
