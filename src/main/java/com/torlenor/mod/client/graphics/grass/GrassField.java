package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.terrain.DiagonalTiles;
import com.torlenor.mod.client.graphics.weather.DeepSnow;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.GrassData;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.lwjgl.opengl.Display;

/**
 * Stylized grass. The world is split into PATCH_TILES x PATCH_TILES tile patches; each patch is drawn as one
 * point cloud of blades (plus a quad cloud of flowers) that the shaders place, bend and colour from per-patch
 * height and tile uniforms. Vanilla grass decorators are dropped on tiles this renderer covers. Patches are
 * rebuilt when marked dirty and refreshed slowly in the background.
 */
public final class GrassField {

    private static final Logger logger = Logger.getLogger(GrassField.class.getName());

    /**
     * Style codes index the shader's nine-entry tables (GPG_ROOT, GPG_DENSITY and the rest) and
     * occupy the low four bits of a packed tile info, so they must stay below 16. Code 15 is used
     * for house floors in rebuild, and gpgIsGrass accepts only codes 1 to 14. visualStyle turns
     * STYLE_TREE into STYLE_GRASS before packing.
     */
    public static final int STYLE_NONE = 0;
    public static final int STYLE_GRASS = 1;
    public static final int STYLE_LAWN = 2;
    public static final int STYLE_TREE = 3;
    public static final int STYLE_STEPPE = 4;
    public static final int STYLE_TUNDRA = 5;
    public static final int STYLE_MARSH = 6;
    public static final int STYLE_MYCELIUM = 7;
    public static final int STYLE_ENCHANTED = 8;

    /** Multiplier of the diagonal part in an encoded tile info. */
    static final int DIAG_UNIT = 16384;
    /** Patch edge in tiles. */
    private static final int PATCH_TILES = 2;
    /** 2x2 tiles have 3x3 height corners. */
    private static final int CORNERS = 3;
    /** 2x2 tiles plus a one-tile margin on each side. */
    private static final int TILE_ROW = PATCH_TILES + 2;
    /**
     * Ceiling division to whole vec4s: 3x3 = 9 corner heights need (9 + 3) / 4 = 3 vec4s and the
     * 4x4 = 16 margin tiles need (16 + 3) / 4 = 4, matching gpgHeights[3] and gpgTiles[4] in
     * COMMON_GLSL; those GLSL sizes and the fixed 4-wide and 3-wide indexing in gpgTileInfo and
     * gpgCorner depend on PATCH_TILES being 2.
     */
    private static final int HEIGHT_VEC4 = (CORNERS * CORNERS + 3) / 4;
    private static final int TILE_VEC4 = (TILE_ROW * TILE_ROW + 3) / 4;
    /** Patch edge in world units. */
    private static final float PATCH_SIZE = PATCH_TILES * 4.0f;
    /** Blade segment counts for near, mid and far patches. */
    private static final int[] SEGMENTS = {4, 2, 1};

    /** Quads per flower in the flower template. */
    private static final int FLOWER_QUADS = 3;
    /**
     * A patch the camera loop has not reached for more than this many frames is taken out of the
     * map and parked in spare for reuse.
     */
    private static final int MAX_IDLE_FRAMES = 240;

    /** Distance-LOD keep parameters. */
    public static final float LOD_FALL1 = 1.3f, LOD_KNEE = 30.0f, LOD_FALL2 = 1.75f, LOD_WIDTH_EXP = 1.0f, LOD_WIDTH_MAX = 400.0f;

    // --- Per-style palettes, noise, seasons and diagonal-tile helpers shared by the grass shaders.
    //     Style indices follow STYLE_*.

    public static final String COLOR_GLSL =
            "const vec3 GPG_ROOT[9] = vec3[9](vec3(0.0), vec3(0.17, 0.31, 0.06), vec3(0.15, 0.29, 0.07), vec3(0.13, 0.25, 0.06),\n"
                    + "    vec3(0.34, 0.31, 0.14), vec3(0.24, 0.24, 0.14), vec3(0.10, 0.21, 0.07), vec3(0.19, 0.12, 0.17), vec3(0.08, 0.25, 0.17));\n"
                    + "const vec3 GPG_TIP[9] = vec3[9](vec3(0.0), vec3(0.50, 0.70, 0.16), vec3(0.40, 0.62, 0.15), vec3(0.42, 0.60, 0.15),\n"
                    + "    vec3(0.80, 0.71, 0.38), vec3(0.58, 0.56, 0.38), vec3(0.36, 0.55, 0.19), vec3(0.50, 0.36, 0.47), vec3(0.42, 0.88, 0.60));\n"
                    + "const vec3 GPG_SUNNY[9] = vec3[9](vec3(0.0), vec3(0.78, 0.82, 0.26), vec3(0.62, 0.74, 0.22), vec3(0.58, 0.68, 0.20),\n"
                    + "    vec3(0.88, 0.78, 0.46), vec3(0.66, 0.62, 0.44), vec3(0.52, 0.66, 0.24), vec3(0.60, 0.44, 0.56), vec3(0.58, 0.95, 0.70));\n"
                    + "uint gpgHashU(uint x)\n{\n"
                    + "    x ^= x >> 16;\n    x *= 0x7feb352du;\n    x ^= x >> 15;\n    x *= 0x846ca68bu;\n    x ^= x >> 16;\n"
                    + "    return x;\n}\n"
                    + "float gpgNoise(vec2 p)\n{\n"
                    + "    vec2 i = floor(p);\n    vec2 f = fract(p);\n    f = f * f * (3.0 - 2.0 * f);\n    ivec2 c = ivec2(i);\n"
                    + "    float a = float(gpgHashU(uint(c.x) * 1597334677u ^ uint(c.y) * 3812015801u) >> 8) / 16777216.0;\n"
                    + "    float b = float(gpgHashU(uint(c.x + 1) * 1597334677u ^ uint(c.y) * 3812015801u) >> 8) / 16777216.0;\n"
                    + "    float cc = float(gpgHashU(uint(c.x) * 1597334677u ^ uint(c.y + 1) * 3812015801u) >> 8) / 16777216.0;\n"
                    + "    float d = float(gpgHashU(uint(c.x + 1) * 1597334677u ^ uint(c.y + 1) * 3812015801u) >> 8) / 16777216.0;\n"
                    + "    return mix(mix(a, b, f.x), mix(cc, d, f.x), f.y);\n}\n"
                    // Season weights ordered winter, spring, summer, fall.
                    + "uniform vec4 gpgS;\n"
                    // Per-style ground tint: rgb colour, strength in w.
                    + "uniform vec4 gpgGroundCol[9];\n"
                    // Pull colours toward their luminance to damp saturation, then scale the level.
                    + "const float GPG_CHROMA = 0.45;\nconst float GPG_LEVEL = 0.88;\n"
                    + "const vec3 GPG_SNOW = vec3(0.80, 0.83, 0.88);\n"
                    // Large-scale noise so seasonal change is uneven.
                    + "float gpgSeasonPatch(vec2 world)\n{\n"
                    + "    return clamp(gpgNoise(world * 0.045 + vec2(3.1, 7.7)) * 0.7 + gpgNoise(world * 0.19 + vec2(11.3, 2.9)) * 0.3, 0.0, 1.0);\n}\n"
                    // Mycelium and enchanted (style > 6.5) follow spring and fall at reduced strength.
                    + "vec3 gpgSeason(vec3 c, float style, float part, vec2 world)\n{\n"
                    + "    float k = style > 6.5 ? 0.45 : 1.0;\n"
                    + "    float pv = gpgSeasonPatch(world);\n"
                    + "    float l = clamp(dot(c, vec3(0.30, 0.59, 0.11)) / mix(0.24, 0.58, part), 0.65, 1.45);\n"
                    + "    float lf = clamp(l, 0.8, 1.12);\n"
                    + "    vec3 spring = mix(c * vec3(0.93, 1.05, 0.86), vec3(0.28, 0.52, 0.12) * mix(0.8, 1.15, part) * lf, 0.22);\n"
                    + "    vec3 fallC = mix(mix(vec3(0.25, 0.16, 0.07), vec3(0.27, 0.21, 0.09), pv), mix(vec3(0.64, 0.33, 0.12), vec3(0.60, 0.42, 0.19), pv), part) * lf;\n"
                    + "    vec3 fall = mix(c, fallC, mix(0.62, 0.92, part) * mix(0.8, 1.0, smoothstep(0.2, 0.7, pv)));\n"
                    // Frost grows from root toward tip.
                    + "    float frost = smoothstep(0.3, 1.0, part) * mix(0.72, 1.0, pv);\n"
                    + "    vec3 winterC = mix(mix(vec3(0.38, 0.39, 0.36), vec3(0.60, 0.57, 0.45), smoothstep(0.0, 0.6, part)), GPG_SNOW, frost) * mix(1.0, l, 0.35);\n"
                    + "    vec3 winter = mix(c, winterC, 0.92);\n"
                    + "    vec3 s = c * gpgS.z + mix(c, spring, k) * gpgS.y + mix(c, fall, k) * gpgS.w + mix(c, winter, max(k, 0.85)) * gpgS.x;\n"
                    + "    s /= max(gpgS.x + gpgS.y + gpgS.z + gpgS.w, 1e-3);\n"
                    + "    vec3 res = mix(vec3(dot(s, vec3(0.30, 0.59, 0.11))), s, GPG_CHROMA) * GPG_LEVEL;\n"
                    // Blend toward the style's ground tint at the same luminance.
                    + "    vec4 gg = gpgGroundCol[int(clamp(style + 0.5, 0.0, 8.0))];\n"
                    + "    if (gg.w > 0.0) {\n"
                    + "        float lr = dot(res, vec3(0.30, 0.59, 0.11));\n"
                    + "        vec3 g = gg.rgb * (lr / max(dot(gg.rgb, vec3(0.30, 0.59, 0.11)), 0.001));\n"
                    + "        res = mix(res, g, gg.w * mix(0.8, 0.55, part));\n    }\n"
                    + "    return res;\n}\n"
                    + "const vec3 GPG_FLOWER[8] = vec3[8](vec3(0.0), vec3(1.0, 0.88, 0.22), vec3(0.95, 0.36, 0.08), vec3(0.62, 0.40, 0.86),\n"
                    + "    vec3(0.95, 0.95, 0.91), vec3(0.26, 0.38, 0.93), vec3(0.80, 0.88, 0.36), vec3(0.88, 0.50, 0.76));\n"
                    + "const float GPG_FAR_ROOT = 0.62;\nconst float GPG_FAR_TIP = 1.12;\nconst float GPG_FAR_GAP = 0.80;\n"
                    + "const float GPG_TIP_K = 0.84;\nconst float GPG_SUNNY_K = 0.76;\n"
                    + "vec3 gpgTipBase(int s, float sunny)\n{\n"
                    + "    return mix(GPG_TIP[s] * GPG_TIP_K, GPG_SUNNY[s] * GPG_SUNNY_K, sunny * 0.8);\n}\n"
                    + "vec3 gpgFarBase(int s, float v1, float v2)\n{\n"
                    + "    float sunny = smoothstep(0.38, 0.78, v1 * 0.8 + v2 * 0.3);\n"
                    + "    return mix(GPG_ROOT[s] * (0.9 + 0.2 * v2), gpgTipBase(s, sunny), 0.62);\n}\n"
                    // World-space brightness variation.
                    + "float gpgMacro(vec2 world)\n{\n"
                    + "    float m = gpgNoise(world * 0.31 + vec2(3.7, 8.1)) * 0.65 + gpgNoise(world * 0.83 + vec2(1.9, 4.4)) * 0.35;\n"
                    + "    return 0.86 + 0.28 * m;\n}\n"
                    // Large patches tinted between cooler green and warmer gold.
                    + "vec3 gpgPatchTint(vec2 world)\n{\n"
                    + "    float l = gpgNoise(world * 0.012 + vec2(4.7, 0.3)) * 0.6 + gpgNoise(world * 0.035 + vec2(1.3, 6.1)) * 0.4;\n"
                    + "    return mix(vec3(0.86, 0.97, 0.88), vec3(1.14, 1.05, 0.84), smoothstep(0.2, 0.8, l));\n}\n"
                    // Gust field: two noise octaves drifting with the accumulated wind offset (gpgA.yz).
                    + "float gpgGustG(vec2 world)\n{\n"
                    + "    float g1 = gpgNoise((world - gpgA.yz) * 0.035);\n"
                    + "    float g2 = gpgNoise((world - gpgA.yz * 1.35) * 0.11 + vec2(17.3, 5.1));\n"
                    + "    float g = clamp(g1 * 0.8 + g2 * 0.35 - 0.12, 0.0, 1.0);\n"
                    + "    return g * g * (3.0 - 2.0 * g);\n}\n"
                    + "float gpgGustAt(vec2 world)\n{\n"
                    + "    return gpgGustG(world) * clamp(gpgA.w * 1.4 + gpgB.z, 0.0, 1.0);\n}\n"
                    + "vec3 gpgFieldColor(float style, vec2 world, float gust)\n{\n"
                    + "    float v1 = gpgNoise(world * 0.028);\n"
                    + "    float v2 = gpgNoise(world * 0.11 + vec2(5.2, 1.3));\n"
                    + "    vec3 avg0 = gpgFarBase(int(style), v1, v2);\n"
                    + "    float macro = gpgMacro(world);\n"
                    + "    vec3 r = gpgSeason(avg0 * GPG_FAR_ROOT * macro, style, 0.0, world);\n"
                    + "    vec3 t = gpgSeason(avg0 * GPG_FAR_TIP * macro * (1.0 + 0.16 * gust), style, 1.0, world);\n"
                    + "    return mix(r, t, 0.55) * gpgE.w;\n}\n"
                    + "vec3 gpgFarGround(float style, vec2 world, float v1, float v2, float gust)\n{\n"
                    + "    vec3 avg = gpgFarBase(int(style), v1, v2);\n"
                    + "    vec3 c = mix(gpgSeason(avg * GPG_FAR_ROOT, style, 0.0, world), gpgSeason(avg * GPG_FAR_TIP, style, 1.0, world), (GPG_FAR_GAP - GPG_FAR_ROOT) / (GPG_FAR_TIP - GPG_FAR_ROOT));\n"
                    + "    return c * gpgMacro(world) * (1.0 + 0.08 * gust) * gpgE.w;\n}\n"
                    // Diagonal tiles: which side of the two diagonals a point of the tile lies on, and their normals.
                    + "float gpgDiagS1(float dir, vec2 q)\n{\n"
                    + "    return dir < 1.5 ? q.x + q.y - 1.0 : (dir < 2.5 ? q.y - q.x : (dir < 3.5 ? 1.0 - q.x - q.y : q.x - q.y));\n}\n"
                    + "float gpgDiagS2(float dir, vec2 q)\n{\n"
                    + "    return dir < 1.5 ? q.y - q.x : (dir < 2.5 ? q.x + q.y - 1.0 : (dir < 3.5 ? q.x - q.y : 1.0 - q.x - q.y));\n}\n"
                    + "vec2 gpgDiagN1(float dir)\n{\n"
                    + "    return (dir < 1.5 ? vec2(1.0, 1.0) : (dir < 2.5 ? vec2(-1.0, 1.0) : (dir < 3.5 ? vec2(-1.0, -1.0) : vec2(1.0, -1.0)))) * 0.70710678;\n}\n"
                    + "vec2 gpgDiagN2(float dir)\n{\n"
                    + "    return (dir < 1.5 ? vec2(-1.0, 1.0) : (dir < 2.5 ? vec2(1.0, 1.0) : (dir < 3.5 ? vec2(1.0, -1.0) : vec2(-1.0, -1.0)))) * 0.70710678;\n}\n"
                    + "float gpgGridStyle(vec4 texel, vec2 q)\n{\n"
                    + "    float s = floor(texel.r * 255.0 + 0.5);\n"
                    + "    float a = floor(texel.a * 255.0 + 0.5);\n"
                    + "    if (a < 0.5) return s;\n"
                    + "    float dir = mod(a, 8.0);\n"
                    + "    if (gpgDiagS1(dir, q) < 0.0) return 0.0;\n"
                    + "    return gpgDiagS2(dir, q) > 0.0 ? s : floor(a / 8.0);\n}\n";

