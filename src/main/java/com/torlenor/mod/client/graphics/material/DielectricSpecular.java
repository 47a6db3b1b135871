/*
 * Supplies text substitutions for the client's lighting shaders. Each ANCHOR string is a stock
 * GLSL statement, and the matching method returns the statement to put in its place. The new
 * specular statements call the helper returned by function(), so that helper must be present
 * before them. Only function() reads a setting, SkloGraphics.specularGrazingBoost, so its text
 * follows that setting.
 */
package com.torlenor.mod.client.graphics.material;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.Locale;

/**
 * GLSL snippets that replace the stock capped Phong specular with a GGX-style dielectric lobe, together with the
 * shader statements they are anchored to.
 */
public final class DielectricSpecular {

    /** Stock specular statement of the directional light. */
    public static final String DIRLIGHT_ANCHOR =
        "vec4 specular = vec4( facing * pow( clamp( ndoth, 0.0, 1.0 ), clamp( shininess * 128.0, 8.0, 64.0 ) )  * specularValue);";

    /** Stock specular statement of the point lights. */
    public static final String POINTLIGHT_ANCHOR =
        "float specular = facing * pow( clamp( ndoth, 0.0, 1.0 ), clamp( shininess * 128.0, 8.0, 64.0 ) ) * specularValue * 0.5;";

    /** Header of the point light function, used to place the helper function. */
    public static final String POINTLIGHT_FUNCTION_ANCHOR =
        "vec3 calcPointLight(vec4 lightPos, vec4 lightColor, vec3 worldPos, vec3 normal, float specularValue, float shininess, vec3 tex)";

    /** Start of the terrain shader's specular mask statement. */
    public static final String TERRAIN_SPEC_ANCHOR =
        "float normalAlpha = mix(nmap.a, 0.0,";

    /** Terrain specular mask that blends the normal map's alpha with tex3's alpha. */
    public static String terrainSpecMask() {
        // Ends with the same "0.0," as the anchor, so the rest of the stock statement follows
        // unchanged. tex3's alpha is sampled with an LOD bias of 2.5 and weighted at 60 percent.
        return "float normalAlpha = mix(mix(nmap.a, texture(tex3, _texcoord, 2.5).a, 0.6), 0.0,";
    }

    private DielectricSpecular() {}

    private static String format(float v) {
        // Locale.ROOT forces a dot as the decimal separator, which GLSL requires; 1.5 becomes
        // "1.5000".
        return String.format(Locale.ROOT, "%.4f", v);
    }

    /** The GLSL helper; its angular gain is capped at specularGrazingBoost, but never below 1. */
    public static String function() {
        // Example: a boost of 0.5 still yields "1.0000", and 3 yields "3.0000".
        String cap = format(Math.max(1.0f, SkloGraphics.specularGrazingBoost));
        // Keeps the stock exponent clamp and maps it to a roughness a. At nh = 1, shape equals 1,
        // like the stock pow term, and the final smoothstep fades the lobe to zero as nl
        // approaches 0. Example: n 8 gives a of about 0.447, and n 64 about 0.174.
        return
            "float gpDielectricSpec(vec3 N, vec3 L, vec3 V, float shininess) {\n" +
            "    float n = clamp(shininess * 128.0, 8.0, 64.0);\n" +
            "    float a = sqrt(2.0 / (n + 2.0));\n" +
            "    float a2 = a * a;\n" +
            "    vec3 H = normalize(L + V);\n" +
            "    float nh = clamp(dot(N, H), 0.0, 1.0);\n" +
            "    float nl = clamp(dot(N, L), 0.0, 1.0);\n" +
            "    float nv = clamp(dot(N, V), 1e-3, 1.0);\n" +
            "    float vh = clamp(dot(V, H), 0.0, 1.0);\n" +
            "    float dd = nh * nh * (a2 - 1.0) + 1.0;\n" +
            "    float shape = (a2 * a2) / max(dd * dd, 1e-8);\n" +
            "    float vis = 0.5 / max(mix(2.0 * nl * nv, nl + nv, a), 1e-4);\n" +
            "    float fr = 0.04 + 0.96 * pow(1.0 - vh, 5.0);\n" +
            "    float visRef = 0.5 / mix(1.0, 1.41421356, a);\n" +
            "    float ang = (vis * fr * nl) / (visRef * 0.04208 * 0.70710678);\n" +
            "    return shape * min(ang, " + cap + ") * smoothstep(0.0, 0.12, nl);\n" +
            "}\n";
    }

    /** Replacement for DIRLIGHT_ANCHOR. */
    public static String dirlightSpecular() {
        // Expects normal, lightdir, _eyedir and shininess in scope where the stock statement
        // stood; facing and specularValue are applied as before.
        return "vec4 specular = vec4(facing * gpDielectricSpec(normalize(normal), lightdir, _eyedir, shininess)"
            + " * specularValue);";
    }

    /** Replacement for POINTLIGHT_ANCHOR. */
    public static String pointlightSpecular() {
        // Keeps the stock 0.5 factor of the point lights.
        return "float specular = facing * gpDielectricSpec(normalize(normal), lightdir, _eyedir, shininess)"
            + " * specularValue * 0.5;";
    }
}
