/*
 * Reads three private fields of SkyOcclusion through reflection: the shadow map's render view
 * matrix and the tile coordinates it is centred on. resolve looks the fields up once, and every
 * accessor checks it first. A failed lookup is therefore logged once, and callers fall back: view
 * to getView, mapCenter to null, and exact to false.
 */
package com.torlenor.mod.client.graphics.water;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.util.GLHelper;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Reflective access to the shadow-map view matrix and tile center held by
 * {@link SkyOcclusion}.
 */
public final class OceanShelter {
    private static final Logger logger = Logger.getLogger(OceanShelter.class.getName());

    /** Whether the mod's ocean rendering is active. */
    public static volatile boolean modOceanActive;

    private static Field viewRenderField;
    private static Field lastTileXField;
    private static Field lastTileYField;
    /**
     * tried records that a lookup was attempted, failed that it threw; both change only inside
     * resolve.
     */
    private static boolean tried;
    private static boolean failed;

    private OceanShelter() {
    }

    /**
     * The shadow-map render view matrix of the given occlusion, read from
     * {@code SkyOcclusion.viewRender} when available, otherwise
     * {@link SkyOcclusion#getView()}.
     */
    public static Matrix view(SkyOcclusion occlusion) {
        if (resolve()) {
            try {
                // An exception and a null field value both fall through to getView.
                Matrix view = (Matrix) ReflectionUtil.getPrivateField(occlusion, viewRenderField);
                if (view != null)
                    return view;
            } catch (Throwable ignored) {
            }
        }
        return occlusion.getView();
    }

    /** True when the mod ocean is active and the shadow-map fields can be read. */
    public static boolean exact() {
        // All four conditions must hold; a null SkyOcclusion instance also counts as not exact.
        return modOceanActive && resolve() && GLHelper.useDeferredShading() && SkyOcclusion.getInstance() != null;
    }

    /** The shadow map's tile center, or null if it cannot be read. */
    public static int[] mapCenter() {
        SkyOcclusion occlusion = SkyOcclusion.getInstance();
        if (occlusion == null || !resolve())
            return null;
        try {
            Integer x = (Integer) ReflectionUtil.getPrivateField(occlusion, lastTileXField);
            Integer y = (Integer) ReflectionUtil.getPrivateField(occlusion, lastTileYField);
            // A null field value makes the unboxing here throw, which the catch turns into a null
            // result.
            return new int[]{x, y};
        } catch (Throwable e) {
            return null;
        }

    }

    private static boolean resolve() {
        // After the first attempt the outcome is cached and the lookup is never retried.
        if (tried)
            return !failed;

        tried = true;
        try {
            viewRenderField = ReflectionUtil.getField(SkyOcclusion.class, "viewRender");
            lastTileXField = ReflectionUtil.getField(SkyOcclusion.class, "lastTileX");
            lastTileYField = ReflectionUtil.getField(SkyOcclusion.class, "lastTileY");
        } catch (Throwable t) {
            failed = true;
            logger.warning(
                    "OceanShelter: cannot read SkyOcclusion's render view, water keeps the world-space lookup: " + t);
        }

        return !failed;
    }
}
