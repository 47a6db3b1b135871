/*
 * Tags tree and bush geometry through one shared, static classification. maskFor gives the flag
 * for a primitive, bind stores it while that primitive is bound, and sseEmissive then swaps a zero
 * emissive for one of two fixed negative values chosen by that flag. beginPretty and endPretty
 * bracket one tree on the current thread, so every primitive drawn in between counts as plain.
 * Outside that bracket, maskFor compares the primitive's first texture with two bush textures.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.TreePosition;
import com.torrodex.mesh.FoliageAge;
import com.torrodex.mesh.Tiles;

import java.lang.reflect.Field;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Marks tree and bush primitives so their emissive can carry a flag that tells the shaders to treat
 * them differently from other geometry.
 *
 * <ul>
 *   <li><b>Tree</b> -- the default for tree primitives.
 *   <li><b>Plain</b> -- bushes and young trees.
 * </ul>
 *
 * Non-opaque primitives get no flag.
 */
public class TreeSsaoMask {

    /** Flag for tree primitives. */
    public static final float TREE_FLAG = 0.5f;

    /** Emissive written in place of a zero emissive for {@link #TREE_FLAG}. */
    public static final float TREE_EMISSIVE = -1.625f;

    /** Flag for bushes and young trees. */
    public static final float PLAIN_FLAG = 0.25f;

    /** {@link #TREE_EMISSIVE}'s counterpart for {@link #PLAIN_FLAG}. */
    public static final float PLAIN_EMISSIVE = -1.53125f;

    /**
     * Classification of the primitive currently bound, set by {@link #bind(Primitive, float)}; 0 means
     * no flag.
     */
    public static volatile float current = 0.0f;

    /** Records the mask for the primitive being bound; only opaque primitives keep it. */
    public static void bind(Primitive primitive, float mask) {
        // Writing 0 for a non-opaque primitive also clears whatever an earlier bind left, so a
        // flag never carries over to blended geometry.
        current = primitive.blendmode == Primitive.BlendMode.OPAQUE ? mask : 0.0f;
    }

    /**
     * The emissive to write. Only 0 is overridden, so emissive values set elsewhere are left alone.
     */
    public static float sseEmissive(float emissive) {
        // Passes the value through when no flag is set or the emissive is already nonzero; e.g.
        // current 0.5 with emissive 0 yields TREE_EMISSIVE, current 0.25 yields PLAIN_EMISSIVE,
        // and current 0.5 with emissive 0.2 stays 0.2.
        if (current <= 0.0f || emissive != 0.0f) {
            return emissive;
        }

        return current >= TREE_FLAG ? TREE_EMISSIVE : PLAIN_EMISSIVE;
    }

    /** Set while a plain tree or bush is drawn, so its primitives are classified as plain. */
    private static final ThreadLocal<Boolean> prettyBush = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * Resolved on first use; a failed lookup is remembered so it is not retried for every primitive.
     */
    private static Field vanillaBushTextureField;
    private static Object vanillaBushTexture;
    private static boolean reflectionFailed = false;

    /** True for bushes and for young trees. */
    public static boolean isPlain(TreePosition position) {
        try {
            Tiles.Tile tile = CellRenderable.world.getNearTerrainBuffer().getTileType(position.getTileX(), position.getTileY());
            if (tile == null) {
                return false;
            }

            // Ages up to FoliageAge.YOUNG_FOUR count as young; a missing tile or any failure in
            // the lookup answers false, so the tree keeps the default tree flag.
            return tile.isBush() || position.getAge() <= FoliageAge.YOUNG_FOUR.getAgeId();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Brackets the drawing of one tree; {@link #endPretty} clears the state again. */
    public static void beginPretty(TreePosition position) {
        prettyBush.set(isPlain(position) ? Boolean.TRUE : Boolean.FALSE);
    }

    public static void endPretty() {
        prettyBush.set(Boolean.FALSE);
    }

    /** Classifies by the current tree and the texture a batch draws with. */
    public static float maskFor(Primitive primitive) {
        // The per-thread plain flag is checked before the texture test, so every primitive of a
        // young tree is plain whatever texture it uses.
        if (prettyBush.get()) {
            return PLAIN_FLAG;
        }

        Object texture = primitive.texture[0];
        // Textures are compared by identity; the null check keeps an untextured primitive from
        // matching a bush texture that is still unresolved and therefore null.
        if (texture != null && (texture == DistantTrees.bushTexture || texture == vanillaBushTexture())) {
            return PLAIN_FLAG;
        }

        return TREE_FLAG;
    }

    private static Object vanillaBushTexture() {
        if (vanillaBushTexture != null || reflectionFailed) {
            return vanillaBushTexture;
        }

        try {
            if (vanillaBushTextureField == null) {
                vanillaBushTextureField = ReflectionUtil.getField(TreePosition.class, "bushTexture");
            }

            // A null instance reads bushTexture as a static field of TreePosition; the resolved
            // Field is kept, so a later retry after a null value skips the lookup.
            vanillaBushTexture = ReflectionUtil.getPrivateField(null, vanillaBushTextureField);
        } catch (Exception e) {
            reflectionFailed = true;
        }

        return vanillaBushTexture;
    }
}
