/*
 * Decides from the graphics settings whether deep-snow or plain winter ground shading applies, and
 * holds the GLSL text for both: uniform declarations, helper functions and shading bodies, with
 * unit numbers and constants spliced in when the strings are built. TERRAIN_FUNCTIONS begins with
 * WHITE_FUNCTION, while WINTER_SHADING needs only WHITE_FUNCTION. Both uniform strings declare
 * gpSnowD, so a shader can take just one of them. All uniforms default to zero, so both bodies do
 * nothing until gpSnowD.x exceeds 0.5. The bodies use names they do not declare, such as
 * DiffuseOut, NormalOut, sse, _worldpos, _snW, _snAmp and _snHitW.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;

/**
 * GLSL snippets and gates for the deep-snow and winter terrain shading.
 */
public final class DeepSnowShader {
    /**
     * The private constructor keeps this holder of static members from being instantiated
     * elsewhere.
     */
    private DeepSnowShader() {
    }

    /**
     * Deep snow is active when enabled, terrain POM is on without bump mode, and the snow depth
     * is positive.
     */
    public static boolean deepSnowEnabled() {
        // All four conditions must hold and are read fresh on each call. useDeepSnow with
        // snowDepth 0 still yields false, and so does terrain POM in bump mode; the terrain
        // shading reads the POM footprint values _pomWx and _pomWy.
        return SkloGraphics.useDeepSnow && SkloGraphics.useTerrainPOM && !SkloGraphics.useTerrainPOMBumpMode && SkloGraphics.snowDepth > 0F;
    }

    /**
     * Winter ground shading is active with deep snow or when the winter reflection or snow
     * brightness differ from their neutral value 1.
     */
    public static boolean winterGroundEnabled() {
        // The comparisons with 1F are exact, so a brightness of 0.999 already enables winter
        // shading, and deep snow alone also makes this true. Winter shading alone multiplies sse.r
        // by gpSnowD.y. The deep-snow body instead keeps the larger of that and the sparkle spec
        // capped at 1.35.
        return deepSnowEnabled()
                || SkloGraphics.winterTerrainReflection != 1F
                || SkloGraphics.winterSnowBrightness != 1F;
    }

    /** Texture unit of the snow tile texture (R read as tile snow, G as occupancy). */
    public static final int TILE_UNIT = 7;

    /** Texture unit of the print texture (R = (displacement+0.25)/1.25). */
    public static final int PRINT_UNIT = 2;

    /**
     * Width of the print texture in texels. _gpSnowPrintS multiplies its UV by this and subtracts
     * 0.5 to reach texel-centre space. It then merges the four cubic B-spline weights per axis
     * into two (g0, g1) and shifts the taps (h0, h1), so four bilinear fetches give a bicubic
     * result. Both print samplers decode R as R * 1.25 - 0.25, so R 0 gives -0.25, R 0.2 gives 0
     * and R 1 gives 1. The shading bends the normal by a centred difference with a step of at
     * least 0.012 and caps the slope length at 2.5.
     */
    public static final int PRINT_TEXELS = 4096;
    /**
     * Equals 4096 / 64 = 64. Sparkle cells come from _snQ * 64 masked to 4096 cells per axis, so
     * the glint layout repeats every 64 units of _snQ, the same figure. A cell glints only when
     * the low ten bits of its hash are below 300, about 29% of cells, and its glint centre stays
     * within the middle half of the cell. The drift noise wraps lattice coordinates with period -
     * 1 masks, so its periods 16, 32 and 64 must be powers of two.
     */
    public static final int PRINT_PERIOD = PRINT_TEXELS / 64;
    /**
     * The shader reads the grid size from gpSnowC.z rather than from this constant, and treats
     * sizes below 2 as no snow. _gpSnowTile maps world xz to tile space with wp * 0.25 plus the
     * origin in gpSnowC.xy and returns 0 outside the grid. It blends toward each lower neighbour
     * within EDGE_TILES of the shared edge or corner. With own level 0.8, a left neighbour of 0.2
     * and f.x 0.05, smoothstep gives about 0.26 and the result is about 0.36, while from f.x 0.15
     * on it stays 0.8. _gpSnowOcc uses the same mapping and returns 1 when G is at least 0.5.
     */
    public static final int TILE_GRID = 64;