    /** Common block of the grass shaders: uniforms, per-style tables, COLOR_GLSL and the blade helpers. */
    public static final String COMMON_GLSL =
            "uniform mat4 mvp;\n"
                    // gpgPatch   = patch origin relative to the render origin (x, y), first tile (z, w)
                    // gpgHeights = 3x3 corner heights
                    + "uniform vec4 gpgPatch;\n"
                    + "uniform vec4 gpgHeights[3];\n"
                    + "const float GPG_PS = " + PATCH_SIZE + ";\n"
                    + "const int GPG_GRID = 352;\n"
                    + "const int GPG_FAR_BLOCKS = 128;\n"
                    + "const int GPG_FAR_BLADES = 6144;\n"
                    // Distance-LOD keep parameters.
                    + "const float GPG_K1 = " + LOD_FALL1 + ";\n"
                    + "const float GPG_KNEE = " + LOD_KNEE + ";\n"
                    + "const float GPG_K2 = " + LOD_FALL2 + ";\n"
                    + "const float GPG_WEXP = " + LOD_WIDTH_EXP + ";\n"
                    + "const float GPG_WMAX = " + LOD_WIDTH_MAX + ";\n"
                    // 4x4 tile infos of the patch including the one-tile margin
                    + "uniform vec4 gpgTiles[4];\n"
                    // time, gust offset x/z, wind strength
                    + "uniform vec4 gpgA;\n"
                    // wind direction x/z, idle wind, half screen height
                    + "uniform vec4 gpgB;\n"
                    // camera position, near range
                    + "uniform vec4 gpgC;\n"
                    // player position, season index
                    + "uniform vec4 gpgD;\n"
                    // count, blade width, full-density radius, brightness
                    + "uniform vec4 gpgE;\n"
                    // trample state and per-patch trample ovals
                    + "uniform vec4 gpgT;\n"
                    + "uniform vec4 gpgO[16];\n"
                    + "struct GpgTile { float style; float flower; float height; };\n"
                    + "const float GPG_DENSITY[9] = float[9](0.0, 1.0, 1.0, 1.0, 0.4, 0.3, 0.95, 0.75, 0.9);\n"
                    + "const float GPG_WIDTH[9] = float[9](1.0, 1.0, 0.8, 1.0, 0.85, 0.9, 1.15, 0.95, 1.0);\n"
                    + "const float GPG_ARC[9] = float[9](1.0, 1.0, 0.5, 0.9, 1.2, 0.8, 0.7, 0.8, 1.0);\n"
                    + COLOR_GLSL
                    + "float gpgRand(uint s, uint k)\n{\n"
                    + "    return float(gpgHashU(s ^ (k * 0x9e3779b9u)) >> 8) / 16777216.0;\n}\n"
                    + "uint gpgPatchSeed()\n{\n"
                    + "    return gpgHashU(uint(int(gpgPatch.z)) * 73856093u ^ uint(int(gpgPatch.w)) * 19349663u);\n}\n"
                    + "vec2 gpgR2(float n, uint seed)\n{\n"
                    + "    uint h = gpgHashU(seed ^ (uint(n) * 3266489917u) ^ 0x68e31da4u);\n"
                    + "    return vec2(gpgRand(h, 201u), gpgRand(h, 202u));\n}\n"
                    + "float gpgTileInfo(int tx, int ty)\n{\n"
                    + "    int i = (tx + 1) + (ty + 1) * 4;\n"
                    + "    return gpgTiles[i >> 2][i & 3];\n}\n"
                    + "float gpgCoverInfo(float info, vec2 q)\n{\n"
                    + "    if (info < 16384.0 - 0.5) return info;\n"
                    + "    float diag = floor(info / 16384.0);\n"
                    + "    float base = info - diag * 16384.0;\n"
                    + "    float dir = mod(diag, 8.0);\n"
                    + "    if (gpgDiagS1(dir, q) < 0.0) return 0.0;\n"
                    + "    if (gpgDiagS2(dir, q) > 0.0) return base;\n"
                    + "    return base - mod(base, 16.0) + floor(diag / 8.0);\n}\n"
                    + "GpgTile gpgDecode(float info)\n{\n"
                    + "    GpgTile t;\n"
                    + "    t.style = mod(info, 16.0);\n"
                    + "    t.flower = mod(floor(info / 16.0), 16.0);\n"
                    + "    t.height = floor(info / 256.0) * 0.02;\n"
                    + "    return t;\n}\n"
                    + "GpgTile gpgTileAt(vec2 local)\n{\n"
                    + "    int tx = clamp(int(floor(local.x * 0.25)), 0, 1);\n"
                    + "    int ty = clamp(int(floor(local.y * 0.25)), 0, 1);\n"
                    + "    return gpgDecode(gpgCoverInfo(gpgTileInfo(tx, ty), local * 0.25 - vec2(float(tx), float(ty))));\n}\n"
                    + "vec2 gpgWorldXZ(vec2 local)\n{\n"
                    + "    return vec2(gpgPatch.z * 4.0 + local.x, gpgPatch.w * 4.0 + local.y);\n}\n"
                    + "float gpgStyleDensity(float s) { return GPG_DENSITY[int(s)]; }\n"
                    + "float gpgStyleWidth(float s) { return GPG_WIDTH[int(s)]; }\n"
                    + "float gpgStyleArc(float s) { return GPG_ARC[int(s)]; }\n"
                    + "bool gpgIsGrass(float s) { return s > 0.5 && s < 14.5; }\n"
                    + "void gpgSpillInfo(float info, float dist, inout float best, inout float bestInfo)\n{\n"
                    + "    if (dist < best && gpgIsGrass(mod(info, 16.0))) { best = dist; bestInfo = info; }\n}\n"
                    + "void gpgSpillCandidate(int tx, int ty, vec2 q, float dist, inout float best, inout float bestInfo)\n{\n"
                    + "    gpgSpillInfo(gpgCoverInfo(gpgTileInfo(tx, ty), q), dist, best, bestInfo);\n}\n"
                    // Tile at a point; on bare ground, grass from the nearest grass neighbour spills over the edge.
                    + "GpgTile gpgResolve(vec2 local, vec2 world, out float keep)\n{\n"
                    + "    int tx = clamp(int(floor(local.x * 0.25)), 0, 1);\n"
                    + "    int ty = clamp(int(floor(local.y * 0.25)), 0, 1);\n"
                    + "    vec2 f = (local * 0.25 - vec2(float(tx), float(ty))) * 4.0;\n"
                    + "    vec2 q = f * 0.25;\n"
                    + "    float raw = gpgTileInfo(tx, ty);\n"
                    + "    GpgTile t = gpgDecode(gpgCoverInfo(raw, q));\n"
                    + "    keep = 1.0;\n"
                    + "    if (gpgIsGrass(t.style)) return t;\n"
                    + "    keep = 0.0;\n"
                    + "    if (t.style > 14.5) return t;\n"
                    + "    vec2 g = 4.0 - f;\n"
                    + "    vec2 qc = clamp(q, 0.001, 0.999);\n"
                    + "    float best = 10.0;\n"
                    + "    float bestInfo = 0.0;\n"
                    + "    gpgSpillCandidate(tx - 1, ty, vec2(0.999, qc.y), f.x, best, bestInfo);\n"
                    + "    gpgSpillCandidate(tx + 1, ty, vec2(0.001, qc.y), g.x, best, bestInfo);\n"
                    + "    gpgSpillCandidate(tx, ty - 1, vec2(qc.x, 0.999), f.y, best, bestInfo);\n"
                    + "    gpgSpillCandidate(tx, ty + 1, vec2(qc.x, 0.001), g.y, best, bestInfo);\n"
                    + "    gpgSpillCandidate(tx - 1, ty - 1, vec2(0.999, 0.999), length(f), best, bestInfo);\n"
                    + "    gpgSpillCandidate(tx + 1, ty - 1, vec2(0.001, 0.999), length(vec2(g.x, f.y)), best, bestInfo);\n"
                    + "    gpgSpillCandidate(tx - 1, ty + 1, vec2(0.999, 0.001), length(vec2(f.x, g.y)), best, bestInfo);\n"
                    + "    gpgSpillCandidate(tx + 1, ty + 1, vec2(0.001, 0.001), length(g), best, bestInfo);\n"
                    + "    if (raw > 16384.0 - 0.5) {\n"
                    + "        float dir = mod(floor(raw / 16384.0), 8.0);\n"
                    + "        float s1 = gpgDiagS1(dir, q);\n"
                    + "        if (s1 < 0.0) {\n"
                    + "            vec2 across = q + gpgDiagN1(dir) * (-s1 * 0.70710678 + 0.002);\n"
                    + "            gpgSpillInfo(gpgCoverInfo(raw, clamp(across, 0.001, 0.999)), -s1 * 2.8284271, best, bestInfo);\n"
                    + "        } else {\n"
                    + "            float s2 = gpgDiagS2(dir, q);\n"
                    + "            vec2 across = q - gpgDiagN2(dir) * (sign(s2) * (abs(s2) * 0.70710678 + 0.002));\n"
                    + "            gpgSpillInfo(gpgCoverInfo(raw, clamp(across, 0.001, 0.999)), abs(s2) * 2.8284271, best, bestInfo);\n"
                    + "        }\n"
                    + "    }\n"
                    + "    float reach = 0.45 + 0.35 * (gpgNoise(world * 0.85) - 0.5) + 0.12 * (gpgNoise(world * 3.1 + vec2(9.1, 2.7)) - 0.5);\n"
                    + "    if (best >= reach) return t;\n"
                    + "    GpgTile n = gpgDecode(bestInfo);\n"
                    + "    keep = 1.0 - smoothstep(0.0, reach, best);\n"
                    + "    n.flower = 0.0;\n"
                    + "    n.height *= mix(0.5, 1.0, keep);\n"
                    + "    return n;\n}\n"
                    + "float gpgCorner(int cx, int cy)\n{\n"
                    + "    int i = cx + cy * 3;\n"
                    + "    return gpgHeights[i >> 2][i & 3];\n}\n"
                    + "float gpgGround(vec2 local, out vec3 n)\n{\n"
                    + "    int cx = clamp(int(floor(local.x * 0.25)), 0, 1);\n"
                    + "    int cy = clamp(int(floor(local.y * 0.25)), 0, 1);\n"
                    + "    vec2 f = local * 0.25 - vec2(float(cx), float(cy));\n"
                    + "    float h00 = gpgCorner(cx, cy);\n"
                    + "    float h10 = gpgCorner(cx + 1, cy);\n"
                    + "    float h01 = gpgCorner(cx, cy + 1);\n"
                    + "    float h11 = gpgCorner(cx + 1, cy + 1);\n"
                    + "    float dx = mix(h10 - h00, h11 - h01, f.y) * 0.25;\n"
                    + "    float dz = mix(h01 - h00, h11 - h10, f.x) * 0.25;\n"
                    + "    n = normalize(vec3(-dx, 1.0, -dz));\n"
                    + "    return mix(mix(h00, h10, f.x), mix(h01, h11, f.x), f.y);\n}\n"
                    + "float gpgKeep(float d, float nearR, float falloff, float knee, float falloff2)\n{\n"
                    + "    if (d <= nearR) return 1.0;\n"
                    + "    if (d <= knee) return pow(nearR / d, falloff);\n"
                    + "    return pow(nearR / knee, falloff) * pow(knee / d, falloff2);\n}\n"
                    + "void gpgDistantContrast(float d, inout vec3 root, inout vec3 tip)\n{\n"
                    + "    float c = mix(mix(1.0, 0.4, smoothstep(28.0, 100.0, d)), 0.1, smoothstep(100.0, 180.0, d));\n"
                    + "    vec3 mid = mix(root, tip, 0.85);\n"
                    + "    root = mix(mid, root, c);\n"
                    + "    tip = mix(mid, tip, c);\n}\n"
                    + "void gpgFarMatch(float style, vec2 world, float d, inout vec3 root, inout vec3 tip)\n{\n"
                    + "    vec4 g = gpgGroundCol[int(style)];\n"
                    + "    float k = smoothstep(60.0, 140.0, d) * clamp(g.a, 0.0, 1.0) * (1.0 - gpgS.x);\n"
                    + "    if (k <= 0.0) return;\n"
                    + "    vec3 c = g.rgb * gpMeadowTint(world, d / 800.0);\n"
                    + "    root = mix(root, c, k);\n"
                    + "    tip = mix(tip, c * 1.03, k);\n}\n"
                    + "float gpgWidthScale(float keepW)\n{\n"
                    + "    return min(pow(max(keepW, 1e-4), -GPG_WEXP), GPG_WMAX);\n}\n"
                    + "vec2 gpgWind(vec2 world, float rnd, float phase, float calm, out float gust)\n{\n"
                    + "    float s = gpgA.w;\n"
                    + "    vec2 dir = gpgB.xy;\n"
                    + "    float idle = gpgB.z;\n"
                    + "    float g = gpgGustG(world);\n"
                    + "    float base = s * (0.08 + 0.72 * g) + idle * (0.35 + 0.65 * g);\n"
                    + "    float w0 = 6.2831853 / 600.0;\n"
                    + "    float f1 = w0 * floor((2.1 + 1.5 * rnd) / w0);\n"
                    + "    float f2 = w0 * floor((3.9 + 2.3 * rnd) / w0);\n"
                    + "    float flutter = sin(gpgA.x * f1 + phase) * 0.62 + sin(gpgA.x * f2 + phase * 1.7) * 0.38;\n"
                    + "    float fl = flutter * (0.02 + 0.075 * s + 0.045 * idle) * (0.55 + 0.45 * g) * calm;\n"
                    + "    vec2 perp = vec2(-dir.y, dir.x);\n"
                    + "    gust = g * clamp(s * 1.4 + idle, 0.0, 1.0);\n"
                    + "    return dir * (base + fl * 0.6) + perp * (fl * 0.5);\n}\n"
                    + "vec2 gpgTrampleAt(vec3 root, out float crush)\n{\n"
                    + "    crush = 0.0;\n"
                    + "    vec2 sum = vec2(0.0);\n"
                    + "    if (gpgT.x <= 0.0) return sum;\n"
                    + "    for (int i = 0; i < 8; i++) {\n"
                    + "        vec4 a = gpgO[i * 2];\n"
                    + "        vec4 b = gpgO[i * 2 + 1];\n"
                    + "        if (b.x <= 0.0) break;\n"
                    + "        if (abs(root.y - b.w) > 1.6) continue;\n"
                    + "        vec2 d = root.xz - a.xy;\n"
                    + "        vec2 ax = a.zw;\n"
                    + "        vec2 pp = vec2(-ax.y, ax.x);\n"
                    + "        float u = dot(d, ax) / b.x;\n"
                    + "        float v = dot(d, pp) / b.y;\n"
                    + "        float e = length(vec2(u, v));\n"
                    + "        if (e >= 1.0) continue;\n"
                    + "        vec2 n = ax * (u / b.x) + pp * (v / b.y);\n"
                    + "        float nl = length(n);\n"
                    + "        vec2 dir = nl > 1e-5 ? n / nl : ax;\n"
                    + "        float f = (1.0 - smoothstep(0.2, 1.0, e)) * b.z;\n"
                    + "        sum += dir * f;\n"
                    + "        crush = max(crush, f * f * (1.0 - smoothstep(0.0, 0.7, e)));\n"
                    + "    }\n"
                    + "    float l = length(sum);\n"
                    + "    if (l > 1.0) sum /= l;\n"
                    + "    crush *= min(gpgT.x, 1.0);\n"
                    + "    return sum * gpgT.x;\n}\n"
                    + "vec2 gpgPush(vec3 root)\n{\n"
                    + "    if (gpgT.y > 0.5) return vec2(0.0);\n"
                    + "    vec2 v = root.xz - gpgD.xz;\n"
                    + "    float dd = length(v);\n"
                    + "    if (dd < 1e-3 || dd > 1.1 || abs(root.y - gpgD.y) > 2.5) return vec2(0.0);\n"
                    + "    return v / dd * pow(1.0 - dd / 1.1, 1.5) * 0.9;\n}\n"
                    + "vec3 gpgBezier(vec3 root, float h, vec2 bend, float t, out vec3 tangent)\n{\n"
                    + "    float bl = length(bend);\n"
                    + "    if (bl > 0.92) bend *= 0.92 / bl;\n"
                    + "    vec3 b3 = vec3(bend.x, 0.0, bend.y);\n"
                    + "    vec3 p1 = root + vec3(0.0, h * 0.55, 0.0) + b3 * (h * 0.15);\n"
                    + "    vec3 p2 = root + b3 * (h * 0.95) + vec3(0.0, h * sqrt(max(1.0 - dot(bend, bend) * 0.85, 0.05)), 0.0);\n"
                    + "    float u = 1.0 - t;\n"
                    + "    tangent = 2.0 * u * (p1 - root) + 2.0 * t * (p2 - p1);\n"
                    + "    return u * u * root + 2.0 * u * t * p1 + t * t * p2;\n}\n"
                    + "void gpgColors(float style, vec2 world, float clumpRnd, float bladeRnd, float gust, float far, float conv, out vec3 root, out vec3 tip)\n{\n"
                    + "    int s = int(style);\n"
                    + "    float vary = 1.0 - far;\n"
                    + "    float v1 = gpgNoise(world * 0.028);\n"
                    + "    float v2 = gpgNoise(world * 0.11 + vec2(5.2, 1.3));\n"
                    + "    vec3 avg0 = gpgFarBase(s, v1, v2);\n"
                    + "    float sunny = smoothstep(0.38, 0.78, v1 * 0.8 + v2 * 0.3);\n"
                    + "    vec3 t = gpgTipBase(s, sunny);\n"
                    + "    float hue = (clumpRnd - 0.5) * vary;\n"
                    + "    t *= vec3(1.0 + 0.10 * hue, 1.0 + 0.03 * hue, 1.0 - 0.14 * hue);\n"
                    + "    t *= 1.0 + (0.16 * clumpRnd - 0.08 + 0.05 * (bladeRnd - 0.5)) * vary;\n"
                    + "    float dry = (s == 1 || s == 4) ? smoothstep(0.955, 0.985, fract(bladeRnd * 7.31 + clumpRnd * 3.17)) * vary : 0.0;\n"
                    + "    t = mix(t, vec3(0.84, 0.76, 0.46), dry * 0.85);\n"
                    + "    vec3 r = GPG_ROOT[s] * (0.9 + 0.2 * v2);\n"
                    + "    r = mix(r, vec3(0.30, 0.28, 0.14), dry * 0.6);\n"
                    + "    vec3 avg = mix(r, t, 0.62);\n"
                    + "    float macro = mix(1.0, gpgMacro(world), conv);\n"
                    + "    vec3 tint = mix(vec3(1.0), gpgPatchTint(world), conv);\n"
                    + "    t = mix(mix(t, avg, far * 0.45), avg0 * GPG_FAR_TIP, conv) * macro * tint * (1.0 + gust * (0.16 + 0.22 * conv));\n"
                    + "    t = mix(t, t * vec3(1.05, 1.02, 0.9), gust * conv);\n"
                    + "    r = mix(mix(r, avg, far * 0.55), avg0 * GPG_FAR_ROOT, conv) * macro * tint;\n"
                    + "    if (conv > 0.0) {\n"
                    + "        vec3 meadow = mix(vec3(1.0), gpMeadowTint(world, 0.0), conv);\n"
                    + "        t *= meadow;\n"
                    + "        r *= meadow;\n"
                    + "    }\n"
                    + "    root = gpgSeason(r, style, 0.0, world) * gpgE.w;\n"
                    + "    tip = gpgSeason(t, style, 1.0, world) * gpgE.w;\n}\n";

