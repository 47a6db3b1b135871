/*
 * Provides the on-switch and clamped settings for ploughed furrows, the GLSL uniforms and helper
 * functions that the terrain shader includes, and the CPU mapping that keeps crops and models on
 * furrow rows. In the shader, _gpFieldWeight reads the green channel of tileReliefTex. Texels
 * above 1.5/255 count as field weight, and the weight is zero within one tile of the grid border.
 * At field edges and concave corners it is blended over a band gpFurrow.w wide. _gpFurrow takes
 * its depth either from the 128 profile samples, packed four per vec4 in gpFurP and interpolated
 * with Catmull-Rom, or from a smoothstep wave with gpFurrow.x periods per unit of t.x.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;

/**
 * Ploughed field furrows: settings access, the GLSL snippets for the terrain
 * shader and the CPU mapping of positions onto furrow rows.
 */
public final class FieldFurrows {

    /** Tile edge length in world units. */
    private static final float TILE_SIZE = 4f;
    /** Squeeze applied to crop positions towards their row crest. */
    private static final float CROP_SQUEEZE = 0.25f;
    /** Share of the crop drift kept while furrows are on. */
    private static final float CROP_DRIFT = 0.3f;

    /** Uniform declarations for the terrain shader. */
    public static final String UNIFORMS =
        "uniform vec4 gpFurrow = vec4(0.0);\n"
        + "uniform vec4 gpFurrow2 = vec4(0.0);\n"
        + "uniform vec4 gpFurrow3 = vec4(0.0);\n"
        + "uniform vec4 gpFurrow4 = vec4(1.5, 0.0, 0.0, 0.0);\n"
        + "uniform vec4 gpEye = vec4(0.0);\n"
        + "uniform vec4 gpFurP[32];\n";

