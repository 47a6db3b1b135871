/*
 * Computes a tile-type driven ground albedo for the terrain and grass shaders and keeps the GPU
 * data it reads up to date. The GLSL snippets read a 1024x1024 RGBA8 texture array: slices 0 to 2
 * hold three field levels and slice 3 holds a 256-entry type table. attach registers shader
 * bindings. Each updateGL then creates the array on first use and, on the surface, streams dirty
 * 64x64 blocks and the table into it. It also refills the packed uniform buffers, binds both
 * arrays to fixed units and pushes the uniforms into every registered binding. Any throwable
 * disables the whole path for good.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Tile-type driven ground albedo for the terrain shaders. Keeps a tile type
 * field texture array in sync with the world and binds it, together with the
 * ground texture layers, to every attached shader program.
 */
public final class SharpGround {

    private static final Logger logger = Logger.getLogger(SharpGround.class.getName());

    /** Texture unit of the tile type field array. */
    public static final int FIELD_UNIT = 17;

    /** Texture unit of the ground texture layer array. */
    public static final int GROUND_UNIT = 21;

    /**
     * Budget shared by all three levels in one syncField call. Each block is 64*64*4 = 16384
     * bytes, so at most 786432 bytes are uploaded per frame. Rewriting a whole level of 256 blocks
     * spreads over ceil(256/48) = 6 frames.
     */
    private static final int UPLOAD_BLOCKS_PER_FRAME = 48;
    /* Fade width at the far end of the albedo range. */
    private static final float NO_TIER_FADE = 80.0f;

    /* Anchors in the terrain and grass shaders where the snippets below are spliced in. */
    public static final String UNIFORM_ANCHOR = "uniform sampler2D tex3;";
    public static final String FUNCTION_ANCHOR = "void main()";
    /**
     * FRAGMENT_MAIN reads _worldpos, playerpos and tex, calls gpMeadowTint and writes tex.xyz, so
     * those names must already be in scope at this line of the host shader.
     */
    public static final String MAIN_ANCHOR = "    vec4 sse = vec4(0, sse.g, 0, 0);";
    /**
     * GRASS_FAR ends in an else-if with exactly this condition and trailing newline, so the host's
     * original far-grass block follows it as the fallback branch when _sgFarOk is false.
     */
    public static final String GRASS_FAR_ANCHOR = "            if (_ggNearW < 1.0) {\n";
    public static final String GRASS_DETAIL_ANCHOR = "                DiffuseOut.rgb = mix(DiffuseOut.rgb, _ggField, _ggA);";
    /**
     * Scales the field colour by _sgDetail, weighted by gpSgB.y, before the anchor line runs
     * again. With gpSgB.y = 0 the factor is mix(1, _sgDetail, 0) = 1. _sgDetail also stays 1.0
     * when the main body found no coverage.
     */
    public static final String GRASS_DETAIL = "                _ggField *= mix(1.0, _sgDetail, gpSgB.y);\n" +
            "                DiffuseOut.rgb = mix(DiffuseOut.rgb, _ggField, _ggA);";

    /* Two sampler arrays plus the packed parameter vectors and the three level windows. */
    public static final String FRAGMENT_UNIFORMS =
            "uniform sampler2DArray gpSgField;\n" +
            "uniform sampler2DArray gpSgTex;\n" +
            "uniform vec4 gpSgA;\n" +
            "uniform vec4 gpSgB;\n" +
            "uniform vec4 gpSgC;\n" +
            "uniform vec4 gpSgD;\n" +
            "uniform vec4 gpSgW[3];\n";