    /**
     * Enabled means the user turned stylized grass on and no load or render error has set failed;
     * only true is ever assigned to failed here, so an error keeps the renderer off for the rest
     * of the run.
     */
    public static boolean enabled() {
        return SkloGraphics.useStylizedGrass && !failed;
    }

    /**
     * Active also requires preload to have loaded both materials; until then filterDecorator
     * passes everything through and render returns at once, so vanilla grass keeps drawing.
     */
    public static boolean active() {
        return enabled() && ready;
    }

    /**
     * Package-level access to the per-frame uniform buffers; updateGlobals rewrites their contents
     * in place each frame, so anyone holding one of these buffers sees the current values without
     * fetching it again.
     */
    static FloatBuffer uniformA() {
        return INSTANCE.uA;
    }

    static FloatBuffer uniformB() {
        return INSTANCE.uB;
    }

    static FloatBuffer uniformC() {
        return INSTANCE.uC;
    }

    static FloatBuffer uniformD() {
        return INSTANCE.uD;
    }

    /** Season weights ordered winter, spring, summer, fall, eased toward the current season. */
    static FloatBuffer uniformS() {
        // Unlike the other uniform buffers this one is static and exists from class
        // initialization, starting at pure summer, so it holds valid weights even before the first
        // frame runs updateSeason.
        return uS;
    }

