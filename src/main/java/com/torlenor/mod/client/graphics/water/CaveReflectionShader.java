/*
 * Builds GLSL text that is spliced into the terrain fragment shader at two anchor lines.
 * declarations() adds uniforms and a lighting function, and output() replaces finalColor with that
 * function's result when gpReflCave.x exceeds 0.5. Both pieces are guarded by PLANE_REFLECTION, so
 * they must be spliced together. The text bakes in the current static gain, falloff, diffuse and
 * stacking settings, so it must be regenerated for a setting change to reach the shader. The
 * caller supplies the uniforms: the flag in gpReflCave.x, the light count in y, the eye position,
 * the fade band, and 2*MAX_LIGHTS vec4s.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;

/**
 * Shader text for the cave-water reflection's point-light pass, spliced into the terrain fragment
 * shader. Inside plane reflections, while {@code gpReflCave.x} is set, the reflected surface is lit
 * by ambient light plus up to {@link #MAX_LIGHTS} point lights.
 */
public final class CaveReflectionShader
{
    /**
     * The number of light slots the shader loops over; the uniform array holds two vec4s per light
     * (position, then colour with the range in alpha).
     */
    public static final int MAX_LIGHTS = 24;

    /**
     * The line the declarations are anchored on; {@link #declarations()} starts with this same line,
     * followed by the uniforms and the helper function, in front of main() so they need no forward
     * declaration.
     */
    public static final String DECLARATION_ANCHOR = "uniform sampler2D tex0; // texture";

    /**
     * The line the output code is anchored on; {@link #output()} ends with this same line, so its
     * extra code runs right before the final colour is written. It also replaces NaN/Inf results
     * with opaque black.
     */
    public static final String OUTPUT_ANCHOR = "colorOut = finalColor;";

    private CaveReflectionShader()
    {
    }