    /** Noise helpers, field texel lookup and the per-level albedo blend.
     *  Zero alpha means no paintable tile under the footprint. */
    public static final String FRAGMENT_FUNCTIONS =
            "float gpSgHash(vec2 p)\n" +
            "{\n" +
            "    vec3 p3 = fract(vec3(p.xyx) * 0.1031);\n" +
            "    p3 += dot(p3, p3.yzx + 33.33);\n" +
            "    return fract((p3.x + p3.y) * p3.z);\n" +
            "}\n" +
            "float gpSgNoise(vec2 p)\n" +
            "{\n" +
            "    vec2 i = floor(p);\n" +
            "    vec2 f = fract(p);\n" +
            "    f = f * f * (3.0 - 2.0 * f);\n" +
            "    return mix(mix(gpSgHash(i), gpSgHash(i + vec2(1.0, 0.0)), f.x), mix(gpSgHash(i + vec2(0.0, 1.0)), gpSgHash(i + vec2(1.0, 1.0)), f.x), f.y);\n" +
            "}\n" +
            /* Per-type table row lives in slice 3 of the field array. */
            "vec4 gpSgType(int id)\n" +
            "{\n" +
            "    return texelFetch(gpSgField, ivec3(id, 0, 3), 0) * 255.0;\n" +
            "}\n" +
            "float gpSgInside(int l, vec2 q)\n" +
            "{\n" +
            "    vec4 w = gpSgW[l];\n" +
            "    float d = min(min(q.x - w.x, w.z - q.x), min(q.y - w.y, w.w - q.y));\n" +
            "    return smoothstep(1.0, 12.0, d);\n" +
            "}\n" +
            "ivec4 gpSgTexel(int l, ivec2 c)\n" +
            "{\n" +
            "    vec4 w = gpSgW[l];\n" +
            "    if (float(c.x) < w.x || float(c.y) < w.y || float(c.x) > w.z || float(c.y) > w.w) return ivec4(0);\n" +
            "    return ivec4(texelFetch(gpSgField, ivec3(c & ivec2(1023), l), 0) * 255.0 + 0.5);\n" +
            "}\n" +
            /* Picks the type of a diagonally split tile for a position inside it. */
            "int gpSgDiag(ivec4 tx, vec2 lp)\n" +
            "{\n" +
            "    int dir = tx.g & 7;\n" +
            "    if (dir == 0) return tx.r;\n" +
            "    lp = clamp(lp, 0.0, 1.0);\n" +
            "    float fd = float(dir);\n" +
            "    float s1 = fd < 1.5 ? lp.x + lp.y - 1.0 : (fd < 2.5 ? lp.y - lp.x : (fd < 3.5 ? 1.0 - lp.x - lp.y : lp.x - lp.y));\n" +
            "    float s2 = fd < 1.5 ? lp.y - lp.x : (fd < 2.5 ? lp.x + lp.y - 1.0 : (fd < 3.5 ? lp.x - lp.y : 1.0 - lp.x - lp.y));\n" +
            "    if (s1 < 0.0) return tx.r;\n" +
            "    return s2 > 0.0 ? tx.b : tx.a;\n" +
            "}\n" +
            /* One field level: up to three taps along the dominant screen axis.
               Returns vec4(albedo, coverage) and the tap types and weights. */
            "vec4 gpSgLevel(int l, vec2 t, vec2 uv, vec2 gx, vec2 gy, out vec4 tapT, out vec4 tapW, out float mean)\n" +
            "{\n" +
            "    float cell = l == 0 ? 1.0 : (l == 1 ? 2.0 : 8.0);\n" +
            "    vec2 q = t / cell;\n" +
            "    vec2 ax = abs(gx.x) + abs(gx.y) > abs(gy.x) + abs(gy.y) ? gx : gy;\n" +
            "    float span = length(ax) / cell;\n" +
            "    int n = int(clamp(ceil(span - 0.25), 1.0, 3.0));\n" +
            /* uid stays >= 0 only when every tap hits the same uniform type. */
            "    int uid = -1;\n" +
            "    int ownG = 0;\n" +
            "    for (int sIdx = 0; sIdx < 3; sIdx++) {\n" +
            "        if (sIdx >= n) break;\n" +
            "        ivec4 o = gpSgTexel(l, ivec2(floor((t + ax * ((float(sIdx) + 0.5) / float(n) - 0.5)) / cell)));\n" +
            "        if (sIdx == 0) ownG = o.g;\n" +
            "        if ((o.g & 32) == 0 || o.g < 128 || o.r == 255 || (uid >= 0 && o.r != uid)) {\n" +
            "            uid = -2;\n" +
            "            break;\n" +
            "        }\n" +
            "        uid = o.r;\n" +
            "    }\n" +
            "    if (uid >= 0) {\n" +
            "        vec4 ty = gpSgType(uid);\n" +
            "        mean = ty.b / 255.0;\n" +
            "        tapT = vec4(ty.g, 0.0, 0.0, 0.0);\n" +
            "        tapW = vec4(1.0, 0.0, 0.0, 0.0);\n" +
            "        return vec4(textureGrad(gpSgTex, vec3(uv, float(uid)), gx, gy).rgb, 1.0);\n" +
            "    }\n" +
            "    ivec4 ids = ivec4(-1);\n" +
            "    vec4 ws = vec4(0.0);\n" +
            "    float hard = 0.0;\n" +
            /* Noise warp of the sample position for organic edges, single tap only. */
            "    vec2 warp = (n == 1 && (ownG & 16) == 0) ? clamp((vec2(gpSgNoise(q * 0.61), gpSgNoise(q * 0.61 + vec2(17.3, 5.1))) - 0.5) * 1.1 * gpSgB.z, -0.45, 0.45) : vec2(0.0);\n" +
            "    float k = l == 0 ? 0.38 : 0.5;\n" +
            "    k = mix(k, 0.5, clamp(span * 0.5 - 0.25, 0.0, 1.0));\n" +
            "    for (int sIdx = 0; sIdx < 3; sIdx++) {\n" +
            "        if (sIdx >= n) break;\n" +
            "        vec2 ts = t + ax * ((float(sIdx) + 0.5) / float(n) - 0.5);\n" +
            "        vec2 p = ts / cell + warp - 0.5;\n" +
            "        vec2 b = floor(p);\n" +
            "        vec2 s = smoothstep(vec2(0.5 - k), vec2(0.5 + k), p - b);\n" +
            "        ivec2 ib = ivec2(b);\n" +
            "        for (int i = 0; i < 4; i++) {\n" +
            "            ivec2 o = ivec2(i & 1, i >> 1);\n" +
            "            float w = (o.x == 1 ? s.x : 1.0 - s.x) * (o.y == 1 ? s.y : 1.0 - s.y) / float(n);\n" +
            "            ivec4 tx = gpSgTexel(l, ib + o);\n" +
            "            if (tx.g < 128) continue;\n" +
            "            hard = max(hard, float((tx.g >> 6) & 1));\n" +
            "            int id = (tx.g & 7) == 0 ? tx.r : gpSgDiag(tx, ts * (1.0 / cell) - vec2(ib + o));\n" +
            "            if (id == 255) continue;\n" +
            "            if (ids.x == id) ws.x += w;\n" +
            "            else if (ids.y == id) ws.y += w;\n" +
            "            else if (ids.z == id) ws.z += w;\n" +
            "            else if (ids.w == id) ws.w += w;\n" +
            "            else if (ids.x < 0) { ids.x = id; ws.x = w; }\n" +
            "            else if (ids.y < 0) { ids.y = id; ws.y = w; }\n" +
            "            else if (ids.z < 0) { ids.z = id; ws.z = w; }\n" +
            "            else if (ids.w < 0) { ids.w = id; ws.w = w; }\n" +
            "        }\n" +
            "    }\n" +
            "    tapT = vec4(0.0);\n" +
            "    tapW = vec4(0.0);\n" +
            "    mean = 0.0;\n" +
            "    if (ids.x < 0) return vec4(0.0);\n" +
            "    if (ids.y < 0) {\n" +
            "        vec3 c = textureGrad(gpSgTex, vec3(uv, float(ids.x)), gx, gy).rgb;\n" +
            "        vec4 ty = gpSgType(ids.x);\n" +
            "        mean = ty.b / 255.0 * ws.x;\n" +
            "        tapT.x = ty.g;\n" +
            "        tapW.x = ws.x;\n" +
            "        return vec4(c * ws.x, ws.x);\n" +
            "    }\n" +
            "    float sharp = 1.0 + 5.0 * gpSgB.z * (1.0 - hard) * (1.0 - clamp(span - 0.5, 0.0, 1.0));\n" +
            "    float n0 = gpSgNoise(q * 1.7);\n" +
            /* Unused slots are clamped to layer 0 before sampling and masked out by valid. */
            "    vec4 valid = vec4(greaterThanEqual(ids, ivec4(0)));\n" +
            "    vec4 lf = vec4(max(ids, ivec4(0)));\n" +
            "    vec3 c0 = textureGrad(gpSgTex, vec3(uv, lf.x), gx, gy).rgb;\n" +
            "    vec3 c1 = textureGrad(gpSgTex, vec3(uv, lf.y), gx, gy).rgb;\n" +
            "    vec3 c2 = valid.z > 0.5 ? textureGrad(gpSgTex, vec3(uv, lf.z), gx, gy).rgb : vec3(0.0);\n" +
            "    vec3 c3 = valid.w > 0.5 ? textureGrad(gpSgTex, vec3(uv, lf.w), gx, gy).rgb : vec3(0.0);\n" +
            "    vec4 t0 = gpSgType(ids.x);\n" +
            "    vec4 t1 = gpSgType(ids.y);\n" +
            "    vec4 t2 = valid.z > 0.5 ? gpSgType(ids.z) : vec4(0.0);\n" +
            "    vec4 t3 = valid.w > 0.5 ? gpSgType(ids.w) : vec4(0.0);\n" +
            "    vec4 means = max(vec4(t0.b, t1.b, t2.b, t3.b) / 255.0, vec4(0.02));\n" +
            /* Height-style blend: relative luminance plus noise sharpens the type transitions. */
            "    const vec3 L = vec3(0.299, 0.587, 0.114);\n" +
            "    vec4 lum = vec4(dot(c0, L), dot(c1, L), dot(c2, L), dot(c3, L));\n" +
            "    vec4 h = lum / means * 0.5 + abs(fract(n0 + lf * 0.618034) - 0.5) * 1.2;\n" +
            "    vec4 hw = pow(max(ws * (0.4 + h), vec4(0.0)), vec4(sharp)) * valid;\n" +
            "    float sum = dot(ws, valid);\n" +
            "    vec4 w4 = hw / max(dot(hw, vec4(1.0)), 1e-6) * sum;\n" +
            "    vec3 col = c0 * w4.x + c1 * w4.y + c2 * w4.z + c3 * w4.w;\n" +
            "    mean = dot(means, w4);\n" +
            "    tapT = vec4(t0.g, t1.g, t2.g, t3.g);\n" +
            "    tapW = w4;\n" +
            "    return vec4(col, sum);\n" +
            "}\n";