    private static final FloatBuffer uS = initSeason();

    private static FloatBuffer initSeason() {
        FloatBuffer b = BufferUtil.newFloatBuffer(4);
        b.put(0.0f).put(0.0f).put(1.0f).put(0.0f);
        b.rewind();
        return b;
    }

    /**
     * Raw season weights in the same winter, spring, summer, fall order as uS; they ease toward
     * the current season and are normalised into uS, so during a change two seasons blend.
     */
    private final float[] seasonW = {0.0f, 0.0f, 1.0f, 0.0f};
    private boolean seasonInit;

    /**
     * Moves each weight a fraction k toward a one-hot vector on the current season. k is dt / 6
     * capped at 1, so a change fades over several seconds: at dt = 0.1, k is about 0.0167, and a
     * switch from summer to fall leaves weights of 0.983 summer and 0.0167 fall after one frame.
     * The first call uses k = 1, so the real season snaps in instead of fading from the summer
     * default.
     */
    private void updateSeason(World world, float dt) {
        int s = seasonIndex(world);
        float k = seasonInit ? Math.min(1.0f, dt / 6.0f) : 1.0f;
        seasonInit = true;
        float sum = 0.0f;
        for (int i = 0; i < 4; i++) {
            float target = i == s ? 1.0f : 0.0f;
            seasonW[i] += (target - seasonW[i]) * k;
            sum += seasonW[i];
        }
        uS.clear();
        for (int i = 0; i < 4; i++) {
            // Dividing by the sum (floored at 0.0001 so it never divides by zero) makes the
            // weights add up to 1; gpgSeason in the shader divides by the sum again, floored at
            // 1e-3.
            uS.put(seasonW[i] / Math.max(sum, 0.0001f));
        }
        uS.rewind();
    }

    static FloatBuffer uniformE() {
        return INSTANCE.uEGrass;
    }

    static FloatBuffer uniformEFlower() {
        return INSTANCE.uEFlower;
    }

    /** Loads the grass materials; if they fail to load, vanilla grass stays. */
    public static void preload() {
        // A failed load is never retried and a second call after success returns at once; the
        // early return also keeps disabled grass from loading any material.
        if (!SkloGraphics.useStylizedGrass || ready || failed) {
            return;
        }
        try {
            grassMaterial = Material.load("material.modGrass");
            flowerMaterial = Material.load("material.modGrassFlower");
            // Either material missing leaves ready false, so active() stays false and no decorator
            // is ever filtered.
            if (grassMaterial == null || flowerMaterial == null) {
                failed = true;
                logger.warning("GrassField: grass materials did not load, keeping vanilla grass");
                return;
            }
            ready = true;
            logger.info("GrassField: stylized grass materials loaded");
            // GrassFar is preloaded only after both near-grass materials are in.
            GrassFar.preload();
        } catch (Throwable t) {
            failed = true;
            logger.warning("GrassField: material load failed, keeping vanilla grass: " + t);
        }
    }

    /**
     * Drops the vanilla decorator (returns null) on tiles the stylized grass covers; otherwise, or on any
     * error, the decorator is returned unchanged.
     */
    public static Object filterDecorator(Object decorator, int xTile, int yTile) {
        // A null decorator passes through unchanged, and while the renderer is inactive every
        // decorator is kept.
        if (decorator == null || !active()) {
            return decorator;
        }
        try {
            World world = CellRenderable.world;
            if (world == null) {
                return decorator;
            }
            NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
            Tiles.Tile tile = buffer.getTileType(xTile, yTile);
            // The decision uses styleOf on the tile type and data as a whole, without the per-half
            // check rebuild applies to diagonal tiles. Any failed lookup returns the decorator, so
            // an error never hides vanilla grass.
            return styleOf(world, tile, buffer.getData(xTile, yTile)) != STYLE_NONE ? null : decorator;
        } catch (Throwable t) {
            return decorator;
        }
    }

    /**
     * Coordinates are inclusive tile bounds x0, y0, x1, y1. The region is only queued here; the
     * next frame matches it against cached patches including their one-tile margin. The queue is
     * concurrent, so marks may be posted from any thread. GrassGround is marked dirty alongside.
     */
    public static void markDirty(int x0, int y0, int x1, int y1) {
        INSTANCE.dirtyRegions.add(new int[]{x0, y0, x1, y1});
        GrassGround.markDirty();
    }

    /**
     * allDirty is volatile, so a set from another thread is seen by the next frame, which then
     * marks every cached patch dirty and drops the queued regions as redundant.
     */
    public static void markAllDirty() {
        INSTANCE.allDirty = true;
        GrassGround.markDirty();
    }

    /**
     * Per-frame entry. A failure turns the renderer off and hands grass back to vanilla.
     */
    public static void render(Object queueArg, Object decorationRenderer) {
        if (!active()) {
            return;
        }
        // Once, let vanilla rebuild its grass chunks so the filtered decorators take effect.
        if (!vanillaRefreshed) {
            // The flag is set before the call, so the vanilla refresh runs once even if it fails;
            // refreshVanilla catches its own errors.
            vanillaRefreshed = true;
            refreshVanilla(decorationRenderer);
        }
        try {
            INSTANCE.frame((Queue) queueArg);
        } catch (Throwable t) {
            // Setting failed makes active() false from the next frame on, so filterDecorator
            // returns every decorator again and the vanilla rebuild below brings the grass back.
            failed = true;
            logger.severe("GrassField: render failed, falling back to vanilla grass: " + t);
            refreshVanilla(decorationRenderer);
        }
    }

    /**
     * Reflection keeps the renderer argument untyped: any object with a public no-argument
     * setAllDirty method gets it called, and a missing method or any failure only logs a warning.
     */
    private static void refreshVanilla(Object decorationRenderer) {
        try {
            if (decorationRenderer != null) {
                decorationRenderer.getClass().getMethod("setAllDirty").invoke(decorationRenderer);
            }
        } catch (Throwable t) {
            logger.warning("GrassField: could not refresh vanilla grass chunks: " + t);
        }
    }