    /** The shader text for the declaration anchor. */
    public static String declarations()
    {
        // light gain, clamped to 0..4
        final float gain = Math.max(0.0F, Math.min(4.0F, SkloGraphics.pointLightIntensity));
        final String attenuation;
        // A positive falloff selects the windowed curve. Zero or a negative value uses a
        // smoothstep that goes from full strength at the light to zero at its range.
        if (SkloGraphics.pointLightFalloff > 0.0F)
        {
            // (1 - x^4)^2 window that reaches exactly 0 at the light's range, shaped by 1/(1 + k*x^2)
            final float k = Math.min(64.0F, SkloGraphics.pointLightFalloff);
            attenuation = "        float gpX = clamp(d / max(lc.a, 0.001), 0.0, 1.0);\n"
                        + "        float gpWin = 1.0 - gpX * gpX * gpX * gpX;\n"
                        + "        float att = gpWin * gpWin / (1.0 + " + k + " * gpX * gpX) * " + gain + ";\n";
        }
        else
            attenuation = "        float att = smoothstep(lc.a, 0.0, d) * " + gain + ";\n";
        // Opt-in boost: a stronger diffuse curve, pow(N.L, 2.4)
        final String diffuse = SkloGraphics.useLightingBoost
                             ? "        float diff = pow(max(dot(n, l), 0.0), 2.4);\n"
                             : "        float diff = max(dot(n, l), 0.0);\n";
        // Opt-in stacking guard: once the summed luminance passes the strongest single light, the
        // surplus is folded with 1 - exp(-surplus / scale), so every further light adds less.
        String stacking = "";
        if (SkloGraphics.usePointLightStackLimit)
        {
            final float ratio = Math.max(0.0F, SkloGraphics.pointLightStackLimit);
            // ratio may be zero, but the floor is at least 0.001, so gpC is never zero and the
            // division by it stays defined.
            final float floor = Math.max(0.001F, SkloGraphics.pointLightStackFloor);
            // Example with ratio 1, a tiny floor, gpMax 1 and gpSum 3: gpC ≈ 1 and gpOut = 1 + (1
            // - e^-2) ≈ 1.86, so the summed light is scaled by about 0.62.
            stacking = "    if (gpSum > gpMax + 1e-6)\n"
                     + "    {\n"
                     + "        float gpC = sqrt(" + (ratio * ratio) + " * gpMax * gpMax + " + (floor * floor) + ");\n"
                     + "        float gpOut = gpMax + gpC * (1.0 - exp(-(gpSum - gpMax) / gpC));\n"
                     + "        direct *= gpOut / gpSum;\n"
                     + "    }\n";
        }
        // The text starts with the anchor line itself, so splicing keeps the original line. The
        // shader rounds gpReflCave.y to a light count, stops at that count or at MAX_LIGHTS, and
        // skips lights whose range lc.a does not reach the point. The fade's z sets how much of
        // the smoothstep darkening applies: z = 1 makes points beyond the band black, and z = 0.5
        // halves them.
        return "uniform sampler2D tex0; // texture\n"
             + "#ifdef PLANE_REFLECTION\n"
             + "uniform vec4 gpReflCave;\n"
             + "uniform vec4 gpReflCaveEye;\n"
             + "uniform vec4 gpReflCaveFade;\n"
             + "uniform vec4 gpReflCaveLights[" + (2 * MAX_LIGHTS) + "];\n"
             + "vec3 gpReflCaveLight(vec3 albedo, vec3 p, vec3 n, vec3 ambient)\n"
             + "{\n"
             + "    vec3 direct = vec3(0.0);\n"
             + "    float gpMax = 0.0;\n"
             + "    float gpSum = 0.0;\n"
             + "    int count = int(gpReflCave.y + 0.5);\n"
             + "    for (int i = 0; i < " + MAX_LIGHTS + "; i++)\n"
             + "    {\n"
             + "        if (i >= count)\n"
             + "            break;\n"
             + "        vec4 lp = gpReflCaveLights[i * 2];\n"
             + "        vec4 lc = gpReflCaveLights[i * 2 + 1];\n"
             + "        vec3 l = lp.xyz - p;\n"
             + "        float d = length(l);\n"
             + "        if (d >= lc.a)\n"
             + "            continue;\n"
             + "        l /= max(d, 1e-4);\n"
             + attenuation
             + diffuse
             + "        vec3 one = max(diff * att, 0.0) * lc.rgb * albedo;\n"
             + "        float lum = dot(one, vec3(0.2126, 0.7152, 0.0722));\n"
             + "        direct += one;\n"
             + "        gpMax = max(gpMax, lum);\n"
             + "        gpSum += lum;\n"
             + "    }\n"
             + stacking
             + "    vec3 lit = albedo * max(ambient, vec3(0.0)) + direct;\n"
             // optional distance fade: smoothstep over the fade band, scaled by gpReflCaveFade.z
             + "    if (gpReflCaveFade.z > 0.0)\n"
             + "    {\n"
             + "        float gpT = clamp((length(gpReflCaveEye.xyz - p) - gpReflCaveFade.x)"
             + " / max(gpReflCaveFade.y - gpReflCaveFade.x, 1.0), 0.0, 1.0);\n"
             + "        lit *= 1.0 - gpT * gpT * (3.0 - 2.0 * gpT) * gpReflCaveFade.z;\n"
             + "    }\n"
             + "    return max(lit, vec3(0.0));\n"
             + "}\n"
             + "#endif\n";
    }

    /** The shader text for the output anchor - the complete replacement line. */
    public static String output()
    {
        // The text ends with the anchor line, so the original write to colorOut still comes last.
        // It uses col, _normal, _worldpos, _color and sunLight from the host shader. A zero-length
        // normal falls back to straight up so normalize never divides by zero.
        return "\n#ifdef PLANE_REFLECTION\n"
             + "    if (gpReflCave.x > 0.5)\n"
             + "    {\n"
             + "        vec3 gpN = dot(_normal, _normal) > 1e-8 ? normalize(_normal) : vec3(0.0, 1.0, 0.0);\n"
             + "        finalColor = vec4(gpReflCaveLight(col.rgb, _worldpos.xyz, gpN, sunLight[3].xyz)," +
                                         " col.a * _color.a);\n"
             + "    }\n"
             // NaN/Inf safety net: such pixels become opaque black
             + "    if (any(isnan(finalColor)) || any(isinf(finalColor)))\n"
             + "        finalColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
             + "#endif\n"
             + "    colorOut = finalColor;";
    }
}
