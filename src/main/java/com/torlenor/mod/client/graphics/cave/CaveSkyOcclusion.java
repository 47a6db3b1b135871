/*
 * Builds the GLSL text that the dirlight pass uses to decide how strongly a fragment is cut off
 * from the sky in caves. functions() returns the uniforms and helper functions, and
 * dirlightCaveOcc() returns the one statement that calls them. gpCaveOcclusionAt first tries the
 * exact per-tile test, which answers only inside the reach published by CaveSurfaceHeights. When
 * that test declines, a fragment outside the map counts as cave if gpCaveFar.x is set; otherwise
 * the coarse map test decides. The Java constants are copied into the text, so a change reaches
 * only shader text generated afterwards.
 */
package com.torlenor.mod.client.graphics.cave;

/**
 * GLSL source for the cave sky occlusion test of the dirlight pass. Near the player the
 * fragment is compared against the tile heights published by CaveSurfaceHeights; elsewhere
 * the coarse occlusion map (tex6) is used, with a tolerance that grows in valleys on steep
 * surfaces and on those that do not face down.
 */
public final class CaveSkyOcclusion {
    /** Scale from occlusion map depth to metres. */
    private static final float DEPTH_RANGE = 600.0f;
    /** Smallest depth below the surface at which occlusion starts (m). */
    private static final float BASE_TOLERANCE = 0.25f;
    /** Upper bound on the occlusion tolerance (m). */
    private static final float MAX_TOLERANCE = 3.0f;
    /** Fade band for downward-facing surfaces (m). */
    private static final float CEILING_FADE = 0.35f;
    /** Fade band for upward-facing surfaces (m). */
    private static final float FLOOR_FADE = 1.25f;
    /** Offset in texels of the extra normal samples averaged for facing. */
    private static final float FACING_TAP_PIXELS = 3.0f;
    /** Occlusion tolerance of the exact height test (m). */
    private static final float EXACT_TOLERANCE = 0.15f;
    /** Slope range over which steep terrain counts as facing. */
    private static final float STEEP_SLOPE_START = 1.0f;
    /**
     * Slope, taken as the length of the height gradient scaled by the map size, at which facing
     * starts to rise and at which it reaches 1. Because smoothstep is symmetric, a slope of 1.5
     * gives a facing of 0.5.
     */
    private static final float STEEP_SLOPE_FULL = 2.0f;
    /** Line of the dirlight shader that computes the cave occlusion. */
    public static final String DIRLIGHT_ANCHOR =
            "caveOcc = clamp(( _mapcoord.z - caveTex) * 80.0, 0.0, 1.0);";

    private CaveSkyOcclusion() {
    }