    /** Width of the blend toward lower neighbouring tiles, in tiles. */
    public static final float EDGE_TILES = 0.15F;

    /** Offset of the print height encoding. */
    public static final float RIM_MAX = 0.25F;

    public static final float MAX_PRINT_RANGE = 26.0F;

    /** Uniform declarations for the terrain shader. */
    public static final String TERRAIN_UNIFORMS =
            "uniform sampler2D gpSnowPrintTex;\n" +
            "uniform sampler2D gpSnowTileTex;\n" +
            "uniform vec4 gpSnowA = vec4(0.0);\n" +   // z drift strength, w sparkle strength
            "uniform vec4 gpSnowB = vec4(0.0);\n" +   // xy print offset, z print scale
            "uniform vec4 gpSnowC = vec4(0.0);\n" +   // xy tile origin, z tile grid size
            "uniform vec4 gpSnowD = vec4(0.0);\n" +   // x active, y spec damp, z diffuse damp
            "uniform vec4 gpSnowE = vec4(0.0);\n";    // xyz sun direction, w sparkle factor

    /** Uniform declaration for the winter-only shading. */
    public static final String WINTER_UNIFORMS =
            "uniform vec4 gpSnowD = vec4(0.0);\n";

    /** Whiteness (snow) classification of a colour. */
    public static final String WHITE_FUNCTION =
            "float _gpSnowWhite(vec3 c) {\n" +
            "    float mx = max(c.r, max(c.g, c.b));\n" +
            "    float mn = min(c.r, min(c.g, c.b));\n" +
            "    float lum = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "    return smoothstep(0.42, 0.6, lum) * (1.0 - smoothstep(0.08, 0.18, (mx - mn) / max(mx, 1e-3)));\n" +
            "}\n\n";