    /** Furrow, noise and field-weight functions for the terrain shader. */
    public static final String FUNCTIONS =
        "uint _gpFurHash(ivec2 p) {\n"
        + "    uint h = uint(p.x + 1048576) * 1664525u ^ uint(p.y + 1048576) * 2246822519u;\n"
        + "    h ^= h >> 16;\n"
        + "    h *= 2146121005u;\n"
        + "    h ^= h >> 15;\n"
        + "    h *= 2221713035u;\n"
        + "    h ^= h >> 16;\n"
        + "    return h;\n"
        + "}\n"
        + "\n"
        + "float _gpFurNoise(vec2 p) {\n"
        + "    vec2 i = floor(p);\n"
        + "    vec2 f = p - i;\n"
        + "    f = f * f * (3.0 - 2.0 * f);\n"
        + "    ivec2 c = ivec2(i);\n"
        + "    float a = float(_gpFurHash(c) & 65535u) / 65535.0;\n"
        + "    float b = float(_gpFurHash(c + ivec2(1, 0)) & 65535u) / 65535.0;\n"
        + "    float d = float(_gpFurHash(c + ivec2(0, 1)) & 65535u) / 65535.0;\n"
        + "    float e = float(_gpFurHash(c + ivec2(1, 1)) & 65535u) / 65535.0;\n"
        + "    return mix(mix(a, b, f.x), mix(d, e, f.x), f.y);\n"
        + "}\n"
        + "\n"
        + "float _gpFurTap(int i) {\n"
        + "    i = i & 127;\n"
        + "    return gpFurP[i >> 2][i & 3];\n"
        + "}\n"
        + "\n"
        + "float _gpFurProfile(float u) {\n"
        + "    float s = fract(u) * 128.0 - 0.5;\n"
        + "    float f = fract(s);\n"
        + "    int i = int(floor(s));\n"
        + "    float p0 = _gpFurTap(i - 1);\n"
        + "    float p1 = _gpFurTap(i);\n"
        + "    float p2 = _gpFurTap(i + 1);\n"
        + "    float p3 = _gpFurTap(i + 2);\n"
        + "    return p1 + 0.5 * f * (p2 - p0 + f * (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3 + f * (3.0 * (p1 - p2) + p3 - p0)));\n"
        + "}\n"
        + "\n"
        + "float _gpFurrow(vec2 t) {\n"
        + "    float r = t.x * gpFurrow.x;\n"
        + "    float depth = gpFurrow3.w > 0.5 ? _gpFurProfile(t.x) : smoothstep(0.14, 0.94, abs(fract(r) - 0.5) * 2.0);\n"
        + "    float crest = _gpFurNoise(vec2(r * 0.9, t.y * 1.6));\n"
        + "    return clamp(depth + (1.0 - depth) * crest * 0.1, 0.0, 1.0);\n"
        + "}\n"
        + "\n"
        + "float _gpFurClod(vec2 t) {\n"
        + "    vec2 m = t * 4.0;\n"
        + "    return _gpFurNoise(m * 4.0) + 0.5 * _gpFurNoise(m * 9.0 + 17.0) - 0.75;\n"
        + "}\n"
        + "\n"
        + "float _gpFieldG(ivec2 c) {\n"
        + "    float g = texelFetch(tileReliefTex, c, 0).g;\n"
        + "    return g > 1.5 / 255.0 ? g : 0.0;\n"
        + "}\n"
        + "\n"
        + "void _gpEdgeTap(ivec2 c, float d, inout vec2 e) {\n"
        + "    float g = texelFetch(tileReliefTex, c, 0).g;\n"
        + "    if (g < 1.5 / 255.0) e.x = min(e.x, d);\n"
        + "    if (g > 0.5 / 255.0 && g < 1.5 / 255.0) e.y = min(e.y, d);\n"
        + "}\n"
        + "\n"
        + "vec2 _gpFieldEdges(vec2 tc) {\n"
        + "    ivec2 c = ivec2(floor(tc));\n"
        + "    vec2 f = tc - vec2(c);\n"
        + "    vec2 g = 1.0 - f;\n"
        + "    vec2 e = vec2(1.0);\n"
        + "    _gpEdgeTap(c + ivec2(-1, 0), f.x, e);\n"
        + "    _gpEdgeTap(c + ivec2(1, 0), g.x, e);\n"
        + "    _gpEdgeTap(c + ivec2(0, -1), f.y, e);\n"
        + "    _gpEdgeTap(c + ivec2(0, 1), g.y, e);\n"
        + "    _gpEdgeTap(c + ivec2(-1, -1), length(f), e);\n"
        + "    _gpEdgeTap(c + ivec2(1, -1), length(vec2(g.x, f.y)), e);\n"
        + "    _gpEdgeTap(c + ivec2(-1, 1), length(vec2(f.x, g.y)), e);\n"
        + "    _gpEdgeTap(c + ivec2(1, 1), length(g), e);\n"
        + "    return e * 4.0;\n"
        + "}\n"
        + "\n"
        + "float _gpFieldEdge(float own, float nb, float dist, float fw) {\n"
        + "    return mix(nb > 0.0 ? 0.5 * (own + nb) : 0.0, own, smoothstep(0.0, fw, dist));\n"
        + "}\n"
        + "\n"
        + "float _gpFieldCorner(float a, float b, float diag, float dx, float dy, float fw) {\n"
        + "    if (a <= 0.0 || b <= 0.0 || diag > 0.0) return 1.0;\n"
        + "    return 1.0 - (1.0 - smoothstep(0.0, fw, dx)) * (1.0 - smoothstep(0.0, fw, dy));\n"
        + "}\n"
        + "\n"
        + "float _gpFieldWeight(vec2 tc, float grid) {\n"
        + "    ivec2 c = ivec2(floor(tc));\n"
        + "    int g = int(grid);\n"
        + "    if (c.x < 1 || c.y < 1 || c.x > g - 2 || c.y > g - 2) return 0.0;\n"
        + "    float own = _gpFieldG(c);\n"
        + "    if (own <= 0.0) return 0.0;\n"
        + "    vec2 f = tc - vec2(c);\n"
        + "    float fw = gpFurrow.w;\n"
        + "    float l = _gpFieldG(c + ivec2(-1, 0));\n"
        + "    float r = _gpFieldG(c + ivec2(1, 0));\n"
        + "    float d = _gpFieldG(c + ivec2(0, -1));\n"
        + "    float u = _gpFieldG(c + ivec2(0, 1));\n"
        + "    float wx = _gpFieldEdge(own, l, f.x, fw);\n"
        + "    wx = mix(_gpFieldEdge(own, r, 1.0 - f.x, fw), wx, step(f.x, 0.5));\n"
        + "    float wy = _gpFieldEdge(own, d, f.y, fw);\n"
        + "    wy = mix(_gpFieldEdge(own, u, 1.0 - f.y, fw), wy, step(f.y, 0.5));\n"
        + "    float w = wx * wy / own;\n"
        + "    w *= _gpFieldCorner(l, d, _gpFieldG(c + ivec2(-1, -1)), f.x, f.y, fw);\n"
        + "    w *= _gpFieldCorner(r, d, _gpFieldG(c + ivec2(1, -1)), 1.0 - f.x, f.y, fw);\n"
        + "    w *= _gpFieldCorner(l, u, _gpFieldG(c + ivec2(-1, 1)), f.x, 1.0 - f.y, fw);\n"
        + "    w *= _gpFieldCorner(r, u, _gpFieldG(c + ivec2(1, 1)), 1.0 - f.x, 1.0 - f.y, fw);\n"
        + "    return w;\n"
        + "}\n"
        + "\n";

    /** Furrows are on: needs terrain POM without bump mode and a positive depth. */
    public static boolean enabled() {
        // All four settings must hold. Whenever this is false, cropCenter, cropDrift and modelX
        // return their inputs unchanged, so switching to bump mode also stops crops snapping to
        // rows.
        return SkloGraphics.useFieldFurrows
            && SkloGraphics.useTerrainPOM
            && !SkloGraphics.useTerrainPOMBumpMode
            && SkloGraphics.fieldFurrowDepth > 0f;
    }