    /** Main body: picks the field level from the screen footprint, accumulates
     *  the levels' albedo, tints grass and mixes the result into {@code tex}
     *  over the configured distance range. */
    public static final String FRAGMENT_MAIN =
            "    vec2 _sgRel = _worldpos.xz * 0.25;\n" +
            "    vec2 _sgT = _sgRel + gpSgA.xy;\n" +
            "    vec2 _sgUv = _sgRel + gpSgC.xy;\n" +
            "    vec2 _sgGx = dFdx(_sgRel);\n" +
            "    vec2 _sgGy = dFdy(_sgRel);\n" +
            "    vec4 _sgTapT = vec4(0.0);\n" +
            "    vec4 _sgTapW = vec4(0.0);\n" +
            "    bool _sgFarOk = false;\n" +
            "    float _sgDetail = 1.0;\n" +
            /* gpSgA.z is zero when the effect is off for this view. */
            "    if (gpSgA.z > 0.5) {\n" +
            "        float _sgDist = length(_worldpos - playerpos.xyz);\n" +
            "        float _sgFade = smoothstep(gpSgA.w, gpSgB.x, _sgDist) * (1.0 - smoothstep(gpSgC.z - gpSgC.w, gpSgC.z, _sgDist));\n" +
            "        if (_sgFade > 0.001) {\n" +
            "            float _sgLx = length(_sgGx);\n" +
            "            float _sgLy = length(_sgGy);\n" +
            "            float _sgFoot = min(sqrt(_sgLx * _sgLy), 3.0 * min(_sgLx, _sgLy));\n" +
            "            float _sgF = log2(max(_sgFoot, 1.0));\n" +
            "            float _sgLc = _sgF < 1.0 ? _sgF : min(2.0, 1.0 + (_sgF - 1.0) * 0.5);\n" +
            /* Start level; fall back to a coarser one outside a level's window. */
            "            int _sgLa = min(int(floor(_sgLc)), 2);\n" +
            "            float _sgBl = _sgLa >= 2 ? 0.0 : smoothstep(0.88, 1.0, _sgLc - float(_sgLa));\n" +
            "            for (int _sgI = 0; _sgI < 2; _sgI++) {\n" +
            "                if (_sgLa >= 2) break;\n" +
            "                float _sgIn = gpSgInside(_sgLa, _sgT / (_sgLa == 0 ? 1.0 : 2.0));\n" +
            "                if (_sgIn > 0.001) {\n" +
            "                    _sgBl = max(_sgBl, 1.0 - _sgIn);\n" +
            "                    break;\n" +
            "                }\n" +
            "                _sgLa++;\n" +
            "                _sgBl = 0.0;\n" +
            "            }\n" +
            "            vec4 _sgAcc = vec4(0.0);\n" +
            "            float _sgMsum = 0.0;\n" +
            "            float _sgBestW = 0.0;\n" +
            "            float _sgEdge = gpSgInside(2, _sgT / 8.0);\n" +
            "            int _sgLoops = int(gpSgA.z) + 1;\n" +
            "            for (int _sgJ = 0; _sgJ < _sgLoops; _sgJ++) {\n" +
            "                int _sgLv = _sgLa + _sgJ;\n" +
            "                float _sgK = _sgJ == 0 ? 1.0 - _sgBl : 1.0 - _sgAcc.w;\n" +
            "                if (_sgLv > 2 || _sgK <= 0.01) continue;\n" +
            "                vec4 _sgTT;\n" +
            "                vec4 _sgTW;\n" +
            "                float _sgMm;\n" +
            "                vec4 _sgR = gpSgLevel(_sgLv, _sgT, _sgUv, _sgGx, _sgGy, _sgTT, _sgTW, _sgMm);\n" +
            "                if (_sgLv == 2) {\n" +
            "                    _sgR *= _sgEdge;\n" +
            "                    _sgMm *= _sgEdge;\n" +
            "                    _sgTW *= _sgEdge;\n" +
            "                }\n" +
            "                _sgAcc += _sgR * _sgK;\n" +
            "                _sgMsum += _sgMm * _sgK;\n" +
            "                if (_sgR.w * _sgK > _sgBestW) {\n" +
            "                    _sgBestW = _sgR.w * _sgK;\n" +
            "                    _sgTapT = _sgTT;\n" +
            "                    _sgTapW = _sgTW / max(_sgR.w, 0.001);\n" +
            "                }\n" +
            "            }\n" +
            "            float _sgCov = _sgAcc.w;\n" +
            "            if (_sgCov > 0.001) {\n" +
            "                vec3 _sgCol = _sgAcc.rgb / _sgCov;\n" +
            "                float _sgMean = _sgMsum / _sgCov;\n" +
            "                float _sgN = (gpSgNoise(_sgT * 0.03) - 0.5) * 1.1;\n" +
            "                _sgCol *= 1.0 + gpSgB.w * _sgN;\n" +
            "                float _sgGrass = dot(_sgTapW, vec4(lessThan(abs(_sgTapT - 1.5), vec4(0.6))));\n" +
            "                float _sgMeadow = clamp(_sgGrass, 0.0, 1.0);\n" +
            "                if (_sgMeadow > 0.001) {\n" +
            "                    _sgCol *= mix(vec3(1.0), gpMeadowTint(_sgT * 4.0, max(_sgLx, _sgLy) * 4.0), _sgMeadow);\n" +
            "                }\n" +
            /* Far grass tone variation, faded in between gpSgD.x and gpSgD.y. */
            "                float _sgFarK = smoothstep(gpSgD.x, gpSgD.y, _sgDist) * gpSgD.z * clamp(_sgGrass, 0.0, 1.0);\n" +
            "                if (_sgFarK > 0.001) {\n" +
                   "                    float _sgV = gpSgNoise(_sgT * 0.018 + vec2(7.1, 2.3)) * 0.7 + gpSgNoise(_sgT * 0.06 + vec2(5.3, 1.7)) * 0.3;\n" +
                   "                    vec3 _sgTint = mix(vec3(0.70, 0.94, 0.66), vec3(1.0), smoothstep(0.22, 0.45, _sgV));\n" +
                   "                    _sgTint = mix(_sgTint, vec3(1.16, 1.08, 0.74), smoothstep(0.55, 0.8, _sgV));\n" +
                   "                    _sgCol *= mix(vec3(1.0), _sgTint, _sgFarK);\n" +
                   "                }\n" +
            /* Brightness relative to the type mean, used by the grass detail snippet. */
            "                _sgDetail = clamp(dot(_sgCol, vec3(0.299, 0.587, 0.114)) / max(_sgMean, 0.02), 0.6, 1.6);\n" +
            "                tex.xyz = mix(tex.xyz, _sgCol, _sgFade * clamp(_sgCov, 0.0, 1.0));\n" +
            "                _sgTapW *= clamp(_sgCov, 0.0, 1.0);\n" +
            "                _sgFarOk = true;\n" +
            "            }\n" +
            "        }\n" +
            "    }\n";