    /**
     * GLSL helpers for the terrain shader: whiteness, tile lookup, print sampling, hashing and
     * noise.
     */
    public static final String TERRAIN_FUNCTIONS = WHITE_FUNCTION +
            "float _gpSnowTW(ivec2 c) {\n" +
            "    int g = int(gpSnowC.z);\n" +
            "    if (c.x < 0 || c.y < 0 || c.x >= g || c.y >= g) return 0.0;\n" +
            "    return texelFetch(gpSnowTileTex, c, 0).r;\n" +
            "}\n\n" +
            // Tile snow level, blended down toward lower neighbouring
            // tiles near the tile edges.
            "float _gpSnowTile(vec2 wp) {\n" +
            "    if (gpSnowC.z < 2.0) return 0.0;\n" +
            "    vec2 tc = wp * 0.25 + gpSnowC.xy;\n" +
            "    vec2 fl = floor(tc);\n" +
            "    ivec2 c = ivec2(fl);\n" +
            "    float own = _gpSnowTW(c);\n" +
            "    if (own <= 0.0) return 0.0;\n" +
            "    vec2 f = tc - fl;\n" +
            "    float r = own;\n" +
            "    for (int oy = -1; oy <= 1; oy++) {\n" +
            "        for (int ox = -1; ox <= 1; ox++) {\n" +
            "            if (ox == 0 && oy == 0) continue;\n" +
            "            float nv = _gpSnowTW(c + ivec2(ox, oy));\n" +
            "            if (nv >= own) continue;\n" +
            "            float dx = ox < 0 ? f.x : (ox > 0 ? 1.0 - f.x : 0.0);\n" +
            "            float dy = oy < 0 ? f.y : (oy > 0 ? 1.0 - f.y : 0.0);\n" +
            "            r = min(r, mix(nv, own, smoothstep(0.0, " + EDGE_TILES + ", length(vec2(dx, dy)))));\n" +
            "        }\n" +
            "    }\n" +
            "    return r;\n" +
            "}\n\n" +
            // 1 where the tile is marked occupied (G channel), 0 outside
            // the tile grid.
            "float _gpSnowOcc(vec2 wp) {\n" +
            "    float g = gpSnowC.z;\n" +
            "    vec2 tc = floor(wp * 0.25 + gpSnowC.xy);\n" +
            "    if (g < 2.0 || tc.x < 0.0 || tc.y < 0.0 || tc.x > g - 1.0 || tc.y > g - 1.0) return 0.0;\n" +
            "    return step(0.5, texelFetch(gpSnowTileTex, ivec2(tc), 0).g);\n" +
            "}\n\n" +
            // Print displacement at a world position.
            "float _gpSnowPrint(vec2 wp) {\n" +
            "    return textureLod(gpSnowPrintTex, (wp + gpSnowB.xy) * gpSnowB.z, 0.0).r * " + (RIM_MAX * 5F) + " - " + RIM_MAX + ";\n" +
            "}\n\n" +
            // Bicubic B-spline print sample built from four bilinear taps.
            "float _gpSnowPrintS(vec2 wp) {\n" +
            "    vec2 t = (wp + gpSnowB.xy) * gpSnowB.z * " + PRINT_TEXELS + ".0 - 0.5;\n" +
            "    vec2 i = floor(t);\n" +
            "    vec2 f = t - i;\n" +
            "    vec2 f2 = f * f;\n" +
            "    vec2 f3 = f2 * f;\n" +
            "    vec2 w0 = (1.0 - 3.0 * f + 3.0 * f2 - f3) / 6.0;\n" +
            "    vec2 w1 = (4.0 - 6.0 * f2 + 3.0 * f3) / 6.0;\n" +
            "    vec2 w2 = (1.0 + 3.0 * f + 3.0 * f2 - 3.0 * f3) / 6.0;\n" +
            "    vec2 w3 = f3 / 6.0;\n" +
            "    vec2 g0 = w0 + w1;\n" +
            "    vec2 g1 = w2 + w3;\n" +
            "    vec2 h0 = (i - 0.5 + w1 / g0) / " + PRINT_TEXELS + ".0;\n" +
            "    vec2 h1 = (i + 1.5 + w3 / g1) / " + PRINT_TEXELS + ".0;\n" +
            "    float a = textureLod(gpSnowPrintTex, h0, 0.0).r;\n" +
            "    float b = textureLod(gpSnowPrintTex, vec2(h1.x, h0.y), 0.0).r;\n" +
            "    float c = textureLod(gpSnowPrintTex, vec2(h0.x, h1.y), 0.0).r;\n" +
            "    float d = textureLod(gpSnowPrintTex, h1, 0.0).r;\n" +
            "    float v = g0.y * (g0.x * a + g1.x * b) + g1.y * (g0.x * c + g1.x * d);\n" +
            "    return v * " + (RIM_MAX * 5F) + " - " + RIM_MAX + ";\n" +
            "}\n\n" +
            "uint _gpSnowHash(ivec2 p) {\n" +
            "    uint h = uint(p.x) * 1597334677u ^ uint(p.y) * 3812015801u;\n" +
            "    h ^= h >> 16;\n" +
            "    h *= 2246822519u;\n" +
            "    h ^= h >> 13;\n" +
            "    h *= 3266489917u;\n" +
            "    h ^= h >> 16;\n" +
            "    return h;\n" +
            "}\n\n" +
            "float _gpSnowLattice(ivec2 c) {\n" +
            "    return float(_gpSnowHash(c) & 65535u) / 65535.0;\n" +
            "}\n\n" +
            // Tileable value noise returning the value and its two
            // derivatives; periods must be powers of two.
            "vec3 _gpSnowNoise(vec2 p, ivec2 period) {\n" +
            "    vec2 i = floor(p);\n" +
            "    vec2 f = p - i;\n" +
            "    vec2 u = f * f * (3.0 - 2.0 * f);\n" +
            "    vec2 du = 6.0 * f * (1.0 - f);\n" +
            "    ivec2 m = period - 1;\n" +
            "    ivec2 c0 = ivec2(i) & m;\n" +
            "    ivec2 c1 = (ivec2(i) + 1) & m;\n" +
            "    float a = _gpSnowLattice(c0);\n" +
            "    float b = _gpSnowLattice(ivec2(c1.x, c0.y));\n" +
            "    float c = _gpSnowLattice(ivec2(c0.x, c1.y));\n" +
            "    float d = _gpSnowLattice(c1);\n" +
            "    float k = a - b - c + d;\n" +
            "    return vec3(a + (b - a) * u.x + (c - a) * u.y + k * u.x * u.y, du * vec2(b - a + k * u.y, c - a + k * u.x));\n" +
            "}\n\n";