    /** Ridge count per tile, clamped to [2, 8]. */
    public static int ridgesPerTile() {
        // A setting of 12 gives 8, and 0 or a negative value gives 2, so the period in rowX is
        // never a division by zero.
        return Math.max(2, Math.min(8, SkloGraphics.fieldFurrowsPerTile));
    }

    /** Furrow depth, clamped to [0, 0.5]. */
    public static float depth() {
        // A negative setting becomes 0, although enabled already requires the raw setting to be
        // positive.
        return Math.max(0f, Math.min(0.5f, SkloGraphics.fieldFurrowDepth));
    }

    /** Share of the depth kept for untended fields, clamped to [0, 1]. */
    public static float untendedFactor() {
        // For example, 1.5 becomes 1 and -0.2 becomes 0.
        return Math.max(0f, Math.min(1f, SkloGraphics.fieldFurrowUntendedDepth));
    }

    public static float edgeFadeTiles() {
        // The setting is in world units and is divided by the 4-unit tile. For example, 1.0 gives
        // 0.25, 0.04 is raised to 0.02, and 4 is capped at 0.45, which keeps the fade under half a
        // tile.
        return Math.max(0.02f, Math.min(0.45f, SkloGraphics.fieldFurrowEdgeFade / TILE_SIZE));
    }

    public static float hardEdgeFade() {
        // Unlike edgeFadeTiles, this value is not divided by the tile size; it is only clamped to
        // [0.1, 2].
        return Math.max(0.1f, Math.min(2f, SkloGraphics.fieldFurrowHardEdgeFade));
    }

    /**
     * Maps x towards the crest of its furrow row within the tile: the offset from
     * the crest is scaled by {@code squeeze}, so 0 snaps onto the crest and 1 keeps x.
     * Uses the detected profile's crests when there is one, else evenly spaced rows.
     */
    public static float rowX(final float x, final float squeeze) {
        // floor keeps the tile start correct for negative x: x = -1 gives met = -4 and local = 3.
        final float met = (float) Math.floor(x / TILE_SIZE) * TILE_SIZE;
        final float local = x - met;
        final FurrowProfile profile = FurrowProfile.current();
        if (profile != null) {
            // Profile crests are fractions of a tile, so local (0..4) is scaled by 0.25 and the
            // crest is scaled back by TILE_SIZE. nearestCrest does not wrap, so a point near a
            // tile edge snaps to a crest inside this tile, never to one in the next tile.
            final float crest = profile.nearestCrest(local * 0.25f) * TILE_SIZE;
            // With squeeze 0.25, local 1.3 and crest 1.0 give met + 1.0 + 0.3 * 0.25 = met +
            // 1.075.
            return met + crest + (local - crest) * squeeze;
        }
        final int ridges = ridgesPerTile();
        final float period = TILE_SIZE / ridges;
        int index = (int) Math.floor(local / period);
        // The clamping keeps index in 0..ridges-1 even if floating-point rounding puts local at or
        // just past an edge of the tile.
        if (index < 0) {
            index = 0;
        }
        if (index > ridges - 1) {
            index = ridges - 1;
        }
        // Evenly spaced crests sit in the middle of each row. For example, 4 ridges give period 1
        // and crests at 0.5, 1.5, 2.5 and 3.5, so local 1.2 maps to 1.5 + (1.2 - 1.5) * squeeze.
        final float crest = (index + 0.5f) * period;
        return met + crest + (local - crest) * squeeze;
    }

    /** Centre of a crop span, pulled towards its row crest while furrows are on. */
    public static float cropCenter(final float x0, final float x1) {
        final float center = (x0 + x1) * 0.5f;
        // For example, span 2..6 has centre 4, which is on a tile boundary. With 4 even ridges
        // this is local 0, so it goes to crest 0.5 and returns 4 + 0.5 - 0.5 * 0.25 = 4.375.
        return enabled() ? rowX(center, CROP_SQUEEZE) : center;
    }

    /** Half width of a crop span, reduced while furrows are on. */
    public static float cropDrift(final float x0, final float x1) {
        final float drift = (x1 - x0) * 0.5f;
        // Only 30% of the half width is kept: span 2..6 gives 2 with furrows off and 0.6 with them
        // on.
        return enabled() ? drift * CROP_DRIFT : drift;
    }

    /** Snaps a render-relative model x onto its row crest while furrows are on. */
    public static float modelX(final float relativeX, final float renderOriginX) {
        if (!enabled()) {
            return relativeX;
        }
        // Adding the origin gives a world-space x, so rows line up with tiles wherever the render
        // origin is. The origin is subtracted again afterwards. Squeeze 0 puts the result exactly
        // on the crest.
        return rowX(relativeX + renderOriginX, 0f) - renderOriginX;
    }

    private FieldFurrows() {}
}