    /** Far grass branch that uses the tap types and weights of the main body
     *  when they are available, falling back to the original branch otherwise. */
    public static final String GRASS_FAR =
            "            if (_ggNearW < 1.0 && _sgFarOk) {\n" +
            "                for (int _ggI = 0; _ggI < 4; _ggI++) {\n" +
                   "                    float _ggS = _sgTapT[_ggI];\n" +
                   "                    if (_ggS < 0.5 || _ggS > 8.5) continue;\n" +
                   "                    float _ggB = _sgTapW[_ggI] * (1.0 - _ggNearW);\n" +
                   "                    _ggCol += gpgFieldColor(_ggS, _ggAbs, _ggGust) * _ggB;\n" +
                   "                    _ggCov += _ggB;\n" +
                   "                }\n" +
            "            } else if (_ggNearW < 1.0) {\n";

    /** A shader program and the bindings that receive the ground uniforms. */
    private static final class Target {
        /**
         * Kept alongside the bindings because uniform lookups in bindAll are cached per program,
         * and several bindings may share one program.
         */
        final Program program;
        final ProgramBindings bindings;

        Target(Program program, ProgramBindings bindings) {
            this.program = program;
            this.bindings = bindings;
        }
    }

    /**
     * Uniform handles cached per program by bindAll. field and ground hold raw GL locations, while
     * a to w are the program's own Uniform objects.
     */
    private static final class Locations {
        /**
         * The -2 is always overwritten on the first lookup. A negative location afterwards means
         * the sampler is not active in that program, and because the entry stays cached, that
         * program is skipped on every later frame.
         */
        int field = -2;
        int ground = -2;
        Uniform a;
        Uniform b;
        Uniform c;
        Uniform d;
        Uniform w;
    }