    /**
     * The returned block must come before the dirlightCaveOcc() statement, because that statement
     * calls its functions, and the host shader must provide tex1, tex6 and _texcoord. Unbound
     * uniforms keep their defaults: gpCaveGrid.w 0 makes gpCaveExactBelow decline, ring reaches of
     * -1 match no distance, and gpCaveFar.x 0 turns off the outside rule. In the map test, h[5],
     * h[6], h[9] and h[10] surround p, and the -0.5 centres the texels: size 256 and mapcoord.x
     * 0.5 give p.x 127.5, base 127 and f.x 0.5. With valley 0.002, perp 1 and facing 1, the
     * tolerance is 0.25 + 0.6 = 0.85 m, and it never exceeds 3 m.
     */
    public static String functions() {
        // gpCaveFacing adds four diagonal tex1 samples, FACING_TAP_PIXELS texels away, to the
        // normal without normalising; its users divide by the length. In gpCaveExactBelow, t
        // counts 4 m tiles, so an offset of (10, 6) m from gpCaveGrid.xy gives c (2, 1) and f
        // (0.5, 0.5). k comes from the first ring whose reach covers the Chebyshev distance to the
        // player. A k of 0.25 splits the tile into triangles along f.x + f.y = 1; a smaller k uses
        // the bilinear height, lowered by k times the positive corner twist. The result is
        // positive when the fragment lies under the surface, measured across the slope.
        return "vec3 gpCaveFacing(vec3 n) {\n"
                + "    vec2 px = " + f(FACING_TAP_PIXELS) + " / vec2(textureSize(tex1, 0));\n"
                + "    return n + texture(tex1, _texcoord + px).xyz + texture(tex1, _texcoord - px).xyz\n"
                + "            + texture(tex1, _texcoord + vec2(px.x, -px.y)).xyz + texture(tex1, _texcoord + vec2(-px.x, px.y)).xyz;\n"
                + "}\n"
                // Fallback: bilinear surface height from a 4x4 fetch of the occlusion map,
                // plus a valley measure from its second differences.
                + "float gpCaveSurface(ivec2 p, ivec2 size) {\n"
                + "    return texelFetch(tex6, clamp(p, ivec2(0), size - 1), 0).r;\n"
                + "}\n"
                + "float gpCaveOcclusion(vec3 mapcoord, vec3 n) {\n"
                + "    ivec2 size = textureSize(tex6, 0);\n"
                + "    vec2 p = mapcoord.xy * vec2(size) - 0.5;\n"
                + "    ivec2 base = ivec2(floor(p));\n"
                + "    vec2 f = p - vec2(base);\n"
                + "    float h[16];\n"
                + "    for (int y = 0; y < 4; y++)\n"
                + "        for (int x = 0; x < 4; x++)\n"
                + "            h[y * 4 + x] = gpCaveSurface(base + ivec2(x - 1, y - 1), size);\n"
                + "    float surface = mix(mix(h[5], h[6], f.x), mix(h[9], h[10], f.x), f.y);\n"
                + "    float valley = 0.0;\n"
                + "    for (int k = 1; k < 3; k++) {\n"
                + "        valley = max(valley, 2.0 * h[k * 4 + 1] - h[k * 4] - h[k * 4 + 2]);\n"
                + "        valley = max(valley, 2.0 * h[k * 4 + 2] - h[k * 4 + 1] - h[k * 4 + 3]);\n"
                + "        valley = max(valley, 2.0 * h[4 + k] - h[k] - h[8 + k]);\n"
                + "        valley = max(valley, 2.0 * h[8 + k] - h[4 + k] - h[12 + k]);\n"
                + "    }\n"
                // Upward facing of the normal and the steepest local height step; steep surfaces
                // and those that do not face down get the valley tolerance.
                + "    float up = n.y / max(length(n), 1e-4);\n"
                + "    vec2 grad = vec2(0.0);\n"
                + "    for (int k = 1; k < 3; k++)\n"
                + "        for (int i = 0; i < 3; i++) {\n"
                + "            grad.x = max(grad.x, abs(h[k * 4 + i + 1] - h[k * 4 + i]));\n"
                + "            grad.y = max(grad.y, abs(h[(i + 1) * 4 + k] - h[i * 4 + k]));\n"
                + "        }\n"
                + "    float slope = length(grad * vec2(size));\n"
                + "    float perp = inversesqrt(1.0 + slope * slope);\n"
                + "    float below = (mapcoord.z - surface) * " + f(DEPTH_RANGE) + " * perp;\n"
                + "    float facing = max(smoothstep(-0.5, -0.1, up), smoothstep(" + f(STEEP_SLOPE_START) + ", " + f(STEEP_SLOPE_FULL) + ", slope));\n"
                + "    float tolerance = min(" + f(BASE_TOLERANCE) + " + 0.5 * valley * " + f(DEPTH_RANGE) + " * perp * facing, " + f(MAX_TOLERANCE) + ");\n"
                + "    float fade = mix(" + f(CEILING_FADE) + ", " + f(FLOOR_FADE) + ", smoothstep(0.3, 0.8, up));\n"
                + "    return smoothstep(tolerance, tolerance + fade, below);\n"
                + "}\n"
                // Exact path: gpCaveHeights is the 128x128 RGBA32F field from CaveSurfaceHeights.
                // Channels: r = corner height, g = displacement bound, b = house floor nearby,
                // a = all four corners of the tile have data.
                + "uniform sampler2D gpCaveHeights;\n"
                + "uniform vec4 gpCaveGrid = vec4(0.0);\n"
                + "uniform vec4 gpCaveGridParams = vec4(0.0);\n"
                + "uniform vec4 gpCaveRingReach = vec4(-1.0);\n"
                + "uniform vec4 gpCaveRingK = vec4(0.25);\n"
                + "float gpCaveExactBelow(vec3 wp, out bool ok) {\n"
                + "    ok = false;\n"
                + "    if (gpCaveGrid.w < 0.5) return 0.0;\n"
                + "    vec2 r = abs(wp.xz - gpCaveGridParams.yz);\n"
                + "    float reach = max(r.x, r.y);\n"
                + "    if (reach > gpCaveGridParams.x) return 0.0;\n"
                + "    float k = 0.25;\n"
                + "    if (reach <= gpCaveRingReach.x) k = gpCaveRingK.x;\n"
                + "    else if (reach <= gpCaveRingReach.y) k = gpCaveRingK.y;\n"
                + "    else if (reach <= gpCaveRingReach.z) k = gpCaveRingK.z;\n"
                + "    else if (reach <= gpCaveRingReach.w) k = gpCaveRingK.w;\n"
                + "    vec2 t = (wp.xz - gpCaveGrid.xy) * 0.25;\n"
                + "    ivec2 c = ivec2(floor(t));\n"
                + "    if (any(lessThan(c, ivec2(0))) || any(greaterThanEqual(c, ivec2(int(gpCaveGrid.z) - 1)))) return 0.0;\n"
                + "    vec4 a = texelFetch(gpCaveHeights, c, 0);\n"
                + "    if (a.a < 0.5) return 0.0;\n"
                + "    float b = texelFetch(gpCaveHeights, c + ivec2(1, 0), 0).r;\n"
                + "    float d = texelFetch(gpCaveHeights, c + ivec2(0, 1), 0).r;\n"
                + "    float e = texelFetch(gpCaveHeights, c + ivec2(1, 1), 0).r;\n"
                + "    vec2 f = t - vec2(c);\n"
                + "    float lower; vec2 g;\n"
                + "    if (k >= 0.25) {\n"
                + "        if (f.x + f.y <= 1.0) { lower = a.r + (b - a.r) * f.x + (d - a.r) * f.y; g = vec2(b - a.r, d - a.r); }\n"
                + "        else { lower = e + (d - e) * (1.0 - f.x) + (b - e) * (1.0 - f.y); g = vec2(e - d, e - b); }\n"
                + "    } else {\n"
                + "        lower = mix(mix(a.r, b, f.x), mix(d, e, f.x), f.y) - max(a.r - b - d + e, 0.0) * k;\n"
                + "        g = vec2(mix(b - a.r, e - d, f.y), mix(d - a.r, e - b, f.x));\n"
                + "    }\n"
                + "    if (a.b > 0.5) lower = min(lower, min(min(a.r, b), min(d, e)));\n"
                + "    lower -= a.g;\n"
                + "    float slope = length(g) * 0.25;\n"
                + "    ok = true;\n"
                + "    return (lower - wp.y) * inversesqrt(1.0 + slope * slope);\n"
                + "}\n"
                // gpCaveFar.x set: everything outside the occlusion map counts as cave.
                + "uniform vec4 gpCaveFar = vec4(0.0);\n"
                + "float gpCaveOcclusionAt(vec3 wp, vec3 mapcoord, vec3 n) {\n"
                + "    bool ok;\n"
                + "    float below = gpCaveExactBelow(wp, ok);\n"
                + "    if (!ok) {\n"
                + "        if (gpCaveFar.x > 0.5 && (any(lessThan(mapcoord.xy, vec2(0.0))) || any(greaterThan(mapcoord.xy, vec2(1.0))))) return 1.0;\n"
                + "        return gpCaveOcclusion(mapcoord, n);\n"
                + "    }\n"
                + "    float up = n.y / max(length(n), 1e-4);\n"
                + "    float fade = mix(" + f(CEILING_FADE) + ", " + f(FLOOR_FADE) + ", smoothstep(0.3, 0.8, up));\n"
                + "    return smoothstep(" + f(EXACT_TOLERANCE) + ", " + f(EXACT_TOLERANCE) + " + fade, below);\n"
                + "}\n";
    }

    /**
     * Returns a statement that sets caveOcc, the variable the DIRLIGHT_ANCHOR line assigns, from
     * gpCaveOcclusionAt. When the exact test answers, it uses a fixed 0.15 m tolerance. Otherwise,
     * with gpCaveFar.x set, a mapcoord outside 0 to 1 gives 1, and every other fragment goes to
     * the map test. Both paths ramp from their tolerance over a fade of 0.35 m on downward-facing
     * surfaces and 1.25 m on upward-facing ones.
     */
    public static String dirlightCaveOcc() {
        // worldpos, _mapcoord and normal must exist under these names in the host dirlight shader.
        return "caveOcc = gpCaveOcclusionAt(worldpos, _mapcoord.xyz, gpCaveFacing(normal));";
    }

    /** Float literal for the GLSL source. */
    private static String f(float value) {
        // Float.toString always writes a decimal point or an exponent, so 600f becomes 600.0,
        // which GLSL reads as a float rather than an int.
        return Float.toString(value);
    }
}