    /** STYLE_* for a tile, or STYLE_NONE if the tile gets no stylized grass. */
    public static int styleOf(World world, Tiles.Tile tile, byte data) {
        // Checks run in order and the first match wins, so the exact tile types tested early take
        // precedence over the family tests further down.
        if (tile == null) {
            return STYLE_NONE;
        }
        if (tile == Tiles.Tile.TILE_GRASS) {
            return STYLE_GRASS;
        }
        if (tile == Tiles.Tile.TILE_LAWN) {
            return STYLE_LAWN;
        }
        if (tile == Tiles.Tile.TILE_TREE || tile == Tiles.Tile.TILE_BUSH) {
            return STYLE_TREE;
        }
        if (tile == Tiles.Tile.TILE_MYCELIUM || tile == Tiles.Tile.TILE_MYCELIUM_TREE || tile == Tiles.Tile.TILE_MYCELIUM_BUSH
                || tile == Tiles.Tile.TILE_MYCELIUM_LAWN) {
            return STYLE_MYCELIUM;
        }
        // Catches mycelium trees and bushes not named in the exact list above.
        if (tile.isMycelium() && (tile.isTree() || tile.isBush())) {
            return STYLE_MYCELIUM;
        }
        if (tile.isTundra() && (tile.isTree() || tile.isBush())) {
            return STYLE_TUNDRA;
        }
        // Trees and bushes on normal ground: the growth stage tells lawn from grass.
        if (tile.usesNewData() && tile.isNormal() && (tile.isTree() || tile.isBush())) {
            // On a normal-ground tree or bush whose growth stage is LAWN the ground is drawn as
            // lawn; every other stage draws tree grass, which heightOf sizes from the same growth
            // data.
            if (GrassData.GrowthTreeStage.decodeTileData(data) == GrassData.GrowthTreeStage.LAWN) {
                return STYLE_LAWN;
            }
            return STYLE_TREE;
        }
        if (tile == Tiles.Tile.TILE_STEPPE) {
            return STYLE_STEPPE;
        }
        if (tile == Tiles.Tile.TILE_MARSH) {
            return STYLE_MARSH;
        }
        if (tile.isEnchanted()) {
            return STYLE_ENCHANTED;
        }
        if (tile == Tiles.Tile.TILE_TUNDRA) {
            return STYLE_TUNDRA;
        }
        // Any tile that matched nothing gets no stylized grass, so rebuild packs it as 0 and
        // filterDecorator keeps its vanilla decorator.
        return STYLE_NONE;
    }

    /**
     * Grass of a diagonal tile as {direction, first half style, second half style, height code, flower},
     * or null if the tile is not diagonal.
     */
    static int[] diagonalGrass(World world, NearTerrainDataBuffer buffer, int tx, int ty, Tiles.Tile tile, byte data, boolean flowers) {
        // Direction 0 means an ordinary square tile; null tells rebuild to pack the tile with its
        // plain style instead.
        int dir = DiagonalTiles.direction(tile, data);
        if (dir == 0) {
            return null;
        }
        // Each half is resolved on its own (part 1 and part 2). Height code and flower come from
        // the first half when it has grass, otherwise from the second, so one height and one
        // flower are packed for both halves. For first {1, 27, 3} and second {6, 34, 0} the result
        // is {dir, 1, 6, 27, 3}. A diagonal tile with no grass in either half still returns an
        // array, with both styles STYLE_NONE.
        int[] first = quarterGrass(world, buffer, tx, ty, dir, 1, flowers);
        int[] second = quarterGrass(world, buffer, tx, ty, dir, 2, flowers);
        int[] main = first[0] != STYLE_NONE ? first : second;
        return new int[]{dir, first[0], second[0], main[1], main[2]};
    }

    /**
     * The half's ground type comes from DiagonalTiles.quarterType and is styled with data 0; then
     * the tile on that side (offset by quarterDx and quarterDy) is read, and when its visual style
     * matches, the half takes that neighbour's real height and, for plain grass, its flower type,
     * so the half continues the neighbour's grass.
     */
    private static int[] quarterGrass(World world, NearTerrainDataBuffer buffer, int tx, int ty, int dir, int part, boolean flowers) {
        Tiles.Tile secondary = DiagonalTiles.quarterType(buffer, tx, ty, dir, part);
        int style = visualStyle(styleOf(world, secondary, (byte) 0));
        if (style == STYLE_NONE) {
            return new int[]{STYLE_NONE, 0, 0};
        }
        int nx = tx + DiagonalTiles.quarterDx(dir, part);
        int ny = ty + DiagonalTiles.quarterDy(dir, part);
        Tiles.Tile neighbour = buffer.getTileType(nx, ny);
        byte neighbourData = buffer.getData(nx, ny);
        int neighbourStyle = styleOf(world, neighbour, neighbourData);
        float h;
        int flower = 0;
        if (visualStyle(neighbourStyle) == style) {
            h = heightOf(world, neighbourStyle, neighbour, neighbourData);
            if (flowers && neighbour == Tiles.Tile.TILE_GRASS) {
                flower = Math.max(0, Math.min(7, GrassData.getFlowerType(neighbourData)));
            }
        } else {
            // No matching neighbour: the height comes from the half's own type with data 0.
            h = heightOf(world, style, secondary, (byte) 0);
        }
        // Height is quantised to steps of 0.02 and clamped to 1..63 so it fits six bits above the
        // flower nibble; 0.54 becomes 27, and anything above 1.26 is capped at 63. The floor of 1
        // keeps a grass half from packing a zero height.
        return new int[]{style, Math.max(1, Math.min(63, Math.round(h / 0.02f))), flower};
    }

    /** Tree grass is drawn with the grass palette. */
    public static int visualStyle(int style) {
        return style == STYLE_TREE ? STYLE_GRASS : style;
    }

    /** Blade height for a style, from the growth stage, the season grass scale and the user height scale. */
    static float heightOf(World world, int style, Tiles.Tile tile, byte data) {
        // The season grass scale multiplies only the growing styles (grass, tree, steppe, marsh,
        // enchanted); lawn, tundra and mycelium keep fixed heights. If the season data cannot be
        // read the scale stays 1.
        float scale = 1.0f;
        try {
            scale = world.getSeasonManager().getSeasonProperties().getGrassScale();
        } catch (Throwable ignored) {
            // no season data: keep unit scale
        }
        float h;
        switch (style) {
            case STYLE_GRASS: {
                GrassData.GrowthStage g = GrassData.GrowthStage.decodeTileData(data);
                // Growth stages map to 0.78 for wild, 0.54 for tall, 0.32 for medium and 0.18 for
                // any other stage.
                h = g == GrassData.GrowthStage.WILD ? 0.78f
                        : (g == GrassData.GrowthStage.TALL ? 0.54f : (g == GrassData.GrowthStage.MEDIUM ? 0.32f : 0.18f));
                h *= scale;
                break;
            }
            case STYLE_TREE: {
                if (tile.usesNewData()) {
                    GrassData.GrowthTreeStage g = GrassData.GrowthTreeStage.decodeTileData(data);
                    h = g == GrassData.GrowthTreeStage.TALL ? 0.54f : (g == GrassData.GrowthTreeStage.MEDIUM ? 0.32f : 0.18f);
                } else {
                    // Tree tiles without new-style data have no growth stage to read and use the
                    // medium height.
                    h = 0.32f;
                }
                h *= scale;
                break;
            }
            case STYLE_LAWN:
                h = 0.13f;
                break;
            case STYLE_STEPPE:
                h = 0.42f * scale;
                break;
            case STYLE_TUNDRA:
                h = 0.16f;
                break;
            case STYLE_MARSH:
                h = 0.68f * scale;
                break;
            case STYLE_MYCELIUM:
                h = 0.19f;
                break;
            case STYLE_ENCHANTED:
                h = 0.38f * scale;
                break;
            default:
                h = 0.0f;
                break;
        }
        // The user height scale is floored at 0.1, so a setting of zero still leaves short blades.
        // Tall grass at season scale 1 and user scale 2 gives 1.08, packed later as code 54.
        return h * Math.max(0.1f, SkloGraphics.grassHeightScale);
    }

    /** 0 winter, 1 spring, 2 summer, 3 fall; summer if the season is unknown. */
    static int seasonIndex(World world) {
        try {
            // Winter, spring and fall map to 0, 1 and 3; every other season, and any exception
            // such as a missing season manager, maps to summer. The index drives the season
            // weights, uD.w and the season-change rebuild in frame.
            switch (world.getSeasonManager().getSeason()) {
                case WINTER:
                    return 0;
                case SPRING:
                    return 1;
                case FALL:
                    return 3;
                default:
                    return 2;
            }
        } catch (Throwable t) {
            return 2;
        }
    }

    // ---------------------------------------------------------------- internals ----------------

    private static final GrassField INSTANCE = new GrassField();
    /**
     * Volatile so that a change made by one thread, such as a failure in render, is seen by
     * preload, filterDecorator and render on others.
     */
    private static volatile boolean failed;
    private static volatile boolean ready;
    private static Material grassMaterial;
    private static Material flowerMaterial;

    /**
     * Regions pile up here between frames; each frame drains the queue completely.
     */
    private final ConcurrentLinkedQueue<int[]> dirtyRegions = new ConcurrentLinkedQueue<>();
    /**
     * Starts true; whenever it is set, the next frame marks all cached patches dirty and clears
     * the region queue.
     */
    private volatile boolean allDirty = true;
    private final Map<Long, Patch> patches = new HashMap<>();
    /**
     * Pruned patches keep their material instances and bindings here, so obtain can reuse them
     * without creating new instances.
     */
    private final ArrayList<Patch> spare = new ArrayList<>();

    /**
     * Shared by every patch: a vertex carries only a blade or flower id, so the same buffer serves
     * all patches and the per-patch differences come from the bound uniforms.
     */
    private VertexBuffer grassTemplate;
    private VertexBuffer flowerTemplate;
    private int bladesPerPatch; // sized from grassDensity; a change rebuilds the template
    private int flowersPerPatch; // flowersPerTile x tiles per patch
    /**
     * Flowers per tile before distance thinning; also sent to the flower shader in uEFlower.x.
     */
    private int flowersPerTile;

    /**
     * The model matrix for every queued primitive; patch placement comes from the gpgPatch uniform
     * instead.
     */
    private final Matrix identity = new Matrix();
    /**
     * Shared by all patches: every patch's grass and flower bindings reference these same buffers,
     * so updateGlobals fills them once per frame for all draws.
     */
    private final FloatBuffer uA = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uB = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uC = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uD = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uEGrass = BufferUtil.newFloatBuffer(4);  // x count, y blade width, z full-density radius, w brightness
    private final FloatBuffer uEFlower = BufferUtil.newFloatBuffer(4);

