/*
 * Lets a caller mark a span of drawing on the current thread as metal. During that span,
 * applyIfMetal raises a primitive's shininess and specular to at least the SkloGraphics minimums.
 * begin and end bracket the draws, and each thread's flag starts false.
 */
package com.torlenor.mod.client.graphics.material;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.backend.Primitive;

/**
 * Per-thread flag that raises shininess and specular of primitives while the
 * current draw is marked as metal.
 */
public class MetalMaterialBoost {
    /**
     * Kept per thread, so marking draws on one thread never affects another.
     */
    private static final ThreadLocal<Boolean> currentIsMetal =
            new ThreadLocal<Boolean>() {
                @Override
                protected Boolean initialValue() {
                    return Boolean.FALSE;
                }
            };

    public static void begin(boolean metal) {
        currentIsMetal.set(Boolean.valueOf(metal));
    }

    public static void end() {
        currentIsMetal.set(Boolean.FALSE);
    }

    /**
     * It only ever raises values. Shininess below the minimum is lifted, and specular becomes a
     * grey of the boost value when it is null or its red channel is lower; higher values are left
     * alone.
     */
    public static void applyIfMetal(Primitive primitive) {
        if (!currentIsMetal.get()) {
            return;
        }
        if (primitive.shininess < SkloGraphics.metalShininessBoost) {
            primitive.shininess = SkloGraphics.metalShininessBoost;
        }
        float specBoost = SkloGraphics.metalSpecularBoost;
        if (primitive.specular == null) {
            primitive.specular = new Color(specBoost, specBoost, specBoost, 1f);
        } else if (primitive.specular.r < specBoost) {
            primitive.specular = new Color(specBoost, specBoost, specBoost, 1f);
        }
    }
}