    /**
     * Keyed by the identity of the bindings object, so registering the same bindings twice keeps
     * one entry. Guarded by its own monitor in attach and bindAll; nothing here ever removes an
     * entry.
     */
    private static final Map<ProgramBindings, Target> targets = new IdentityHashMap<ProgramBindings, Target>();
    /**
     * Filled lazily in bindAll and read there without a lock; keyed by program identity.
     */
    private static final Map<Program, Locations> locations = new IdentityHashMap<Program, Locations>();
    /**
     * Set once by the catch in updateGL. attach and updateGL then return at once, and no code here
     * clears it again.
     */
    private static volatile boolean failed;
    /**
     * Set as the last step of setup, after the texture, field and layers all exist.
     */
    private static boolean ready;
    private static GroundTypeField field;
    private static GroundLayers layers;
    /**
     * Stays -1 until setup generates the field array.
     */
    private static int fieldTexture = -1;
    /**
     * Staging area for one 64x64 block. Little-endian order makes putInt store bits 0-7 as R, 8-15
     * as G, 16-23 as B and 24-31 as A, which matches how the shader reads .r, .g, .b and .a.
     */
    private static ByteBuffer blockBuffer;
    /**
     * Four floats each for gpSgA to gpSgD; uW holds 12 floats for the three vec4 entries of gpSgW.
     */
    private static FloatBuffer uA, uB, uC, uD, uW;
    /**
     * Per level window as {minX, minY, maxX, maxY} in that level's texel units, as gpSgInside and
     * gpSgTexel read it. The value {1,1,0,0} means empty: every texel test fails, and gpSgInside's
     * d = min(q.x-1, -q.x, ...) is at most -0.5, so the smoothstep gives 0.
     */
    private static final float[][] published = new float[3][];
    /**
     * Guards the one-time readiness log in syncField.
     */
    private static boolean logged;