    private long lastNanos;
    /**
     * Animation clock in seconds, wrapped into 0..600 by updateGlobals.
     */
    private float time;
    /**
     * Accumulated gust offsets, kept in double so long drift stays precise until the reset at 1e6.
     */
    private double gustX;
    private double gustZ;
    /**
     * Eased unit wind direction; the starting (1, 0.3) is normalised on the first update.
     */
    private float windX = 1.0f;
    private float windZ = 0.3f;
    private float windStrength;
    private int frame;
    private int refreshCursor;
    /**
     * -1 matches no season index, so the first frame always counts as a season change.
     */
    private int lastSeason = -1;
    /**
     * Set each frame before the templates and uniforms are updated, because nearRange and the
     * far-flower flag in uEFlower read it.
     */
    private boolean farOn;
    private boolean loggedFirst;
    private static volatile boolean vanillaRefreshed;

    /** One cached patch: its material instances and the uniforms bound to them. */
    private static final class Patch {
        /**
         * Patch coordinates in units of PATCH_TILES tiles, so the first tile is (2 px, 2 py) and
         * the world origin is (8 px, 8 py).
         */
        int px, py;
        MaterialInstance grass;
        MaterialInstance flower;
        /**
         * gpgPatch: origin relative to the render origin in x and y, first tile in z and w;
         * rewritten each time the patch is queued.
         */
        final FloatBuffer patch = BufferUtil.newFloatBuffer(4);
        /**
         * gpgLod; only x, the blade segment count, is written.
         */
        final FloatBuffer lod = BufferUtil.newFloatBuffer(4);
        /**
         * Twelve floats: the nine corner heights row by row (index cx + 3 * cy, as gpgCorner reads
         * them) and three zeros of padding.
         */
        final FloatBuffer heights = BufferUtil.newFloatBuffer(HEIGHT_VEC4 * 4);
        /**
         * Sixteen packed tile infos row by row with a one-tile margin, read by gpgTileInfo at
         * index (tx + 1) + 4 * (ty + 1).
         */
        final FloatBuffer tiles = BufferUtil.newFloatBuffer(TILE_VEC4 * 4);
        // Trample ovals for this patch, filled on each draw.
        final FloatBuffer ovals = BufferUtil.newFloatBuffer(64);
        /**
         * New and reused patches start dirty, so rebuild fills their uniforms before the first
         * draw.
         */
        boolean dirty = true;
        /**
         * anyGrass includes the margin tiles, because gpgResolve can spill grass from a margin
         * neighbour onto bare ground inside the patch; anyFlower looks only at the inner 2x2,
         * matching the shader, which clears the flower of spilled grass.
         */
        boolean anyGrass;
        boolean anyFlower;
        /**
         * Terrain height range and tallest packed blade, used for the culling sphere and for the
         * vertical part of the LOD distance.
         */
        float minH;
        float maxH;
        float maxGrass;
        /**
         * Frame number when the camera loop last reached this patch, culled or drawn; pruning
         * compares it with the frame counter.
         */
        int lastFrame;
    }

    private GrassField() {
        identity.identity();
    }

