/*
 * Chooses HDR colour formats for render targets and supplies a GLSL tail for fog output. formats
 * maps an LDR first format to a float-plus-LDR pair. reflectionFormats applies that mapping only
 * to objects first passed to registerReflection, which are kept in a synchronized weak-keyed map
 * so that registration alone does not keep them alive.
 */
package com.torlenor.mod.client.graphics.post;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Helpers for the world render targets.
 *
 *  Registered reflection targets get the same HDR format promotion as other targets.
 *
 *  fogOutput returns a GLSL tail that:
 *    - replaces NaN/Inf colour components with zero,
 *    - clamps the colour to [0, 64]. */
public final class HdrTargets {

    private static final int GL_RGBA8 = 32856;
    private static final int GL_RGB8 = 32849;
    private static final int GL_RGBA16F = 34842;
    private static final int GL_RGB16F = 34843;

    private static final Map<Object, Boolean> reflectionTargets = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    private HdrTargets() {}

    /** Promote an LDR colour format list to its HDR equivalent. Unrecognised lists are returned unchanged. */
    public static int[] formats(int[] requested) {
        // Null and empty lists are returned as they are.
        if (requested == null || requested.length == 0) {
            return requested;
        }

        // Only the first entry is inspected and a new two-entry array is returned, so any further
        // requested formats are dropped.
        if (requested[0] == GL_RGBA8) {
            return new int[]{ GL_RGBA16F, GL_RGBA8 };
        }

        if (requested[0] == GL_RGB8) {
            return new int[]{ GL_RGB16F, GL_RGB8 };
        }

        return requested;
    }

    public static void registerReflection(Object offscreen) {
        if (offscreen != null) {
            reflectionTargets.put(offscreen, Boolean.TRUE);
        }
    }

    public static int[] reflectionFormats(Object offscreen, int[] requested) {
        // Null or unregistered objects get their requested list back untouched.
        if (offscreen != null && reflectionTargets.containsKey(offscreen)) {
            return formats(requested);
        }
        return requested;
    }

    /** GLSL snippet ending in `gl_FragColor = tex;`. */
    public static String fogOutput() {
        // Declares no tex of its own, so the enclosing shader must already have a vec4 named tex
        // in scope.
        return "if (any(isnan(tex.xyz)) || any(isinf(tex.xyz))) tex.xyz = vec3(0.0);\n"
                + "    tex.xyz = clamp(tex.xyz, vec3(0.0), vec3(64.0));\n"
                + "    gl_FragColor = tex;";
    }
}