    private SharpGround() {
    }

    /** Registers a primitive's program and bindings to receive the ground uniforms. */
    public static void attach(Primitive primitive) {
        // Incomplete primitives are silently ignored, and nothing is registered once the feature
        // has been disabled.
        if (failed || primitive == null || primitive.program == null || primitive.bindings == null) {
            return;
        }
        synchronized (targets) {
            // The first registration wins, so a later primitive with the same bindings but another
            // program does not replace the stored program.
            if (!targets.containsKey(primitive.bindings)) {
                targets.put(primitive.bindings, new Target(primitive.program, primitive.bindings));
            }
        }
    }

    /**
     * Must run on the thread holding the GL context, since every step issues GL calls. originY is
     * used as the Z axis, and both origin values are in world units.
     */
    public static void updateGL(World world, float cameraX, float cameraZ, float originX, float originY) {
        if (failed || world == null) {
            return;
        }
        try {
            // Setup is lazy, so texture creation happens on the first call, when a context is
            // known to be current.
            if (!ready) {
                setup();
            }
            /* The field is only maintained on the surface layer. */
            boolean surface = world.getPlayerLayer() >= 0;
            if (surface) {
                field.setView(world, cameraX, cameraZ);
                syncField();
                // syncField returns early until layers.ready() holds, so the field blocks stay
                // dirty and are uploaded once the layers are available.
                layers.tick(world);
                uploadTable();
            }
            // Runs on every frame, also underground, so bound programs always receive the current
            // enable flag and windows.
            fillUniforms(surface, originX, originY);
            bindTextures();
            bindAll();
        } catch (Throwable t) {
            failed = true;
            if (field != null) {
                field.stop();
            }
            logger.severe("SharpGround: disabled after failure: " + t);
        }
    }