    /** Builds the blade and flower templates again when the density settings change. */
    private void ensureTemplates() {
        // The count is density times patch area divided by 6, rounded, then times 6, so it is
        // always a multiple of 6; density is floored at 4. Density 10 gives round(10 * 64 / 6) =
        // 107, so 642 blades. With the floor of 4 the smallest count is 258, so the minimum of 64
        // never applies.
        int blades = Math.max(64, Math.round(Math.max(4.0f, SkloGraphics.grassDensity) * PATCH_SIZE * PATCH_SIZE / 6.0f) * 6);
        if (blades != bladesPerPatch) {
            // Created only when the count changes, so a density change takes effect on the next
            // frame without touching the patches.
            VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.DECORATION, blades, true, false, false, false,
                    false, 0, 0, true, true);
            FloatBuffer out = vbo.lock();
            out.rewind();
            // One point per blade, carrying the blade id.
            for (int i = 0; i < blades; i++) {
                // x holds the blade index as a float; y and z stay zero.
                out.put(i).put(0.0f).put(0.0f);
            }
            vbo.unlock();
            grassTemplate = vbo;
            bladesPerPatch = blades;
        }
        // Flower density 0.5 gives round(4) * 5 = 20 per tile and 80 per patch; the floor of 5
        // keeps a non-empty template even at density 0, while drawing is gated on positive density
        // in frame.
        flowersPerTile = Math.max(5, Math.round(Math.max(0.0f, SkloGraphics.grassFlowerDensity) * 8.0f) * 5);
        int flowers = flowersPerTile * PATCH_TILES * PATCH_TILES;
        if (flowers != flowersPerPatch) {
            // Each flower takes FLOWER_QUADS quads of four vertices, twelve in all, so 80 flowers
            // need 960 vertices.
            VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.DECORATION, flowers * FLOWER_QUADS * 4, true, false, false,
                    false, false, 0, 0, true, true);
            FloatBuffer out = vbo.lock();
            out.rewind();
            // Per flower: two stem quads along t 0..1, then a head quad at t 2..3; z is the side.
            for (int i = 0; i < flowers; i++) {
                for (int k = 0; k < 2; k++) {
                    // The two stem halves cover t 0..0.5 and 0.5..1; vertices run -1, +1 at t0 and
                    // then +1, -1 at t1, so each quad goes around its edge.
                    float t0 = k * 0.5f;
                    float t1 = (k + 1) * 0.5f;
                    out.put(i).put(t0).put(-1.0f);
                    out.put(i).put(t0).put(1.0f);
                    out.put(i).put(t1).put(1.0f);
                    out.put(i).put(t1).put(-1.0f);
                }
                out.put(i).put(2.0f).put(-1.0f);
                out.put(i).put(2.0f).put(1.0f);
                out.put(i).put(3.0f).put(1.0f);
                out.put(i).put(3.0f).put(-1.0f);
            }
            vbo.unlock();
            flowerTemplate = vbo;
            flowersPerPatch = flowers;
        }
    }

    /**
     * Binds every uniform either grass program may use to the patch's own buffers and to the
     * shared ones. Each binding keeps a reference to its buffer, so later rewrites of those
     * buffers reach the draw without rebinding. The grass and flower instances differ only in the
     * gpgE buffer.
     */
    private void bindAll(MaterialInstance mat, Patch p, FloatBuffer e) {
        Program program = mat.getProgram();
        ProgramBindings bindings = mat.getProgramBindings();
        bind(program, bindings, "gpgPatch", p.patch);
        bind(program, bindings, "gpgLod", p.lod);
        bind(program, bindings, "gpgHeights", p.heights);
        bind(program, bindings, "gpgTiles", p.tiles);
        bind(program, bindings, "gpgA", uA);
        bind(program, bindings, "gpgB", uB);
        bind(program, bindings, "gpgC", uC);
        bind(program, bindings, "gpgD", uD);
        bind(program, bindings, "gpgS", uS);
        bind(program, bindings, "gpgGroundCol", GrassTint.uGround);
        bind(program, bindings, "gpgE", e);
        bind(program, bindings, "gpgT", GrassTrample.uT);
        bind(program, bindings, "gpgO", p.ovals);
        DeepSnow.bindGrass(program, bindings);
    }

    /**
     * Names the program does not declare are skipped, so one bindAll serves both the grass and the
     * flower program.
     */
    private static void bind(Program program, ProgramBindings b, String name, FloatBuffer values) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            b.bindUniformFloat(u.getLocation(), u.getDimension(), u.getType()).values = values;
        }
    }

    /** Returns the patch at (px, py), reusing pruned patches so their material instances are kept. */
    private Patch obtain(int px, int py) {
        // px goes into the high 32 bits and py into the low 32; masking py stops its sign
        // extension from overwriting px. px = -1, py = 2 gives 0xFFFFFFFF00000002.
        long key = ((long) px << 32) ^ (py & 0xffffffffL);
        Patch p = patches.get(key);
        if (p != null) {
            return p;
        }
        // A reused patch keeps its material instances and bindings; since the bindings point at
        // the patch's own buffers, only their contents need refilling, which dirty = true below
        // forces.
        if (!spare.isEmpty()) {
            p = spare.remove(spare.size() - 1);
        } else {
            // A new patch needs one grass and one flower instance, bound once here for its whole
            // life.
            p = new Patch();
            p.grass = grassMaterial.instance();
            p.flower = flowerMaterial.instance();
            bindAll(p.grass, p, uEGrass);
            bindAll(p.flower, p, uEFlower);
        }
        p.px = px;
        p.py = py;
        p.dirty = true;
        patches.put(key, p);
        return p;
    }

    /**
     * Fills the patch uniforms from the terrain buffer, namely corner heights and packed tile
     * infos, along with the flags and height range used for culling, then clears dirty. The first
     * tile is (2 px, 2 py).
     */
    private void rebuild(Patch p, World world) {
        NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
        int tx0 = p.px * PATCH_TILES;
        int ty0 = p.py * PATCH_TILES;
        // 3x3 corner heights, padded to whole vec4s.
        p.heights.clear();
        float minH = Float.MAX_VALUE;
        float maxH = -Float.MAX_VALUE;
        for (int i = 0; i < CORNERS * CORNERS; i++) {
            // Corner i lies at (i % 3, i / 3), so i = 4 is the centre corner (tx0 + 1, ty0 + 1).
            float h = buffer.getHeight(tx0 + i % CORNERS, ty0 + i / CORNERS);
            minH = Math.min(minH, h);
            maxH = Math.max(maxH, h);
            p.heights.put(h);
        }
        // Pads the nine heights to twelve floats so all three vec4s are defined.
        for (int i = CORNERS * CORNERS; i < HEIGHT_VEC4 * 4; i++) {
            p.heights.put(0.0f);
        }
        p.heights.rewind();
        // Tile infos of the patch with a one-tile margin: style + 16 * flower + 256 * height code, plus
        // 16384 * (direction + 8 * second style) on diagonal tiles; 15 marks a house floor.
        p.tiles.clear();
        boolean anyGrass = false;
        boolean anyFlower = false;
        float maxGrass = 0.0f;
        int rowTiles = TILE_ROW;
        for (int i = 0; i < rowTiles * rowTiles; i++) {
            // Grid cell i is tile (i % 4 - 1, i / 4 - 1) from the first tile, so i = 0 is the
            // margin corner (tx0 - 1, ty0 - 1) and i = 5 is the first inner tile.
            int tx = tx0 + i % rowTiles - 1;
            int ty = ty0 + i / rowTiles - 1;
            float info = 0.0f;
            try {
                // House floors get code 15, which the shader neither draws as grass nor lets
                // neighbouring grass spill onto.
                if (world.getCellRenderer().isHouseFloorAtSurfaceAt(tx, ty)) {
                    info = 15.0f;
                } else {
                    Tiles.Tile tile = buffer.getTileType(tx, ty);
                    byte data = buffer.getData(tx, ty);
                    int style = styleOf(world, tile, data);
                    // Flower types are read only when flower density is above zero.
                    int[] diag = diagonalGrass(world, buffer, tx, ty, tile, data, SkloGraphics.grassFlowerDensity > 0.0f);
                    if (diag != null) {
                        // A diagonal tile with no grass in either half stays 0, whatever style
                        // styleOf gave the whole tile.
                        if (diag[1] != STYLE_NONE || diag[2] != STYLE_NONE) {
                            // Half one's style, flower and height fill the low part; direction
                            // plus 8 times half two's style is multiplied by DIAG_UNIT. Style 1,
                            // flower 3, height 27, direction 2 and second style 6 give 1 + 48 +
                            // 6912 + 16384 * 50 = 826161. gpgCoverInfo reads floor(826161 / 16384)
                            // = 50, direction 50 mod 8 = 2, second style 6, and on the second side
                            // swaps only the style nibble, keeping flower and height. The low part
                            // is at most 15 + 112 + 16128 = 16255, below DIAG_UNIT, so it never
                            // carries into the diagonal part.
                            info = diag[1] + 16 * diag[4] + 256 * diag[3] + 16384.0f * (diag[0] + 8 * diag[2]);
                            // Inner tiles sit at grid positions 1 and 2 on both axes; margin tiles
                            // count toward anyGrass and maxGrass but not anyFlower.
                            boolean inside = i % rowTiles >= 1 && i % rowTiles <= rowTiles - 2 && i / rowTiles >= 1
                                    && i / rowTiles <= rowTiles - 2;
                            anyGrass = true;
                            maxGrass = Math.max(maxGrass, diag[3] * 0.02f);
                            if (inside) {
                                // A half with a flower type, or grass at least 0.48 tall (height
                                // code 24 or more), makes the patch draw flowers.
                                anyFlower |= diag[4] > 0
                                        || ((diag[1] == STYLE_GRASS || diag[2] == STYLE_GRASS)
                                        && diag[3] * 0.02f >= 0.48f);
                            }
                        }
                    } else if (style != STYLE_NONE) {
                        float h = heightOf(world, style, tile, data);
                        int hq = Math.max(1, Math.min(63, Math.round(h / 0.02f)));
                        // Flowers only on plain grass tiles.
                        int flower = tile == Tiles.Tile.TILE_GRASS && SkloGraphics.grassFlowerDensity > 0.0f
                                ? Math.max(0, Math.min(7, GrassData.getFlowerType(data))) : 0;
                        int visual = visualStyle(style);
                        // Square tile: style + 16 * flower + 256 * height code. Wild grass (0.78,
                        // code 39) with flower 2 packs as 1 + 32 + 9984 = 10017, and gpgDecode
                        // gives back style 1, flower 2 and height 0.78.
                        info = visual + 16 * flower + 256 * hq;
                        boolean inside = i % rowTiles >= 1 && i % rowTiles <= rowTiles - 2 && i / rowTiles >= 1
                                && i / rowTiles <= rowTiles - 2;
                        anyGrass = true;
                        maxGrass = Math.max(maxGrass, hq * 0.02f);
                        if (inside) {
                            // Tall plain grass counts as flowering even with flower type 0: tall
                            // 0.54 packs as 27 and qualifies, while medium 0.32 packs as 16 and
                            // does not.
                            anyFlower |= flower > 0 || (visual == STYLE_GRASS && hq * 0.02f >= 0.48f);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // unreadable tile: treat as no grass
            }
            // info stays 0 when the tile has no grass or its read failed; style 0 is bare ground,
            // which the shader may still cover with grass spilling from a neighbour.
            p.tiles.put(info);
        }
        p.tiles.rewind();
        p.anyGrass = anyGrass;
        p.anyFlower = anyFlower;
        // minH starts at Float.MAX_VALUE, but all nine corners are always read, so real heights
        // replace it.
        p.minH = minH;
        p.maxH = maxH;
        p.maxGrass = maxGrass;
        p.dirty = false;
    }

    /**
     * Missing weather means zero wind: the direction keeps its last heading and the strength eases
     * toward zero.
     */
    private void updateGlobals(World world, WorldRender render, float dt) {
        Weather weather = Weather.getInstance();
        float wx = weather != null ? weather.xWind : 0.0f;
        float wz = weather != null ? weather.yWind : 0.0f;
        // Only the magnitude of the wind force is used; its sign is dropped.
        float force = weather != null ? Math.abs(weather.windForce) : 0.0f;
        float len = (float) Math.sqrt(wx * wx + wz * wz);
        float k = Math.min(1.0f, dt / 3.0f); // ease toward wind changes
        // Only a nonzero wind vector turns the direction, so calm weather keeps the last heading.
        if (len > 0.0001f) {
            windX += (wx / len - windX) * k;
            windZ += (wz / len - windZ) * k;
        }
        // Easing a unit vector component by component shortens it, so it is normalised again; a
        // zero-length result resets to +x.
        float dl = (float) Math.sqrt(windX * windX + windZ * windZ);
        if (dl > 0.0001f) {
            windX /= dl;
            windZ /= dl;
        } else {
            windX = 1.0f;
            windZ = 0.0f;
        }
        // Wind force 0.3 with user strength 1 targets min(1.2, 0.66) = 0.66, and strength eases
        // toward it with the same k as the direction.
        float target = Math.min(1.2f, force * 2.2f) * Math.max(0.0f, SkloGraphics.grassWindStrength);
        windStrength += (target - windStrength) * k;
        // The gust field drifts along the wind, faster in stronger wind.
        float speed = 2.5f + 9.0f * windStrength;
        // At strength 0.66 the gust field drifts 2.5 + 5.94 = 8.44 units per second along the
        // wind.
        gustX += windX * speed * dt;
        gustZ += windZ * speed * dt;
        if (Math.abs(gustX) > 1.0e6 || Math.abs(gustZ) > 1.0e6) {
            // keep the offset small enough for float precision
            gustX = 0.0;
            gustZ = 0.0;
        }
        time += dt;
        // Wrapping at 600 keeps the flutter continuous: gpgWind snaps its frequencies to whole
        // multiples of 2 pi / 600, so every sine completes a whole number of cycles in 600 seconds
        // and subtracting 600 lands on the same phase.
        if (time >= 600.0f) {
            time -= 600.0f;
        }
        float originX = world.getRenderOriginX();
        float originY = world.getRenderOriginY();
        uA.clear();
        uA.put(time).put((float) gustX).put((float) gustZ).put(windStrength);
        uA.rewind();
        // Fallback height when the display cannot be queried.
        int screenH = 1080;
        try {
            screenH = Display.getHeight();
        } catch (Throwable ignored) {
            // no live display: keep the nominal height
        }
        // gpgB: wind direction, idle sway, half the screen height.
        uB.clear();
        // Idle wind is floored at 0; the screen height is floored at 1 before halving, so 1080
        // gives 540.
        uB.put(windX).put(windZ).put(Math.max(0.0f, SkloGraphics.grassIdleWind)).put(Math.max(1, screenH) * 0.5f);
        uB.rewind();
        // gpgC: camera position relative to the render origin, near range.
        uC.clear();
        // Render Y is height and render Z is the ground's second axis, so camera x and z are made
        // relative to the render origin while the height stays absolute.
        uC.put(render.getCameraX() - originX).put(render.getCameraY()).put(render.getCameraZ() - originY).put(nearRange());
        uC.rewind();
        uD.clear();
        // Same layout for the player: ground x and y go into x and z relative to the origin,
        // height into y, and the season index into w.
        uD.put(world.getPlayerPosX() - originX).put(world.getPlayerPosH()).put(world.getPlayerPosY() - originY).put(seasonIndex(world));
        uD.rewind();
        // Full-density radius floored at 2 world units; frame computes the same value for its LOD
        // counts.
        float near = Math.max(2.0f, SkloGraphics.grassFullDensityRadius);
        uEGrass.clear();
        // Blade width is floored at 0.001; the 1.0 in w is a placeholder replaced by brightness
        // below.
        uEGrass.put(bladesPerPatch).put(Math.max(0.001f, SkloGraphics.grassBladeWidth)).put(near).put(1.0f);
        uEGrass.rewind();
        // Flowers keep full density over a 1.4x wider radius.
        uEFlower.clear();
        boolean farFlowers = farOn && GrassFar.flowersReady() && SkloGraphics.grassFlowerDensity > 0.0f;
        // y is 1 only when far grass is on, its flowers are ready and flower density is positive.
        uEFlower.put(flowersPerTile).put(farFlowers ? 1.0f : 0.0f).put(near * 1.4f).put(1.0f);
        uEFlower.rewind();
        float bright = Math.max(0.1f, SkloGraphics.grassBrightness);
        // Absolute puts overwrite w without moving the position, so both buffers stay rewound.
        uEGrass.put(3, bright);
        uEFlower.put(3, bright);
    }

    /** Range of the near patches; when far grass is on it takes over beyond 32. */
    private float nearRange() {
        // Render distance floored at 10 and capped at 32 while far grass is on; with distance 120
        // the near patches reach 32, and frame hands the full 120 to GrassFar.
        float range = Math.max(10.0f, SkloGraphics.grassRenderDistance);
        return farOn ? Math.min(range, 32.0f) : range;
    }

    /** Distance-LOD keep factor: 1 inside nearR, then falls off with falloff up to knee and with falloff2 beyond. */
    private float keep(float d, float nearR, float falloff, float knee, float falloff2) {
        // Same curve as gpgKeep in COMMON_GLSL, continuous at the knee because beyond it the knee
        // value is carried on and falls with falloff2. With nearR 8 and the LOD constants, d = 16
        // gives (8/16)^1.3 = 0.406, and d = 60 gives (8/30)^1.3 * (30/60)^1.75, about 0.179 *
        // 0.297 = 0.053.
        if (d <= nearR) {
            return 1.0f;
        }
        if (d <= knee) {
            return (float) Math.pow(nearR / d, falloff);
        }
        return (float) (Math.pow(nearR / knee, falloff) * Math.pow(knee / d, falloff2));
    }

    private void frame(Queue queue) {
        // Only deferred queues get grass; other passes return before any state changes, so dt and
        // the frame counter advance only on deferred frames.
        if (queue == null || !queue.isDeferred()) {
            return;
        }
        // No grass below the surface.
        World world = CellRenderable.world;
        if (world == null || world.getPlayerLayer() < 0) {
            return;
        }
        WorldRender render = world.getWorldRenderer();
        if (render == null) {
            return;
        }
        Frustum frustum = queue.getFrustum();
        // A null frustum turns off culling instead of skipping the frame.
        if (frustum != null && !frustum.surfaceVisible) {
            return;
        }

        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 0.1 s, so after a stall the wind, season and
        // gust easing advance by at most one tenth of a second.
        float dt = lastNanos == 0L ? 0.0f : Math.min(0.1f, (now - lastNanos) * 1.0e-9f);
        lastNanos = now;
        frame++;

        // Far grass needs GrassFar and a modern-shader queue.
        farOn = GrassFar.active() && queue.isModern();

        // Order matters: ensureTemplates sets bladesPerPatch before updateGlobals writes it into
        // uEGrass, and farOn is set before both because nearRange and the far-flower flag read it.
        ensureTemplates();
        updateGlobals(world, render,dt);
        updateSeason(world, dt);
        GrassTrample.update(world, dt);

        int season = seasonIndex(world);
        if (season != lastSeason) {
            lastSeason = season;
            allDirty = true; // heights depend on the season
        }
        // A full rebuild makes the queued regions redundant, so they are dropped; patches obtained
        // later start dirty anyway.
        if (allDirty) {
            allDirty = false;
            dirtyRegions.clear();
            for (Patch p : patches.values()) {
                p.dirty = true;
            }
        }
        int[] region;
        // Each region marks the cached patches whose tile range overlaps it; for px = 3 the patch
        // holds tiles 6 and 7 and the test range is tiles 5 to 9 inclusive. Patches not yet cached
        // need no mark, since obtain makes them dirty.
        while ((region = dirtyRegions.poll()) != null) {
            for (Patch p : patches.values()) {
                int tx0 = p.px * PATCH_TILES - 1;
                int ty0 = p.py * PATCH_TILES - 1;
                int tx1 = tx0 + PATCH_TILES + 2;
                int ty1 = ty0 + PATCH_TILES + 2;
                if (region[2] >= tx0 && region[0] <= tx1 && region[3] >= ty0 && region[1] <= ty1) {
                    p.dirty = true;
                }
            }
        }

        float originX = world.getRenderOriginX();
        float originY = world.getRenderOriginY();
        float camX = render.getCameraX();
        float camH = render.getCameraY();
        float camY = render.getCameraZ();
        float fullRange = Math.max(10.0f, SkloGraphics.grassRenderDistance);
        // range is the near-patch range and fullRange the user render distance, which only matters
        // for GrassFar below.
        float range = nearRange();
        float near = Math.max(2.0f, SkloGraphics.grassFullDensityRadius);
        // Search radius in patches is ceil(range / 8) + 1: range 32 gives 5, an 11 x 11 block
        // around the camera's patch, whose corners the distance test drops.
        int pr = (int) Math.ceil(range / PATCH_SIZE) + 1;
        int cpx = (int) Math.floor(camX / PATCH_SIZE);
        int cpy = (int) Math.floor(camY / PATCH_SIZE);

        int drawn = 0;
        for (int dy = -pr; dy <= pr; dy++) {
            for (int dx = -pr; dx <= pr; dx++) {
                int px = cpx + dx;
                int py = cpy + dy;
                float x0 = px * PATCH_SIZE;
                float y0 = py * PATCH_SIZE;
                // 2D distance from the camera to the patch square.
                float nx = Math.max(x0, Math.min(camX, x0 + PATCH_SIZE)) - camX;
                float ny = Math.max(y0, Math.min(camY, y0 + PATCH_SIZE)) - camY;
                float dmin2 = (float) Math.sqrt(nx * nx + ny * ny);
                // Patches beyond range are never obtained, so they are neither created nor kept
                // alive, and pruning later removes them.
                if (dmin2 > range) {
                    continue;
                }
                Patch p = obtain(px, py);
                // Every patch within range is stamped whether or not it survives culling, so a
                // patch behind the camera stays cached.
                p.lastFrame = frame;
                if (p.dirty) {
                    rebuild(p, world);
                }

                // Patches without grass are still cached and stamped but queue nothing.
                boolean drawGrass = p.anyGrass;
                if (drawGrass) {
                    float cx = x0 + PATCH_SIZE * 0.5f;
                    float cy = y0 + PATCH_SIZE * 0.5f;
                    // Bounding sphere over the patch square and its height span from minH to maxH
                    // + maxGrass: the centre height is the span's midpoint, hr is half the span
                    // plus 1.5, and the radius adds the half-diagonal of the 8 x 8 square,
                    // sqrt(32) = 5.66. A flat patch at height 10 with 0.54 grass gives centre
                    // 10.27 and radius sqrt(32 + 1.77^2), about 5.93.
                    float ch = (p.minH + p.maxH + p.maxGrass) * 0.5f;
                    float hr = (p.maxH - p.minH + p.maxGrass) * 0.5f + 1.5f;
                    float radius = (float) Math.sqrt(PATCH_SIZE * PATCH_SIZE * 0.25f * 2.0f + hr * hr);
                    if (frustum == null || frustum.sphereInFrustum(cx, ch, cy, radius) != 0) {
                        // Vertical gap between the camera height and the span, zero when the
                        // camera is inside it; dmin is then the 3D distance to the box, while
                        // dmin2 stays the flat distance.
                        float dh = Math.max(0.0f, Math.max(p.minH - camH, camH - p.maxH - p.maxGrass));
                        float dmin = (float) Math.sqrt(dmin2 * dmin2 + dh * dh);

                        p.patch.clear();
                        // The shader seeds blade placement from the first tile in z and w, so a
                        // patch's layout follows its world tiles and not the render origin.
                        p.patch.put(x0 - originX).put(y0 - originY).put(px * PATCH_TILES).put(py * PATCH_TILES);
                        p.patch.rewind();
                        // The ovals buffer belongs to this patch, so it is refilled for the
                        // patch's own square each time the patch is queued.
                        GrassTrample.fillPatch(p.ovals, x0 - originX, y0 - originY, PATCH_SIZE);
                        float keepG = keep(dmin, near, LOD_FALL1, LOD_KNEE, LOD_FALL2);
                        // Blade count in steps of 6 plus one extra step, capped at the template
                        // size: 642 blades at keep 0.406 give ceil(43.45) * 6 + 6 = 270.
                        int nG = Math.min(bladesPerPatch,
                                (int) Math.ceil(bladesPerPatch * keepG / 6.0f) * 6 + 6);
                        // Fewer blade segments with distance.
                        p.lod.put(0, SEGMENTS[dmin < 8.0f ? 0 : (dmin < 30.0f ? 1 : 2)]);
                        // The segment count written just above is 4 within 8 units, 2 up to 30 and
                        // 1 beyond, all measured with the 3D distance dmin.
                        queuePatch(queue, p.grass, grassTemplate, nG, dmin, false);
                        drawn++;
                        // Flowers near the camera, thinned with distance.
                        if (p.anyFlower && SkloGraphics.grassFlowerDensity > 0.0f && dmin2 < Math.min(range, 120.0f)) {
                            // Flowers need a flowering patch, positive flower density, and a flat
                            // distance below both the near range and 120. With knee 1e6 the keep
                            // is just nearR / d: near 8 gives radius 11.2, so at 22.4 keep is 0.5
                            // and 20 per tile become (10 + 1) * 4 = 44 flowers, passed on as 44 *
                            // 3 = 132.
                            float keepF = keep(dmin2, near * 1.4f, 1.0f, 1e6f, 1.0f);
                            int nF = Math.min(flowersPerPatch, ((int) Math.ceil(flowersPerTile * keepF) + 1) * PATCH_TILES * PATCH_TILES);
                            queuePatch(queue, p.flower, flowerTemplate, nF * 3, dmin, true);
                        }
                    }
                }
            }
        }
        // Far grass covers the range beyond the near patches.
        if (range < fullRange) {
            // Reached only when far grass capped the near range below the render distance;
            // GrassFar gets the full distance, bladesPerPatch / 64 (642 gives about 10.03) and
            // zero flowers per tile when flower density is off.
            GrassFar.queue(queue, world, frustum, originX, originY, camX, camY,
                    fullRange, bladesPerPatch / 64.0f,
                    SkloGraphics.grassFlowerDensity > 0.0f ? flowersPerTile : 0, near);
        }

        // Slow refresh: every 30 frames, mark the next six patches dirty so stale ones rebuild over time.
        if (frame % 30 == 0) {
            // Skips refreshCursor patches in map iteration order, marks the next six dirty and
            // moves the cursor on by six; if fewer than six remain, the cursor returns to 0. With
            // 20 patches and cursor 18, two patches are marked and the next pass starts from the
            // beginning.
            int budget = 6;
            int i = 0;
            for (Patch p : patches.values()) {
                if (i++ < refreshCursor) {
                    continue;
                }
                p.dirty = true;
                if (--budget == 0) {
                    break;
                }
            }
            refreshCursor = budget == 0 ? refreshCursor + 6 : 0;
        }
        // Prune patches not seen recently and keep them for reuse.
        Iterator<Map.Entry<Long, Patch>> it = patches.entrySet().iterator();
        while (it.hasNext()) {
            Patch p = it.next().getValue();
            if (frame - p.lastFrame > MAX_IDLE_FRAMES) {
                it.remove();
                spare.add(p);
            }
        }
        // Logged once, on the first frame that queues any grass patch.
        if (!loggedFirst && drawn > 0) {
            loggedFirst = true;
            logger.info("GrassField: first grass drawn (" + drawn + " patches, " + bladesPerPatch + " blades per patch)");
        }
    }

    /**
     * Fills one reserved primitive from a template and a material instance: grass is drawn as
     * points, one per blade id, and flowers as quads, with count being nG blades or the flower
     * count times three.
     */
    private void queuePatch(Queue queue, MaterialInstance mat, VertexBuffer vbo, int count, float dist, boolean flowers) {
        // A zero count queues nothing.
        if (count <= 0 || vbo == null) {
            return;
        }
        Primitive prim = queue.reservePrimitive();
        prim.type = flowers ? Primitive.Type.QUADS : Primitive.Type.POINTS;
        prim.vertex = vbo;
        // Non-indexed draw starting at offset 0, so a lower LOD draws a prefix of the template's
        // ids.
        prim.index = null;
        prim.offset = 0;
        prim.num = count;
        prim.texture[0] = null;
        prim.texture[1] = null;
        DeepSnow.attachGrass(prim);
        prim.texturematrix = null;
        prim.lightManager = null;
        // setDefaultState comes before the depth, blend, side and lighting fields, which then
        // override whatever it set.
        prim.setDefaultState();
        prim.depthtest = Primitive.TestFunc.LESSEQUAL;
        prim.depthwrite = true;
        prim.blendmode = Primitive.BlendMode.OPAQUE;
        prim.twosided = true;
        prim.nolight = true;
        prim.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        prim.materialInstance = mat;
        prim.program = mat.getProgram();
        prim.bindings = mat.getProgramBindings();
        // Nearer patches sort first; flowers sort just after grass at the same distance.
        prim.statesort = Math.max(1, (int) (dist * 1000.0f) + (flowers ? 1 : 0));
        queue.queue(prim, identity);
    }
}