    /**
     * GLSL body: print relief, drift normal, sparkle, spec and diffuse damping of snow, gated on
     * the active flag gpSnowD.x.
     */
    public static final String TERRAIN_SHADING =
            "    if (gpSnowD.x > 0.5) {\n" +
            "        vec3 _snEye = gpEye.w > 0.5 ? gpEye.xyz : playerpos.xyz;\n" +
            "        float _snDist = length(_worldpos.xz - _snEye.xz);\n" +
            "        float _snWhite = _gpSnowWhite(DiffuseOut.rgb);\n" +
            "        float _snMat = _snWhite * _snW;\n" +
            "        vec3 _snN0 = normalize(_normal);\n" +
            "        vec3 _snB = normalize(cross(vec3(1.0, 0.0, 0.0), _snN0));\n" +
            "        vec3 _snT = normalize(cross(_snN0, _snB));\n" +
            "        vec2 _snQ = _worldpos.xz + gpSnowB.xy;\n" +
            "        float _snFp = max(length(_pomWx), length(_pomWy));\n" +
            "        float _snSpec = 0.0;\n" +
            "        if (_snAmp > 0.0) {\n" +
            // Print relief: bend the normal by the centered-difference
            // slope of the print and tint the print.
            "            float _snC = max(_gpSnowPrintS(_snHitW), 0.0);\n" +
            "            float _snE = max(0.012, _snFp * 1.5);\n" +
            "            float _snGx = (_gpSnowPrintS(_snHitW + vec2(_snE, 0.0)) - _gpSnowPrintS(_snHitW - vec2(_snE, 0.0))) * _snAmp / (2.0 * _snE);\n" +
            "            float _snGz = (_gpSnowPrintS(_snHitW + vec2(0.0, _snE)) - _gpSnowPrintS(_snHitW - vec2(0.0, _snE))) * _snAmp / (2.0 * _snE);\n" +
            "            float _snGm = length(vec2(_snGx, _snGz));\n" +
            "            if (_snGm > 2.5) { _snGx *= 2.5 / _snGm; _snGz *= 2.5 / _snGm; }\n" +
            "            NormalOut.xyz = normalize(NormalOut.xyz + normalize(_snT * _snGx + _snB * _snGz + _snN0) - _snN0);\n" +
            "            vec3 _snTint = mix(vec3(0.84), vec3(0.78, 0.84, 0.95), _snWhite);\n" +
            "            DiffuseOut.rgb *= mix(vec3(1.0), _snTint, smoothstep(0.05, 0.9, _snC) * clamp(_snAmp / 0.04, 0.4, 1.0));\n" +
            "        }\n" +
            // Drift: normal perturbation from two tileable noise layers,
            // faded out with distance.
            "        float _snDrift = gpSnowA.z * _snMat * (1.0 - smoothstep(45.0, 90.0, _snDist));\n" +
            "        if (_snDrift > 0.0) {\n" +
            "            vec3 _snN1 = _gpSnowNoise(_snQ * vec2(0.25, 0.5), ivec2(16, 32));\n" +
            "            vec3 _snN2 = _gpSnowNoise(_snQ + vec2(17.0, 5.0), ivec2(64, 64));\n" +
            "            vec2 _snG = _snN1.yz * vec2(0.25, 0.5) * 0.08 + _snN2.yz * 0.02 * (1.0 - smoothstep(0.08, 0.25, _snFp));\n" +
            "            NormalOut.xyz = normalize(NormalOut.xyz - (_snT * _snG.x + _snB * _snG.y) * _snDrift);\n" +
            "        }\n" +
            // Sparkle: hashed glints per cell with random facets, near
            // the camera only.
            "        float _snSp = gpSnowA.w * gpSnowE.w * _snWhite * min(_snW * 2.0, 1.0) * (1.0 - smoothstep(12.0, 24.0, _snDist)) * (1.0 - smoothstep(0.5, 0.9, _snFp * 64.0));\n" +
            "        if (_snSp > 0.0) {\n" +
            "            vec2 _snSc = _snQ * 64.0;\n" +
            "            ivec2 _snCell = ivec2(floor(_snSc)) & ivec2(" + (PRINT_TEXELS - 1) + ");\n" +
            "            uint _snH = _gpSnowHash(_snCell + ivec2(911, 377));\n" +
            "            if ((_snH & 1023u) < 300u) {\n" +
            "                vec2 _snCtr = vec2(0.25) + 0.5 * vec2(float((_snH >> 10) & 255u), float((_snH >> 18) & 255u)) / 255.0;\n" +
            "                float _snDot = 1.0 - smoothstep(0.14, 0.32, length(fract(_snSc) - _snCtr));\n" +
            "                vec3 _snL = normalize(gpSnowE.xyz);\n" +
            "                if (_snDot > 0.0 && dot(_snN0, _snL) > 0.02) {\n" +
            "                    uint _snH2 = _gpSnowHash(_snCell + ivec2(4099, 7919));\n" +
            "                    float _snA = float(_snH2 & 1023u) / 1023.0 * 6.2831853;\n" +
            "                    float _snTl = 0.6 * sqrt(float((_snH2 >> 10) & 1023u) / 1023.0);\n" +
            "                    vec3 _snF = normalize(_snN0 + (_snT * cos(_snA) + _snB * sin(_snA)) * _snTl);\n" +
            "                    vec3 _snHv = normalize(_snL + normalize(_snEye - _worldpos));\n" +
            "                    float _snG = smoothstep(0.9945, 0.999, dot(_snF, _snHv)) * _snDot;\n" +
            "                    if (_snG > 0.0) {\n" +
            "                        NormalOut.xyz = normalize(mix(normalize(NormalOut.xyz), _snHv, _snG * min(_snSp, 1.0)));\n" +
            "                        _snSpec = _snSp * _snG;\n" +
            "                    }\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            // Spec and diffuse damping of white (snow) surfaces.
            "        sse.r = max(sse.r * gpSnowD.y, min(_snSpec * 1.1, 1.35));\n" +
            "        DiffuseOut.rgb *= mix(1.0, gpSnowD.z, _snWhite);\n" +
            "        if (_snWhite > 0.5 && sse.b > -0.4 && sse.b < -0.1) sse.b = -1.0;\n" +
            "    }\n";

    /**
     * GLSL body: spec and diffuse damping of snow without deep snow, gated on the active flag
     * gpSnowD.x.
     */
    public static final String WINTER_SHADING =
            "    if (gpSnowD.x > 0.5) {\n" +
            "        float _snWhite = _gpSnowWhite(DiffuseOut.rgb);\n" +
            "        sse.r *= gpSnowD.y;\n" +
            "        DiffuseOut.rgb *= mix(1.0, gpSnowD.z, _snWhite);\n" +
            "        if (_snWhite > 0.5 && sse.b > -0.4 && sse.b < -0.1) sse.b = -1.0;\n" +
            "    }\n";
}