    private static void setup() {
        // Units are counted from zero, so unit 21 needs a limit of at least 22. A driver reporting
        // 16 units throws here, and updateGL then disables the feature.
        int units = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
        if (units <= GROUND_UNIT) {
            throw new IllegalStateException("only " + units + " texture units");
        }
        uA = BufferUtil.newFloatBuffer(4);
        uB = BufferUtil.newFloatBuffer(4);
        uC = BufferUtil.newFloatBuffer(4);
        uD = BufferUtil.newFloatBuffer(4);
        uW = BufferUtil.newFloatBuffer(12);
        // 64 * 64 texels * 4 bytes = 16384 bytes, exactly one block.
        blockBuffer = ByteBuffer.allocateDirect(64 * 64 * 4).order(ByteOrder.LITTLE_ENDIAN);

        // The previous binding and unpack alignment are restored in the finally block, so the host
        // renderer sees its own state again even when creation throws.
        int prevArray = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        int prevAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        try {
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                // discard stale errors so they are not attributed to the texture creation
            }
            fieldTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, fieldTexture);
            // The shader only uses texelFetch on this array. Nearest filtering together with
            // MAX_LEVEL 0 keeps the texture complete with only level 0 allocated.
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // The shader wraps coordinates itself with c & 1023, which makes the field a ring
            // buffer over world texel coordinates; the level windows decide which texels are
            // valid.
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            // 1024 * 1024 * 4 bytes * 4 slices = 16 MiB of storage, allocated without data. Of
            // slice 3 only the first row of 256 texels is written, by uploadTable.
            GL12.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL11.GL_RGBA8,
                    1024, 1024, 4, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            // The error queue was drained above, so any error here belongs to the allocation. The
            // resulting exception is caught in updateGL.
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("type field texture creation failed, GL error " + err);
            }
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, prevArray);
        }

        /* Empty windows (minimum above maximum) until the field publishes real ones. */
        for (int l = 0; l < 3; l++) {
            published[l] = new float[] {1f, 1f, 0f, 0f};
        }
        // Created only after the texture succeeded, and ready is set last, so a failure earlier
        // leaves ready false.
        field = new GroundTypeField();
        layers = new GroundLayers(SkloGraphics.sharpGroundTextureSize);
        ready = true;
    }

    /** Uploads up to a fixed budget of dirty 64x64 blocks per frame; a level's
     *  pending window is published once none of its blocks are dirty. */
    private static void syncField() {
        // Dirty marks are not consumed while the layers are not ready, so the backlog is uploaded
        // later.
        if (!layers.ready()) {
            return;
        }
        int budget = UPLOAD_BLOCKS_PER_FRAME;
        // The texture is bound lazily, so frames without dirty blocks issue no bind or alignment
        // calls, and the state is restored only if it was changed.
        int prevArray = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        int prevAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        boolean bound = false;
        try {
            for (int l = 0; l < 3; l++) {
                // When a hold is requested for level l and not yet acknowledged, the window is
                // emptied before acknowledging. From this frame's uniforms on, the shader
                // therefore reads no texel of that level.
                synchronized (field) {
                    if (field.holdRequested[l] && !field.holdAcknowledged[l]) {
                        published[l] = new float[] {1f, 1f, 0f, 0f};
                        field.holdAcknowledged[l] = true;
                    }
                }
                boolean remaining = false;
                // Row-major 1024x1024 ints of level l; texel (x, y) sits at index y * 1024 + x.
                int[] mirror = field.texels[l];
                // 256 blocks form a 16x16 grid of 64x64 blocks covering the 1024x1024 slice.
                for (int b = 0; b < 256; b++) {
                    if (field.dirty[l].get(b) == 0) {
                        continue;
                    }
                    // Once the shared budget is spent, this level is marked as having work left.
                    // Later levels stop at their first dirty block, so their windows are not
                    // published this frame.
                    if (budget <= 0) {
                        remaining = true;
                        break;
                    }
                    // The mark is cleared before the texels are copied, so a mark set after this
                    // point survives and the block is uploaded again later.
                    field.dirty[l].set(b, 0);
                    if (!bound) {
                        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, fieldTexture);
                        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
                        bound = true;
                    }
                    // Block index to texel origin. For b = 37: bx = 37 % 16 * 64 = 320 and by = 37
                    // / 16 * 64 = 128.
                    int bx = b % 16 * 64;
                    int by = b / 16 * 64;
                    blockBuffer.clear();
                    for (int y = 0; y < 64; y++) {
                        int row = (by + y) * 1024 + bx;
                        for (int x = 0; x < 64; x++) {
                            blockBuffer.putInt(encode(mirror[row + x]));
                        }
                    }
                    // flip sets the limit to the 16384 bytes written, which is what
                    // glTexSubImage3D consumes.
                    blockBuffer.flip();
                    GL12.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, bx, by, l,
                            64, 64, 1,
                            GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, blockBuffer);
                    budget--;
                }
                // Rescans the level after a full pass, because blocks before the current index may
                // have been marked dirty again during it.
                /* Publish the pending window only after all its blocks are uploaded. */
                if (!remaining) {
                    // The rescan, the copy and the clearing of the pending window happen under the
                    // field lock. The shader therefore never gets a window whose blocks have not
                    // all been uploaded.
                    synchronized (field) {
                        for (int b = 0; b < 256 && !remaining; b++) {
                            remaining = field.dirty[l].get(b) != 0;
                        }
                        int[] w = field.pendingWindow[l];
                        if (w != null && !remaining) {
                            published[l] = new float[] {w[0], w[1], w[2], w[3]};
                            field.pendingWindow[l] = null;
                        }
                    }
                }
            }
        } finally {
            if (bound) {
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
                GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, prevArray);
            }
        }
        // Level 0's window counts as non-empty once maxX >= minX, unlike the initial {1,1,0,0}, so
        // the info line is logged once.
        if (!logged && published[0][2] >= published[0][0]) {
            logged = true;
            logger.info("SharpGround: tile type field ready, " + layers.layerCount()
                    + " ground texture layers of " + layers.size() + " px");
        }
    }

    /** Maps a field texel's type ids to ground layer indices; texels without bit 15 encode as empty. */
    private static int encode(int v) {
        // Bit 15 of v becomes bit 7 of the G byte. The shader's test tx.g < 128 checks the same
        // bit, so a zero texel reads as no tile.
        if ((v & 0x8000) == 0) {
            return 0;
        }
        // R carries the remapped main type and G the flag byte unchanged. The shader reads G's low
        // three bits as the diagonal direction, 16 as no warp, 32 as uniform, 64 as hard and 128
        // as present. B and A carry the two remapped diagonal types.
        int type = v & 0xFF;
        int flags = (v >> 8) & 0xFF;
        return layers.encode(type)
                | (flags << 8)
                | (layers.encode(v >> 16) << 16)
                | (layers.encode(v >>> 24) << 24);
    }

    /** Uploads a pending type table row into slice 3 of the field array. */
    private static void uploadTable() {
        // Nothing is uploaded when no table is pending. The shader reads entry id at (id, 0, 3)
        // scaled by 255, with G as the grass class it compares as tapT and B as the mean luminance
        // times 255.
        ByteBuffer row = layers.takeTable();
        if (row == null) {
            return;
        }
        int prevArray = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        int prevAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        try {
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, fieldTexture);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            // Writes one 256x1 row into slice 3, so row must hold 256 * 4 = 1024 bytes from its
            // position.
            GL12.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, 3, 256, 1, 1,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, row);
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, prevArray);
        }
    }

    private static void fillUniforms(boolean surface, float originX, float originY) {
        // Dividing by 4 matches the shader's _worldpos.xz * 0.25, so _sgT = _sgRel + gpSgA.xy
        // gives absolute coordinates on the field's texel grid.
        float tileX = originX / 4.0f;
        float tileZ = originY / 4.0f;
        /* Without exact distant tiles the albedo fades out at 352 m. */
        boolean tiers = DistantTerrainRefinement.hasExactTiles();
        // 1.0E9 removes the far limit in practice. With 352 and NO_TIER_FADE = 80, the shader
        // factor 1 - smoothstep(272, 352, dist) fades the albedo over the last 80 units.
        float maxDistance = tiers ? 1.0E9f : 352.0f;
        // gpSgA = (tileX, tileZ, enable, start distance). The shader also uses int(gpSgA.z) + 1 as
        // its pass count, so enable = 1 samples the start level plus one coarser level.
        put(uA, tileX, tileZ, surface && ready && layers.ready() ? 1f : 0f, Math.max(0f, SkloGraphics.sharpGroundStartDistance));
        // Full distance is kept at least start + 1 so that smoothstep(start, full) has a non-zero
        // width: start 40 with full 30 becomes 41. The y, z and w components drive grass detail,
        // warp and sharpness, and brightness noise.
        put(uB, Math.max(SkloGraphics.sharpGroundStartDistance + 1f, SkloGraphics.sharpGroundFullDistance),
                Math.max(0f, SkloGraphics.sharpGroundGrassDetail),
                Math.max(0f, SkloGraphics.sharpGroundOrganicEdges),
                Math.max(0f, SkloGraphics.sharpGroundVariation));
        // Offset reduced into [0, 64). For tileX = -3.5: -3.5 - 64 * floor(-0.0547) = 60.5, which
        // stays small while differing from tileX by a multiple of 64.
        put(uC, (float) (tileX - 64.0 * Math.floor(tileX / 64.0)),
                (float) (tileZ - 64.0 * Math.floor(tileZ / 64.0)), maxDistance, NO_TIER_FADE);
        // gpSgD = (far grass start, full >= start + 1, variation strength, unused).
        put(uD, Math.max(0f, SkloGraphics.sharpGroundFarGrassStart),
                Math.max(SkloGraphics.sharpGroundFarGrassStart + 1f, SkloGraphics.sharpGroundFarGrassFull),
                Math.max(0f, SkloGraphics.sharpGroundFarGrassVariation), 0f);
        // Packs the three published windows back to back into the 12 floats of gpSgW[3]; each
        // entry is four floats.
        uW.clear();
        for (int l = 0; l < 3; l++) {
            uW.put(published[l]);
        }
        uW.rewind();
    }

    /**
     * clear, write, rewind leaves position 0 and limit 4, so every upload reads all four values.
     */
    private static void put(FloatBuffer buffer, float x, float y, float z, float w) {
        buffer.clear();
        buffer.put(x).put(y).put(z).put(w);
        buffer.rewind();
    }

    /** Binds the field and ground arrays to their units and restores the active unit. */
    private static void bindTextures() {
        // Binds both arrays on every frame by absolute unit and then restores only the active unit
        // selection; the units' previous bindings are not restored.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + FIELD_UNIT);
        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, fieldTexture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + GROUND_UNIT);
        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, layers.texture());
        GL13.glActiveTexture(active);
    }

    /**
     * The snapshot is taken under the lock so attach is not blocked while uniforms are pushed.
     */
    private static void bindAll() {
        Target[] list;
        synchronized (targets) {
            list = targets.values().toArray(new Target[0]);
        }
        for (Target t : list) {
            // The lookup runs once per program and is cached even when the uniforms are missing,
            // so a program without the snippets costs one lookup and is skipped afterwards.
            Locations loc = locations.get(t.program);
            if (loc == null) {
                loc = new Locations();
                loc.field = GL20.glGetUniformLocation(t.program.getObject(), "gpSgField");
                loc.ground = GL20.glGetUniformLocation(t.program.getObject(), "gpSgTex");
                loc.a = t.program.getUniformByName("gpSgA");
                loc.b = t.program.getUniformByName("gpSgB");
                loc.c = t.program.getUniformByName("gpSgC");
                loc.d = t.program.getUniformByName("gpSgD");
                loc.w = t.program.getUniformByName("gpSgW");
                locations.put(t.program, loc);
            }
            // gpSgA and both samplers are required; b to w are optional and checked in bind.
            if (loc.a == null || loc.field < 0 || loc.ground < 0) {
                continue;
            }
            // The returned sampler entry gets the same unit that bindTextures used for the array.
            t.bindings.bindUniformSampler(loc.field, FIELD_UNIT).unit = FIELD_UNIT;
            t.bindings.bindUniformSampler(loc.ground, GROUND_UNIT).unit = GROUND_UNIT;
            t.bindings.bindUniformFloat(loc.a, uA);
            bind(t.bindings, loc.b, uB);
            bind(t.bindings, loc.c, uC);
            bind(t.bindings, loc.d, uD);
            bind(t.bindings, loc.w, uW);
        }
    }

    /**
     * Skips uniforms the program does not expose, so a partial set of snippets still binds what
     * exists.
     */
    private static void bind(ProgramBindings bindings, Uniform uniform, FloatBuffer values) {
        if (uniform != null && values != null) {
            bindings.bindUniformFloat(uniform, values);
        }
    }
}
