/*
 * Generates a GLSL tint function that varies meadow colour using value noise at three scales, a
 * broad drift, clumps and small tufts, each shifting brightness and the drift and clumps also
 * shifting hue. Each layer fades to nothing as the metres-per-pixel footprint grows past its
 * scale, and the strength setting, clamped at zero, is written into the shader text as a constant,
 * so a change to it only takes effect when the source is generated again.
 */
package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;

/**
 * GLSL for a procedural meadow tint: three noise layers (a slow drift, clumps and tufts) modulate
 * value and hue, each fading out as the pixel footprint grows. The strength comes from
 * {@link SkloGraphics#grassMeadowDetail}, baked into the shader as a constant.
 */
public final class GrassMeadow {

    private GrassMeadow() {
    }

    /**
     * Fragment GLSL defining gpMeadowTint(worldXZ, metresPerPixel), which returns a colour
     * multiplier; the strength is baked in as GP_MEADOW_K.
     */
    public static String glsl() {
        StringBuilder glsl = new StringBuilder();
        glsl.append("const float GP_MEADOW_K = ")
                .append(SkloGraphics.glslFloat(Math.max(0.0F, SkloGraphics.grassMeadowDetail)))
                .append(";\n");
        glsl.append("float gpMeadowHash(vec2 p)\n");
        glsl.append("{\n");
        // Hashes a 2D lattice point to a value in 0..1 using fract arithmetic alone, with no
        // texture lookup.
        glsl.append("    vec3 p3 = fract(vec3(p.xyx) * 0.1031);\n");
        glsl.append("    p3 += dot(p3, p3.yzx + 33.33);\n");
        glsl.append("    return fract((p3.x + p3.y) * p3.z);\n");
        glsl.append("}\n");
        glsl.append("float gpMeadowNoise(vec2 p)\n");
        glsl.append("{\n");
        glsl.append("    vec2 i = floor(p);\n");
        glsl.append("    vec2 f = fract(p);\n");
        // Smoothstep weights blend the four corner hashes, so the noise has no visible creases
        // along lattice lines.
        glsl.append("    f = f * f * (3.0 - 2.0 * f);\n");
        glsl.append("    return mix(mix(gpMeadowHash(i), gpMeadowHash(i + vec2(1.0, 0.0)), f.x),\n");
        glsl.append("               mix(gpMeadowHash(i + vec2(0.0, 1.0)), gpMeadowHash(i + vec2(1.0, 1.0)), f.x), f.y);\n");
        glsl.append("}\n");
        // Each layer fades out once its noise scale falls below the pixel footprint.
        glsl.append("vec3 gpMeadowTint(vec2 w, float mpp)\n");
        glsl.append("{\n");
        // A rotation by about 37 degrees; applying it once for clumps and twice for drift keeps
        // the layers' lattices out of line with each other and with the tufts.
        glsl.append("    const mat2 R = mat2(0.8, 0.6, -0.6, 0.8);\n");
        // A layer fades out as mpp times its scale goes from 0.25 to 0.7: drift at 0.065 fades
        // between about 3.8 and 10.8 m per pixel, tufts at 0.75 between about 0.33 and 0.93 m.
        glsl.append("    float kDrift = 1.0 - smoothstep(0.25, 0.7, mpp * 0.065);\n");
        glsl.append("    float kClump = 1.0 - smoothstep(0.25, 0.7, mpp * 0.23);\n");
        glsl.append("    float kTuft = 1.0 - smoothstep(0.25, 0.7, mpp * 0.75);\n");
        glsl.append("    float value = 0.0;\n");
        glsl.append("    float hue = 0.0;\n");
        glsl.append("    if (kDrift > 0.0) {\n");
        glsl.append("        float n = gpMeadowNoise(R * w * 0.065 + vec2(13.1, 4.7)) - 0.5;\n");
        glsl.append("        value += n * 0.6 * kDrift;\n");
        glsl.append("        hue += n * 1.2 * kDrift;\n");
        glsl.append("    }\n");
        glsl.append("    if (kClump > 0.0) {\n");
        glsl.append("        float n = gpMeadowNoise(R * R * w * 0.23 + vec2(3.1, 7.7)) - 0.5;\n");
        glsl.append("        value += n * 0.8 * kClump;\n");
        glsl.append("        hue -= n * 0.5 * kClump;\n");
        glsl.append("    }\n");
        glsl.append("    if (kTuft > 0.0) {\n");
        glsl.append("        value += (gpMeadowNoise(w * 0.75 + vec2(9.4, 2.2)) - 0.5) * 0.6 * kTuft;\n");
        glsl.append("    }\n");
        // At a strength of 0 the base is white and the noise term vanishes, so the tint is exactly
        // 1; strengths of 1 or more use the full cool base.
        glsl.append("    vec3 base = mix(vec3(1.0), vec3(0.93, 1.0, 1.12), min(GP_MEADOW_K, 1.0));\n");
        // The result never drops below 0.3 per channel, however strong the dark noise.
        glsl.append("    return max(base + GP_MEADOW_K * (value * vec3(0.50, 0.42, 0.18) + hue * vec3(0.10, 0.0, -0.10)), vec3(0.3));\n");
        glsl.append("}\n");
        return glsl.toString();
    }

}
