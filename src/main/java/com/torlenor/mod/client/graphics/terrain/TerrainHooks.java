/*
 * Patches the game client's terrain rendering. Each public static method checks flags on
 * SkloGraphics, registers GLSL source edits through SkloGraphics.addShaderEdit, and uses Javassist
 * to add members or wrap calls inside client methods. The wrapped calls hand work to helper
 * classes such as TerrainPOM, SharpGround, ReliefMask, TileHardnessRegistry, DiagonalTileBlend and
 * TerrainBakeBudget while the client renders. Each shader edit names a line of shader source and
 * replacement text that mostly restates that line with new code around it, so edits aimed at the
 * same line or at text added by another edit depend on each other. Several methods instrument the
 * same client methods (renderBlock, renderWorld, renderNewTransitionTiles), so their hooks stack
 * and the order of the calls decides which wrapper sits inside which.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.grass.GrassMeadow;
import com.torlenor.mod.client.graphics.weather.DeepSnowShader;

import java.util.logging.Level;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Terrain appearance: shader edits and client hooks for the ground, its tile
 * blends, near-terrain relief, sharp distant ground and terrain loading.
 */
public final class TerrainHooks {

    /**
     * Holds only static install methods; the private constructor keeps the class from being
     * instantiated.
     */
    private TerrainHooks() {
    }

    /**
     * Max terrain normal-map distance in metres, clamped to 1..1000; vanilla is 60.
     * The blend width scales with it.
     */
    public static void normalMapRadius() throws NotFoundException, CannotCompileException {
        // Clamping also keeps Float.toString out of exponent notation, which it uses from 1e7 up
        // and below 1e-3, so the concatenated value is always a plain GLSL float literal: 0.5
        // becomes 1.0, 120 stays 120.0 and 5000 becomes 1000.0.
        float mapRadius = Math.max(1f, Math.min(1000f, SkloGraphics.terrainNormalMapRadius));
        // A radius of exactly 60 would reproduce the shader's constants unchanged (60.0 and 60 / 6
        // = 10.0), so no edit is registered then.
        if (mapRadius != 60f) {
            SkloGraphics.logger.info("Extending terrain normal-map distance to " + mapRadius + "m");
            // The target restates the shader's declaration exactly, including spacing and the 60.0
            // literal, so this edit depends on that exact text being present.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment",
                    "const float blendEnd = 60.0;",
                    "const float blendEnd = " + mapRadius + ";");
            // The width follows the radius so the fade stays proportional: 60 gives 10.0, 120
            // gives 20.0 and 1000 gives 166.66667. Float division keeps the concatenated text a
            // float literal with a decimal point.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment",
                    "const float blendWidth = 10.0;",
                    "const float blendWidth = " + (mapRadius / 6f) + ";");
        }
    }

    /**
     * With deferred shading, moves the opaque structure, object and grass queues
     * to orders 6, 7 and 8 so the terrain is drawn after them.
     */
    public static void lateDraw() throws NotFoundException, CannotCompileException {
        // With the flag off WorldRender is left untouched and the queue orders stay as its
        // constructors set them.
        if (!SkloGraphics.useTerrainLateDraw) return;
        SkloGraphics.logger.info("Drawing the terrain after opaque structures, objects and grass");
        // Every declared constructor is patched so the orders apply whichever one builds the
        // renderer. insertAfter places the code at the end of each constructor body, after its
        // fields are assigned, and the new orders are set only if useDeferredShading is already
        // true by then; a renderer built without deferred shading keeps its orders.
        for (CtConstructor c : SkloGraphics.classPool.get("com.torrodex.client.renderer.WorldRender").getDeclaredConstructors())
            c.insertAfter("if (this.useDeferredShading) {" +
                    "    this.queueCellStructures.order = 6;" +
                    "    this.queueCellObjects.order = 7;" +
                    "    this.queueGrass.order = 8;" +
                    "}");
    }

    /**
     * Near-terrain parallax relief: ray-marches a depth built from the tile texture
     * luminance (or a height map), plough furrows on fields and, when deep snow is
     * on, footprints in the snow.
     */
    public static void terrainRelief() throws NotFoundException, CannotCompileException {
        // All of the relief shader edits and client hooks below, including the furrow and crop
        // hooks, hang on this single flag.
        if (SkloGraphics.useTerrainPOM) {
            SkloGraphics.logger.info("Enabling near-terrain parallax relief");
            // Scale applied to both texture derivatives in the final textureGrad of the march.
            // Scaling a gradient by s raises the sampled mip level by log2(s), so 2^0.25 ≈ 1.189
            // adds a quarter level of blur when smoothing is on; 1.0 leaves the level as a plain
            // texture() call would pick it. Float.toString gives a valid GLSL literal for both.
            float pomLodScale = SkloGraphics.useTextureSmoothing ? (float) Math.pow(2.0, 0.25) : 1.0F;
            // Read once so the uniform block, the helper functions, the _gpPomTotal signature and
            // every call to it agree; if the extra snow parameters and the argument lists
            // disagreed the shader could not compile.
            boolean deepSnow = DeepSnowShader.deepSnowEnabled();
            // Extra arguments for the stepping call in the march: the world xz of the sample
            // point, reached by walking the view direction V a distance nt along the ray, and the
            // per-pixel snow amplitude _snAmp. Both strings are empty when snow is off, matching
            // the shorter _gpPomTotal signature.
            String snowStep = deepSnow ? ", _worldpos.xz + V.xz * nt, _snAmp" : "";
            // Same pair for the bisection call, evaluated at mid between the last step above the
            // relief and the first step below it. The march takes between 2 and 64 steps, more
            // when looking straight down, and bisects pomParams2.z times (clamped to 0..16); if no
            // step hits, lo and hi both become tMax.
            String snowMid = deepSnow ? ", _worldpos.xz + V.xz * mid, _snAmp" : "";
            // Declarations go right after the existing sse uniform. The furrow and eye uniforms
            // default to zero, which keeps furrows off (gpFurrow.y > 0 gates them) and makes the
            // march use playerpos-relative tile coordinates until gpEye.w exceeds 0.5; gpFurrow4.x
            // defaults to 1.5 as the field-edge fade width. gpFurP holds 128 profile samples as 32
            // vec4s. _pomHm and _pomHmLod are plain globals that main sets before the helper
            // functions read them, since the helpers take no such parameters.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment", "uniform vec4 sse;",
                    "uniform vec4 sse;\n" +
                            "uniform sampler2D tileReliefTex;\n" +
                            "uniform vec4 pomParams;\n" +
                            "uniform vec4 pomParams2;\n" +
                            "uniform vec4 pomParams3;\n" +
                            "uniform vec4 pomParams4;\n" +
                            "uniform vec4 pomParams5;\n" +
                            "uniform vec4 pomParams6;\n" +
                            "uniform sampler2D gpCobbleH;\n" +
                            "float _pomHm = 0.0;\n" +
                            "float _pomHmLod = 0.0;\n" +
                            "uniform vec4 gpFurrow = vec4(0.0);\n" +
                            "uniform vec4 gpFurrow2 = vec4(0.0);\n" +
                            "uniform vec4 gpFurrow3 = vec4(0.0);\n" +
                            "uniform vec4 gpFurrow4 = vec4(1.5, 0.0, 0.0, 0.0);\n" +
                            "uniform vec4 gpEye = vec4(0.0);\n" +
                            "uniform vec4 gpFurP[32];\n"
                            + (deepSnow
                            ? "uniform sampler2D gpSnowPrintTex;\n" +
                            "uniform sampler2D gpSnowTileTex;\n" +
                            "uniform vec4 gpSnowA = vec4(0.0);\n" +
                            "uniform vec4 gpSnowB = vec4(0.0);\n" +
                            "uniform vec4 gpSnowC = vec4(0.0);\n" +
                            "uniform vec4 gpSnowD = vec4(0.0);\n" +
                            "uniform vec4 gpSnowE = vec4(0.0);\n"
                            : ""));
            // Bump mode raises bright texels, pit mode sinks them.
            String pomLumaDiff = SkloGraphics.useTerrainPOMBumpMode
                    ? "_pomLumaBlur(uv, lods.x, duv) - _pomLuma(uv, lods.y)"
                    : "_pomLuma(uv, lods.y) - _pomLumaBlur(uv, lods.x, duv)";
            // Helpers inserted ahead of perturb_normal. _pomLumaBlur weights the centre tap 4 and
            // four diagonal taps 1 each, divided by 8, and skips the extra taps when duv is zero.
            // _pomDepthT returns the height map alone at _pomHm ≥ 0.999, the luma depth alone at ≤
            // 0.001, otherwise a mix. _gpFurTap wraps the index with & 127 and reads component i &
            // 3 of vector i >> 2, so tap 5 is gpFurP[1].y. _gpFieldWeight returns 0 on the outer
            // ring of grid cells so its neighbour fetches stay in range. _gpPomTotal adds only the
            // terms whose amplitude is positive.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment",
                    "vec3 perturb_normal( vec3 N, vec3 V, vec2 texcoord, vec3 nmap )",
                    new StringBuilder()
                            .append("float _pomLuma(vec2 uv, float lod) {\n" +
                                    "    return dot(textureLod(tex0, uv, lod).rgb, vec3(0.299, 0.587, 0.114));\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _pomLumaBlur(vec2 uv, float lod, vec2 duv) {\n" +
                                    "    float c0 = _pomLuma(uv, lod);\n" +
                                    "    if (duv.x <= 0.0 && duv.y <= 0.0) return c0;\n" +
                                    "    float c1 = _pomLuma(uv + vec2( duv.x,  duv.y), lod);\n" +
                                    "    float c2 = _pomLuma(uv + vec2(-duv.x,  duv.y), lod);\n" +
                                    "    float c3 = _pomLuma(uv + vec2( duv.x, -duv.y), lod);\n" +
                                    "    float c4 = _pomLuma(uv + vec2(-duv.x, -duv.y), lod);\n" +
                                    "    return (c0 * 4.0 + c1 + c2 + c3 + c4) / 8.0;\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _pomDepth(vec2 uv, vec2 lods, vec2 groove, vec2 duv) {\n" +
                                    "    return smoothstep(groove.x, groove.y, ")
                            .append(pomLumaDiff)
                            .append(");\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _pomHeightMap(vec2 ft) {\n" +
                                    "    return ")
                            .append(SkloGraphics.useTerrainPOMBumpMode ? "" : "1.0 - ")
                            .append("textureLod(")
                            .append("gpCobbleH")
                            .append(", ft, _pomHmLod).r;\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _pomDepthT(vec2 uv, vec2 ft, vec2 lods, vec2 groove, vec2 duv) {\n" +
                                    "    if (_pomHm >= 0.999) return _pomHeightMap(ft);\n" +
                                    "    float d = _pomDepth(uv, lods, groove, duv);\n" +
                                    "    if (_pomHm > 0.001) d = mix(d, _pomHeightMap(ft), _pomHm);\n" +
                                    "    return d;\n" +
                                    "}\n" +
                                    "\n")
                            .append("uint _gpFurHash(ivec2 p) {\n" +
                                    "    uint h = uint(p.x + 1048576) * 1664525u ^ uint(p.y + 1048576) * 2246822519u;\n" +
                                    "    h ^= h >> 16;\n" +
                                    "    h *= 2146121005u;\n" +
                                    "    h ^= h >> 15;\n" +
                                    "    h *= 2221713035u;\n" +
                                    "    h ^= h >> 16;\n" +
                                    "    return h;\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFurNoise(vec2 p) {\n" +
                                    "    vec2 i = floor(p);\n" +
                                    "    vec2 f = p - i;\n" +
                                    "    f = f * f * (3.0 - 2.0 * f);\n" +
                                    "    ivec2 c = ivec2(i);\n" +
                                    "    float a = float(_gpFurHash(c) & 65535u) / 65535.0;\n" +
                                    "    float b = float(_gpFurHash(c + ivec2(1, 0)) & 65535u) / 65535.0;\n" +
                                    "    float d = float(_gpFurHash(c + ivec2(0, 1)) & 65535u) / 65535.0;\n" +
                                    "    float e = float(_gpFurHash(c + ivec2(1, 1)) & 65535u) / 65535.0;\n" +
                                    "    return mix(mix(a, b, f.x), mix(d, e, f.x), f.y);\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFurTap(int i) {\n" +
                                    "    i = i & 127;\n" +
                                    "    return gpFurP[i >> 2][i & 3];\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFurProfile(float u) {\n" +
                                    "    float s = fract(u) * 128.0 - 0.5;\n" +
                                    "    float f = fract(s);\n" +
                                    "    int i = int(floor(s));\n" +
                                    "    float p0 = _gpFurTap(i - 1);\n" +
                                    "    float p1 = _gpFurTap(i);\n" +
                                    "    float p2 = _gpFurTap(i + 1);\n" +
                                    "    float p3 = _gpFurTap(i + 2);\n" +
                                    "    return p1 + 0.5 * f * (p2 - p0 + f * (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3 + f * (3.0 * (p1 - p2) + p3 - p0)));\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFurrow(vec2 t) {\n" +
                                    "    float r = t.x * gpFurrow.x;\n" +
                                    "    float depth = gpFurrow3.w > 0.5 ? _gpFurProfile(t.x) : smoothstep(0.14, 0.94, abs(fract(r) - 0.5) * 2.0);\n" +
                                    "    float crest = _gpFurNoise(vec2(r * 0.9, t.y * 1.6));\n" +
                                    "    return clamp(depth + (1.0 - depth) * crest * 0.1, 0.0, 1.0);\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFurClod(vec2 t) {\n" +
                                    "    vec2 m = t * 4.0;\n" +
                                    "    return _gpFurNoise(m * 4.0) + 0.5 * _gpFurNoise(m * 9.0 + 17.0) - 0.75;\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFieldG(ivec2 c) {\n" +
                                    "    float g = texelFetch(tileReliefTex, c, 0).g;\n" +
                                    "    return g > 1.5 / 255.0 ? g : 0.0;\n" +
                                    "}\n" +
                                    "\n" +
                                    "void _gpEdgeTap(ivec2 c, float d, inout vec2 e) {\n" +
                                    "    float g = texelFetch(tileReliefTex, c, 0).g;\n" +
                                    "    if (g < 1.5 / 255.0) e.x = min(e.x, d);\n" +
                                    "    if (g > 0.5 / 255.0 && g < 1.5 / 255.0) e.y = min(e.y, d);\n" +
                                    "}\n" +
                                    "\n" +
                                    "vec2 _gpFieldEdges(vec2 tc) {\n" +
                                    "    ivec2 c = ivec2(floor(tc));\n" +
                                    "    vec2 f = tc - vec2(c);\n" +
                                    "    vec2 g = 1.0 - f;\n" +
                                    "    vec2 e = vec2(1.0);\n" +
                                    "    _gpEdgeTap(c + ivec2(-1, 0), f.x, e);\n" +
                                    "    _gpEdgeTap(c + ivec2(1, 0), g.x, e);\n" +
                                    "    _gpEdgeTap(c + ivec2(0, -1), f.y, e);\n" +
                                    "    _gpEdgeTap(c + ivec2(0, 1), g.y, e);\n" +
                                    "    _gpEdgeTap(c + ivec2(-1, -1), length(f), e);\n" +
                                    "    _gpEdgeTap(c + ivec2(1, -1), length(vec2(g.x, f.y)), e);\n" +
                                    "    _gpEdgeTap(c + ivec2(-1, 1), length(vec2(f.x, g.y)), e);\n" +
                                    "    _gpEdgeTap(c + ivec2(1, 1), length(g), e);\n" +
                                    "    return e * 4.0;\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFieldEdge(float own, float nb, float dist, float fw) {\n" +
                                    "    return mix(nb > 0.0 ? 0.5 * (own + nb) : 0.0, own, smoothstep(0.0, fw, dist));\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFieldCorner(float a, float b, float diag, float dx, float dy, float fw) {\n" +
                                    "    if (a <= 0.0 || b <= 0.0 || diag > 0.0) return 1.0;\n" +
                                    "    return 1.0 - (1.0 - smoothstep(0.0, fw, dx)) * (1.0 - smoothstep(0.0, fw, dy));\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpFieldWeight(vec2 tc, float grid) {\n" +
                                    "    ivec2 c = ivec2(floor(tc));\n" +
                                    "    int g = int(grid);\n" +
                                    "    if (c.x < 1 || c.y < 1 || c.x > g - 2 || c.y > g - 2) return 0.0;\n" +
                                    "    float own = _gpFieldG(c);\n" +
                                    "    if (own <= 0.0) return 0.0;\n" +
                                    "    vec2 f = tc - vec2(c);\n" +
                                    "    float fw = gpFurrow.w;\n" +
                                    "    float l = _gpFieldG(c + ivec2(-1, 0));\n" +
                                    "    float r = _gpFieldG(c + ivec2(1, 0));\n" +
                                    "    float d = _gpFieldG(c + ivec2(0, -1));\n" +
                                    "    float u = _gpFieldG(c + ivec2(0, 1));\n" +
                                    "    float wx = _gpFieldEdge(own, l, f.x, fw);\n" +
                                    "    wx = mix(_gpFieldEdge(own, r, 1.0 - f.x, fw), wx, step(f.x, 0.5));\n" +
                                    "    float wy = _gpFieldEdge(own, d, f.y, fw);\n" +
                                    "    wy = mix(_gpFieldEdge(own, u, 1.0 - f.y, fw), wy, step(f.y, 0.5));\n" +
                                    "    float w = wx * wy / own;\n" +
                                    "    w *= _gpFieldCorner(l, d, _gpFieldG(c + ivec2(-1, -1)), f.x, f.y, fw);\n" +
                                    "    w *= _gpFieldCorner(r, d, _gpFieldG(c + ivec2(1, -1)), 1.0 - f.x, f.y, fw);\n" +
                                    "    w *= _gpFieldCorner(l, u, _gpFieldG(c + ivec2(-1, 1)), f.x, 1.0 - f.y, fw);\n" +
                                    "    w *= _gpFieldCorner(r, u, _gpFieldG(c + ivec2(1, 1)), 1.0 - f.x, 1.0 - f.y, fw);\n" +
                                    "    return w;\n" +
                                    "}\n" +
                                    "\n")
                            .append(deepSnow
                                    ? "float _gpSnowWhite(vec3 c) {\n" +
                                    "    float mx = max(c.r, max(c.g, c.b));\n" +
                                    "    float mn = min(c.r, min(c.g, c.b));\n" +
                                    "    float lum = dot(c, vec3(0.299, 0.587, 0.114));\n" +
                                    "    return smoothstep(0.42, 0.6, lum) * (1.0 - smoothstep(0.08, 0.18, (mx - mn) / max(mx, 1e-3)));\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpSnowTW(ivec2 c) {\n" +
                                    "    int g = int(gpSnowC.z);\n" +
                                    "    if (c.x < 0 || c.y < 0 || c.x >= g || c.y >= g) return 0.0;\n" +
                                    "    return texelFetch(gpSnowTileTex, c, 0).r;\n" +
                                    "}\n" +
                                    "\n" +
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
                                    "            r = min(r, mix(nv, own, smoothstep(0.0, 0.15, length(vec2(dx, dy)))));\n" +
                                    "        }\n" +
                                    "    }\n" +
                                    "    return r;\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpSnowOcc(vec2 wp) {\n" +
                                    "    float g = gpSnowC.z;\n" +
                                    "    vec2 tc = floor(wp * 0.25 + gpSnowC.xy);\n" +
                                    "    if (g < 2.0 || tc.x < 0.0 || tc.y < 0.0 || tc.x > g - 1.0 || tc.y > g - 1.0) return 0.0;\n" +
                                    "    return step(0.5, texelFetch(gpSnowTileTex, ivec2(tc), 0).g);\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpSnowPrint(vec2 wp) {\n" +
                                    "    return textureLod(gpSnowPrintTex, (wp + gpSnowB.xy) * gpSnowB.z, 0.0).r * 1.25 - 0.25;\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpSnowPrintS(vec2 wp) {\n" +
                                    "    vec2 t = (wp + gpSnowB.xy) * gpSnowB.z * 4096.0 - 0.5;\n" +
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
                                    "    vec2 h0 = (i - 0.5 + w1 / g0) / 4096.0;\n" +
                                    "    vec2 h1 = (i + 1.5 + w3 / g1) / 4096.0;\n" +
                                    "    float a = textureLod(gpSnowPrintTex, h0, 0.0).r;\n" +
                                    "    float b = textureLod(gpSnowPrintTex, vec2(h1.x, h0.y), 0.0).r;\n" +
                                    "    float c = textureLod(gpSnowPrintTex, vec2(h0.x, h1.y), 0.0).r;\n" +
                                    "    float d = textureLod(gpSnowPrintTex, h1, 0.0).r;\n" +
                                    "    float v = g0.y * (g0.x * a + g1.x * b) + g1.y * (g0.x * c + g1.x * d);\n" +
                                    "    return v * 1.25 - 0.25;\n" +
                                    "}\n" +
                                    "\n" +
                                    "uint _gpSnowHash(ivec2 p) {\n" +
                                    "    uint h = uint(p.x) * 1597334677u ^ uint(p.y) * 3812015801u;\n" +
                                    "    h ^= h >> 16;\n" +
                                    "    h *= 2246822519u;\n" +
                                    "    h ^= h >> 13;\n" +
                                    "    h *= 3266489917u;\n" +
                                    "    h ^= h >> 16;\n" +
                                    "    return h;\n" +
                                    "}\n" +
                                    "\n" +
                                    "float _gpSnowLattice(ivec2 c) {\n" +
                                    "    return float(_gpSnowHash(c) & 65535u) / 65535.0;\n" +
                                    "}\n" +
                                    "\n" +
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
                                    "}\n" +
                                    "\n"
                                    : "")
                            .append("float _gpPomTotal(vec2 uv, vec2 ft, vec2 lods, vec2 groove, vec2 duv, float amp, float fur")
                            .append(deepSnow ? ", vec2 sw, float sn" : "")
                            .append(") {\n" +
                                    "    float d = 0.0;\n" +
                                    "    if (amp > 0.0) d += _pomDepthT(clamp(uv, 0.0, 1.0), ft, lods, groove, duv) * amp;\n" +
                                    "    if (fur > 0.0) d += _gpFurrow(ft) * fur;\n")
                            .append(deepSnow ? "    if (sn > 0.0) d += max(_gpSnowPrint(sw), 0.0) * sn;\n" : "")
                            .append("    return d;\n" +
                                    "}\n" +
                                    "\n" +
                                    "vec3 perturb_normal( vec3 N, vec3 V, vec2 texcoord, vec3 nmap )")
                            .toString());
            // The march itself: step along the view ray until it falls below the summed relief depth,
            // refine by bisection, then shift the texture lookup and tilt the normal.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment", "vec4 tex = texture(tex0, _texcoord).xyzw;",
                    new StringBuilder()
                            .append("vec2 _pomDx = dFdx(_texcoord);\n" +
                                    "    vec2 _pomDy = dFdy(_texcoord);\n" +
                                    "    vec2 _pomWx = dFdx(_worldpos.xz);\n" +
                                    "    vec2 _pomWy = dFdy(_worldpos.xz);\n" +
                                    "    vec2 _pomUV = _texcoord;\n" +
                                    "    vec3 _pomGeom = normalize(_normal);\n" +
                                    "    vec3 _pomNormalDelta = vec3(0.0);\n" +
                                    "    float _pomCavity = 0.0;\n" +
                                    "    float _pomWork = 0.0;\n" +
                                    "    float _pomAmp = 0.0;\n" +
                                    "    float _pomCavityM = 0.0;\n" +
                                    "    float _gpFurShade = 1.0;\n" +
                                    "    float _pomFlip = 0.0;\n")
                            .append(deepSnow
                                    ? "    float _snW = 0.0;\n" +
                                    "    float _snAmp = 0.0;\n" +
                                    "    vec2 _snHitW = _worldpos.xz;\n"
                                    : "")
                            .append("    {\n" +
                                    "        float grid = pomParams3.z;\n" +
                                    "        vec3 eye = gpEye.w > 0.5 ? gpEye.xyz : playerpos.xyz;\n" +
                                    "        vec2 tc = gpEye.w > 0.5 ? _worldpos.xz * 0.25 + gpFurrow2.xy : (_worldpos.xz - playerpos.xz) * 0.25 + pomParams3.xy + grid * 0.5;\n" +
                                    "        vec4 _pomTileInfo = texture(tileReliefTex, tc / grid);\n" +
                                    "        float ampTile = _pomTileInfo.r;\n" +
                                    "        _pomHm = _pomTileInfo.r > 0.004 ? smoothstep(0.25, 0.75, _pomTileInfo.b / _pomTileInfo.r) : 0.0;\n" +
                                    "        _pomFlip = smoothstep(0.25, 0.75, _pomTileInfo.a);\n" +
                                    "        if (gpEye.w > 0.5 && _pomFlip > 0.0) {\n" +
                                    "            float diagCode = texelFetch(tileReliefTex, ivec2(floor(tc)), 0).a * 255.0;\n" +
                                    "            if (diagCode > 250.5 && diagCode < 254.5) {\n" +
                                    "                int diagDir = int(255.5 - diagCode);\n" +
                                    "                vec2 q = fract(tc);\n" +
                                    "                float s1 = diagDir == 1 ? q.x + q.y - 1.0 : diagDir == 2 ? q.y - q.x : diagDir == 3 ? 1.0 - q.x - q.y : q.x - q.y;\n" +
                                    "                float road = 1.0 - smoothstep(-0.03, 0.03, s1);\n" +
                                    "                _pomHm *= road;\n" +
                                    "                _pomFlip *= road;\n" +
                                    "            }\n" +
                                    "        }\n" +
                                    "        float dist = max(abs(_worldpos.x - eye.x), abs(_worldpos.z - eye.z));\n" +
                                    "        float distFade = 1.0 - clamp((dist - pomParams.z) / max(pomParams.y - pomParams.z, 0.001), 0.0, 1.0);\n" +
                                    "        vec3 V = normalize(_worldpos - eye);\n" +
                                    "        float vdown = max(-dot(V, _pomGeom), 0.0);\n" +
                                    "        float grazing = smoothstep(0.0, max(pomParams2.w, 0.001), vdown);\n" +
                                    "        float slope = smoothstep(pomParams.w, pomParams.w + 0.25, abs(_pomGeom.y));\n" +
                                    "        float det = _pomWx.x * _pomWy.y - _pomWx.y * _pomWy.x;\n" +
                                    "        _pomAmp = ampTile * pomParams.x * distFade * grazing * slope;\n" +
                                    "        if (_pomAmp <= 0.0002) _pomAmp = 0.0;\n")
                            .append(deepSnow
                                    ? "        if (gpSnowA.x > 0.0 && gpSnowD.x > 0.5) {\n" +
                                    "            _snW = _gpSnowTile(_worldpos.xz) * smoothstep(0.05, 0.35, _worldpos.y);\n" +
                                    "            if (_snW > 0.0 && gpSnowA.y > 0.0) {\n" +
                                    "                float snD = length(_worldpos.xz - eye.xz);\n" +
                                    "                _snAmp = gpSnowA.x * _snW * _gpSnowOcc(_worldpos.xz) * (1.0 - smoothstep(gpSnowA.y * 0.8, gpSnowA.y, snD)) * grazing * slope;\n" +
                                    "                if (_snAmp <= 0.002) _snAmp = 0.0;\n" +
                                    "            }\n" +
                                    "        }\n"
                                    : "")
                            .append("        float furAmp = 0.0;\n" +
                                    "        float furClod = 0.0;\n" +
                                    "        vec2 furT = _worldpos.xz * 0.25 + gpFurrow3.yz;\n" +
                                    "        if (gpFurrow.y > 0.0 && gpEye.w > 0.5) {\n" +
                                    "            float furW = _gpFieldWeight(tc, grid);\n" +
                                    "            float furPx = max(abs(_pomWx.x), abs(_pomWy.x)) * gpFurrow.x * 0.25;\n" +
                                    "            float furLod = 1.0 - smoothstep(0.2, 0.4, furPx);\n" +
                                    "            furClod = gpFurrow.z * (1.0 - smoothstep(0.02, 0.05, max(length(_pomWx), length(_pomWy))));\n" +
                                    "            if (furW > 0.0) {\n" +
                                    "                vec2 furEdge = _gpFieldEdges(tc);\n" +
                                    "                furW *= smoothstep(0.0, gpFurrow4.x, furEdge.y);\n" +
                                    "                furW = min(furW, furEdge.x / max(gpFurrow.y * max(pomParams5.z, 1.0), 0.001));\n" +
                                    "            }\n" +
                                    "            furAmp = gpFurrow.y * furW * furLod * distFade * grazing * slope;\n" +
                                    "            if (furAmp <= 0.002) furAmp = 0.0;\n" +
                                    "        }\n" +
                                    "        if ((_pomAmp > 0.0 || furAmp > 0.0")
                            .append(deepSnow ? " || _snAmp > 0.0" : "")
                            .append(") && abs(det) > 1e-12) {\n" +
                                    "            mat2 M = mat2(_pomDx, _pomDy) * mat2(_pomWy.y, -_pomWx.y, -_pomWy.x, _pomWx.x) * (1.0 / det);\n" +
                                    "            vec2 ts = vec2(textureSize(tex0, 0));\n" +
                                    "            float texPerM = max(length(M[0]), length(M[1])) * ts.x;\n" +
                                    "            vec2 dxT = _pomDx * ts;\n" +
                                    "            vec2 dyT = _pomDy * ts;\n" +
                                    "            float sLod = 0.5 * log2(max(max(dot(dxT, dxT), dot(dyT, dyT)), 1e-12));\n" +
                                    "            vec2 lods;\n" +
                                    "            lods.x = max(log2(max(pomParams5.x * texPerM, 1.0)), sLod);\n" +
                                    "            lods.y = max(log2(max(pomParams5.y * texPerM, 1.0)), lods.x + 1.5);\n" +
                                    "            vec2 duv = vec2(pomParams6.x * exp2(lods.x) / ts.x);\n" +
                                    "            vec2 hmDx = _pomWx * ")
                            .append(128.0F)
                            .append(";\n" +
                                    "            vec2 hmDy = _pomWy * ")
                            .append(128.0F)
                            .append(";\n" +
                                    "            _pomHmLod = max(0.5 * log2(max(max(dot(hmDx, hmDx), dot(hmDy, hmDy)), 1e-12)), 0.0);\n" +
                                    "            vec2 groove = pomParams4.xy;\n" +
                                    "            vec2 stepUV = M * V.xz")
                            .append(SkloGraphics.useTerrainPOMBumpMode ? " * -1.0" : "")
                            .append(";\n" +
                                    "            vec2 stepT = V.xz * 0.25;\n" +
                                    "            float totAmp = _pomAmp + furAmp")
                            .append(deepSnow ? " + _snAmp" : "")
                            .append(";\n" +
                                    "            float tMax = min(totAmp / max(vdown, 0.02), totAmp * pomParams5.z / max(length(V.xz), 0.001));\n" +
                                    "            int ns = int(clamp(mix(pomParams2.x, pomParams2.y, vdown) * mix(0.55, 1.0, distFade), 2.0, 64.0));\n" +
                                    "            float dt = tMax / float(ns);\n" +
                                    "            float lo = 0.0;\n" +
                                    "            float hi = -1.0;\n" +
                                    "            for (int i = 0; i < ns; i++) {\n" +
                                    "                float nt = float(i + 1) * dt;\n" +
                                    "                _pomWork += 1.0;\n" +
                                    "                if (vdown * nt >= _gpPomTotal(_texcoord + stepUV * nt, furT + stepT * nt, lods, groove, duv, _pomAmp, furAmp")
                            .append(snowStep)
                            .append(")) {\n" +
                                    "                    hi = nt;\n" +
                                    "                    break;\n" +
                                    "                }\n" +
                                    "                lo = nt;\n" +
                                    "            }\n" +
                                    "            if (hi < 0.0) { lo = tMax; hi = tMax; }\n" +
                                    "            {\n" +
                                    "                int nr = int(clamp(pomParams2.z, 0.0, 16.0));\n" +
                                    "                for (int r = 0; r < nr; r++) {\n" +
                                    "                    float mid = 0.5 * (lo + hi);\n" +
                                    "                    if (vdown * mid >= _gpPomTotal(_texcoord + stepUV * mid, furT + stepT * mid, lods, groove, duv, _pomAmp, furAmp")
                            .append(snowMid)
                            .append(")) hi = mid;\n" +
                                    "                    else lo = mid;\n" +
                                    "                }\n" +
                                    "                float tHit = 0.5 * (lo + hi);\n" +
                                    "                _pomUV = clamp(_texcoord + stepUV * tHit, 0.5 / ts, 1.0 - 0.5 / ts);\n" +
                                    "                vec2 furHit = furT + stepT * tHit;\n")
                            .append(deepSnow ? "                _snHitW = _worldpos.xz + V.xz * tHit;\n" : "")
                            .append("                _pomCavity = _pomAmp > 0.0 ? _pomDepthT(_pomUV, furHit, lods, groove, duv) : 0.0;\n" +
                                    "                float furD = furAmp > 0.0 ? _gpFurrow(furHit) : 0.0;\n" +
                                    "                _pomCavityM = _pomCavity * _pomAmp + furD * furD * furAmp;\n" +
                                    "                if (furAmp > 0.0) {\n" +
                                    "                    float furK = furAmp / max(gpFurrow.y, 0.0001);\n" +
                                    "                    _gpFurShade = max(1.0 + furK * (gpFurrow2.w * (1.0 - furD) - gpFurrow2.z * furD), 0.0);\n" +
                                    "                    float fe = max(0.03, max(length(_pomWx), length(_pomWy)));\n" +
                                    "                    vec2 fex = vec2(fe * 0.25, 0.0);\n" +
                                    "                    vec2 fez = vec2(0.0, fe * 0.25);\n" +
                                    "                    float fgx = (_gpFurrow(furHit + fex) - _gpFurrow(furHit - fex)) * furAmp / (2.0 * fe);\n" +
                                    "                    float fgz = (_gpFurrow(furHit + fez) - _gpFurrow(furHit - fez)) * furAmp / (2.0 * fe);\n" +
                                    "                    float clodW = furClod * smoothstep(0.15, 0.5, vdown) * (1.0 - smoothstep(0.15, 0.45, length(vec2(fgx, fgz))));\n" +
                                    "                    if (clodW > 0.0) {\n" +
                                    "                        fgx += (_gpFurClod(furHit + fex) - _gpFurClod(furHit - fex)) * clodW * furAmp / (2.0 * fe);\n" +
                                    "                        fgz += (_gpFurClod(furHit + fez) - _gpFurClod(furHit - fez)) * clodW * furAmp / (2.0 * fe);\n" +
                                    "                    }\n" +
                                    "                    float fgm = length(vec2(fgx, fgz));\n" +
                                    "                    if (fgm > 3.0) { fgx *= 3.0 / fgm; fgz *= 3.0 / fgm; }\n" +
                                    "                    vec3 fB = normalize(cross(vec3(1.0, 0.0, 0.0), _pomGeom));\n" +
                                    "                    vec3 fT = normalize(cross(_pomGeom, fB));\n" +
                                    "                    _pomNormalDelta += (normalize(fT * fgx + fB * fgz + _pomGeom) - _pomGeom) * gpFurrow3.x;\n" +
                                    "                }\n" +
                                    "                if (pomParams4.w > 0.0 && _pomAmp > 0.0) {\n" +
                                    "                    float e = max(2.0 / max(texPerM, 1.0), max(length(_pomWx), length(_pomWy))) * max(pomParams5.w, 1.0);\n" +
                                    "                    vec2 ex = M * vec2(e, 0.0);\n" +
                                    "                    vec2 ez = M * vec2(0.0, e);\n" +
                                    "                    vec2 tx = vec2(e * 0.25, 0.0);\n" +
                                    "                    vec2 tz = vec2(0.0, e * 0.25);\n" +
                                    "                    float gx = (_pomDepthT(_pomUV + ex, furHit + tx, lods, groove, duv) - _pomDepthT(_pomUV - ex, furHit - tx, lods, groove, duv)) * _pomAmp / (2.0 * e);\n" +
                                    "                    float gz = (_pomDepthT(_pomUV + ez, furHit + tz, lods, groove, duv) - _pomDepthT(_pomUV - ez, furHit - tz, lods, groove, duv)) * _pomAmp / (2.0 * e);\n" +
                                    "                    float gm = length(vec2(gx, gz));\n" +
                                    "                    if (gm > 3.0) { gx *= 3.0 / gm; gz *= 3.0 / gm; }\n" +
                                    "                    vec3 Bv = normalize(cross(vec3(1.0, 0.0, 0.0), _pomGeom));\n" +
                                    "                    vec3 Tv = normalize(cross(_pomGeom, Bv));\n" +
                                    "                    _pomNormalDelta += (normalize(Tv * gx")
                            .append(SkloGraphics.useTerrainPOMBumpMode ? " * -1.0" : "")
                            .append(" + Bv * gz")
                            .append(SkloGraphics.useTerrainPOMBumpMode ? " * -1.0" : "")
                            .append(" + _pomGeom) - _pomGeom) * pomParams4.w;\n" +
                                    "                }\n" +
                                    "            }\n" +
                                    "        } else {\n" +
                                    "            _pomAmp = 0.0;\n")
                            .append(deepSnow ? "            _snAmp = 0.0;\n" : "")
                            .append("        }\n" +
                                    "    }\n" +
                                    "    vec4 tex = textureGrad(tex0, _pomUV, _pomDx * ")
                            .append(pomLodScale)
                            .append(", _pomDy * ")
                            .append(pomLodScale)
                            .append(").xyzw;")
                            .toString());
            // Runs after the march has set _pomUV, the hit point clamped half a texel inside the
            // texture, so the normal map is fetched at the shifted point while the original
            // derivatives keep its mip level. Where _pomFlip is 1 the xy channels are mirrored
            // about 128/255 and scaled by 0.35, so an x of 200/255 becomes about 102.8/255; values
            // between 0 and 1 blend the two.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment", "vec4 nmap = texture(tex3, _texcoord);",
                    "vec4 nmap = textureGrad(tex3, _pomUV, _pomDx, _pomDy);\n" +
                            "        nmap.xy = mix(nmap.xy, vec2(128.0 / 255.0) - (nmap.xy - vec2(128.0 / 255.0)) * 0.35, _pomFlip);");
            // Gives perturb_normal the shifted UV too, so its tangent frame is built at the point
            // where the colour and normal map were fetched. The target must restate the shader's
            // call exactly, view vector expression included.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment",
                    "perturb_normal(_normal, normalize(playerpos.xyz - _worldpos.xyz), _texcoord, nmap.xyz)",
                    "perturb_normal(_normal, normalize(playerpos.xyz - _worldpos.xyz), _pomUV, nmap.xyz)");
            // The march adds furrow and relief slopes to _pomNormalDelta as differences between
            // tilted and untilted normals, each slope capped at length 3 and scaled by its
            // strength uniform. Where nothing was marched the delta stays zero and the normal
            // comes out unchanged.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment", "NormalOut = vec4(normalize(normal), 1);",
                    "normal = normalize(normal + _pomNormalDelta);\n" +
                            "    NormalOut = vec4(normalize(normal), 1);");
            // pomParams3.w selects a debug view: cavity, amplitude, UV shift or march work.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment", "DiffuseOut = vec4(tex.xyz * color.xyz, 1);",
                    "DiffuseOut = vec4(tex.xyz * color.xyz * (1.0 - pomParams4.z * _pomCavity * (1.0 - 0.55 * _pomHm)) * _gpFurShade, 1);\n" +
                            "    if (pomParams3.w > 0.5) {\n" +
                            "        vec3 dbg;\n" +
                            "        if (pomParams3.w < 1.5) dbg = vec3(_pomCavity);\n" +
                            "        else if (pomParams3.w < 2.5) dbg = vec3(_pomAmp / max(pomParams.x, 0.0001));\n" +
                            "        else if (pomParams3.w < 3.5) dbg = vec3(clamp(length(_pomUV - _texcoord) * 200.0, 0.0, 1.0), 0.0, 0.0);\n" +
                            "        else dbg = vec3(_pomWork / max(pomParams2.x, 1.0), 1.0 - _pomWork / max(pomParams2.x, 1.0), 0.0);\n" +
                            "        DiffuseOut = vec4(dbg, 1);\n" +
                            "    }");
            SkloGraphics.logger.info("Hooking TerrainLod.renderBlock to attach the terrain relief amplitude grid");
            // Every call named queue inside TerrainLod.renderBlock is wrapped so that
            // TerrainPOM.attach receives the call's first argument just before the original queue
            // runs, but only when the receiver's isDeferred() is true. sharpGround wraps the same
            // calls; whichever hook is installed second wraps the queue call left inside the first
            // replacement, so both attach calls run ahead of one queue.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.TerrainLod", "renderBlock")
                    .instrument(new ExprEditor() {
                        // Called once for each method call expression found in the body being
                        // instrumented.
                        public void edit(MethodCall m) throws CannotCompileException {
                            // Matching is by name alone, so a call to any method named queue in
                            // renderBlock is wrapped, whichever class declares it.
                            if (m.getMethodName().equals("queue")) {
                                // $0 is the call's receiver and $1 its first argument;
                                // $proceed($$) makes the original call with the original
                                // arguments, so queuing itself is unchanged. The braces make the
                                // replacement a single statement.
                                m.replace("{ if ($0.isDeferred()) "
                                        + "   com.torlenor.mod.client.graphics.terrain.TerrainPOM.attach($1);"
                                        + "$proceed($$); }");
                            }
                        }
                    });
            SkloGraphics.logger.info("Hooking WorldRender.renderWorld to upload the terrain relief amplitude grid");
            // Before each patchTerrainPrimitiveTextures call in renderWorld, TerrainPOM.updateGL
            // receives the world, camera x, y and z and the render origin. When it returns true
            // every grass cell is marked dirty through grassRenderer.setAllDirty, and then the
            // original call proceeds. The expression uses this, so renderWorld must be an instance
            // method of WorldRender with those members in reach.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.WorldRender", "renderWorld")
                    .instrument(new ExprEditor() {
                        public void edit(MethodCall m) throws CannotCompileException {
                            if (m.getMethodName().equals("patchTerrainPrimitiveTextures")) {
                                m.replace("{ if (com.torlenor.mod.client.graphics.terrain.TerrainPOM.updateGL(this.world, "
                                        + "this.getCameraX(), this.getCameraY(), this.getCameraZ(), this.getRenderOriginX(), this.getRenderOriginY())) "
                                        + "   this.grassRenderer.setAllDirty();"
                                        + "$proceed($$); }");
                            }
                        }
                    });
            // insertBefore puts markDirty at the very start of terrainUpdated, so it runs on every
            // call, including calls that return early further down.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.TerrainLod", "terrainUpdated")
                    .insertBefore("com.torlenor.mod.client.graphics.terrain.TerrainPOM.markDirty();");
            // Furrows are set up only when FieldFurrows.enabled() is true; the message in the else
            // branch names what that needs, pit mode and a positive fieldFurrowDepth.
            if (FieldFurrows.enabled()) {
                SkloGraphics.logger.info("Enabling plough furrows on fields (" + FieldFurrows.depth()
                        + " m, ridges follow the rows painted in the field texture)");
                // Crop placement changes only when furrows are on and alignCropsToFurrows is set;
                // otherwise the decorators place crops themselves.
                if (SkloGraphics.alignCropsToFurrows) {
                    // A failure in either crop hook is logged as a warning and leaves the relief
                    // hooks above, which are already installed, in place.
                    try {
                        // In CropDecorator.addSprites each setPosition call gets new first and
                        // third arguments from FieldFurrows. Both helpers read the original first
                        // and third arguments; the first becomes centre minus drift, the third
                        // centre plus drift, and the second and fourth pass through. With a centre
                        // of 10.5 and a drift of 0.2 the call receives 10.3 and 10.7.
                        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.decorator.decorators.CropDecorator",
                                "addSprites").instrument(new ExprEditor() {
                            public void edit(MethodCall m) throws CannotCompileException {
                                if (m.getMethodName().equals("setPosition")) {
                                    // gpC and gpD live inside the replacement block, so they
                                    // cannot clash with locals of addSprites.
                                    m.replace("{ float gpC = com.torlenor.mod.client.graphics.terrain.FieldFurrows.cropCenter($1, $3); "
                                            + "float gpD = com.torlenor.mod.client.graphics.terrain.FieldFurrows.cropDrift($1, $3); "
                                            + "$proceed(gpC - gpD, $2, gpC + gpD, $4); }");
                                }
                            }
                        });
                        // In PumpkinDecorator.render only the first argument of
                        // fromTranslationRotationAndNonUniformScale is replaced, by
                        // FieldFurrows.modelX of that value and this.world.getRenderOriginX(). The
                        // other eight pass through, and $_ = keeps the call's result for the
                        // surrounding code. The replacement names $1 to $9, so that method must
                        // take exactly nine parameters.
                        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.decorator.decorators.PumpkinDecorator",
                                "render").instrument(new ExprEditor() {
                            public void edit(MethodCall m) throws CannotCompileException {
                                if (m.getMethodName().equals("fromTranslationRotationAndNonUniformScale")) {
                                    m.replace("$_ = $proceed(com.torlenor.mod.client.graphics.terrain.FieldFurrows.modelX($1, this.world.getRenderOriginX()), "
                                            + "$2, $3, $4, $5, $6, $7, $8, $9);");
                                }
                            }
                        });
                        // Logged only when both decorator hooks compiled.
                        SkloGraphics.logger.info("Crops aligned to the furrow ridges");
                    } catch (NotFoundException | CannotCompileException e) {
                        // Only Javassist's NotFoundException and CannotCompileException are caught
                        // here; the warning carries the exception.
                        SkloGraphics.logger.log(Level.WARNING, "Crop row alignment unavailable", e);
                    }
                }
            } else if (SkloGraphics.useFieldFurrows) {
                SkloGraphics.logger.info("Plough furrows on fields need useTerrainPOM in pit mode (useTerrainPOMBumpMode=false) and fieldFurrowDepth > 0");
            }
        }
    }

    /**
     * Parallax relief on static meshes (buildings, walls, fences, tree trunks).
     * Creatures, players, items and attachments switch it off per draw.
     */
    public static void staticRelief() throws NotFoundException, CannotCompileException {
        // Nothing below runs unless useStaticPOM is set, including the new Primitive fields and
        // the queue and bind hooks.
        if (SkloGraphics.useStaticPOM) {
            SkloGraphics.logger.info("Enabling parallax relief on buildings, walls, fences and tree trunks (not creatures or items)");
            // Both shaders receive the same sequence of edits; only the diffuse fetch line and the
            // diffuse output line differ between them.
            for (String shader : new String[]{"shader.static_gbuffer.fragment", "shader.mask_gbuffer.fragment"}) {
                // Classification by name prefix: of the two names only the mask shader starts with
                // shader.mask.
                boolean mask = shader.startsWith("shader.mask");
                // The mask shader's fetch has no .xyzw swizzle, so each shader needs its own
                // target text to match exactly; the same string is reused as the target of the
                // derivatives edit below.
                String texLine = mask ? "vec4 tex = texture(tex0, _texcoord);"
                        : "vec4 tex = texture(tex0, _texcoord).xyzw;";
                // Helper functions are anchored at the snoise prototype. barkEnabled is asked with
                // the canopy-lighting flag here and again for the bark shadow edits and the
                // light-pass decode below, so all three agree on whether bark relief is on.
                SkloGraphics.addShaderEdit(shader, "float snoise(vec4);",
                        StaticRelief.functions(StaticRelief.barkEnabled(SkloGraphics.use3DCanopyLighting)));
                if (StaticRelief.barkEnabled(SkloGraphics.use3DCanopyLighting)) {
                    // Bark shadow code goes in at the sseResult line, only when barkEnabled says
                    // so.
                    SkloGraphics.addShaderEdit(shader, "vec4 sseResult = sse;", StaticRelief.barkShadowCode());
                }
                // derivatives receives the exact fetch line for this shader, so its replacement
                // can restate that line.
                SkloGraphics.addShaderEdit(shader, texLine, StaticRelief.derivatives(texLine));
                // The march is placed at the normal setup line; the mask flag, canopy lighting and
                // texture smoothing are passed in so one generator serves both shaders.
                SkloGraphics.addShaderEdit(shader, "vec3 normal = normalize(_normal);",
                        StaticRelief.march(mask, SkloGraphics.use3DCanopyLighting, SkloGraphics.useTextureSmoothing));
                // Both shaders share the same normal-map fetch line, so one target and one
                // replacement serve both.
                SkloGraphics.addShaderEdit(shader, "vec4 nmap = texture(tex3, _texcoord);", StaticRelief.normalMap());
                // The diffuse output differs: the mask shader adds rarityColor to finalColor, the
                // static shader multiplies tex by _color first, so each gets its own target and
                // replacement.
                SkloGraphics.addShaderEdit(shader,
                        mask ? "diffuseOut = finalColor + vec4(rarityColor, 1);"
                                : "diffuseOut = vec4(tex.xyz * _color.xyz + rarityColor, 1);",
                        mask ? StaticRelief.maskDiffuse() : StaticRelief.staticDiffuse());
                SkloGraphics.addShaderEdit(shader, "normalOut = vec4(normalize(normal), 1);", StaticRelief.normalOut());
            }
            // Per-primitive relief state, captured at queue time and uploaded when the primitive is bound.
            CtClass reliefPrimitive = SkloGraphics.classPool.get("com.torrodex.client.renderer.backend.Primitive");
            // The fields are added to Primitive itself, so every primitive carries them; their
            // initial zeros mean relief is not suppressed and no paving applies until the queue
            // hook writes them.
            reliefPrimitive.addField(CtField.make("public int gpNoRelief = 0;", reliefPrimitive));
            // Overwritten at every queue call with ReliefMask.paving().
            reliefPrimitive.addField(CtField.make("public float gpPaving = 0.0f;", reliefPrimitive));
            // Overwritten at every queue call with ReliefMask.pavingMode().
            reliefPrimitive.addField(CtField.make("public int gpPavingMode = 0;", reliefPrimitive));
            // Before a primitive ($1) enters a queue, the current ReliefMask state is copied onto
            // it. Copying at queue time ties each primitive to the state that held while its owner
            // was being rendered, whenever the primitive is bound afterwards.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.backend.Queue", "queue")
                    .insertBefore("$1.gpNoRelief = com.torlenor.mod.client.graphics.terrain.ReliefMask.active(); "
                            + "$1.gpPaving = com.torlenor.mod.client.graphics.terrain.ReliefMask.paving(); "
                            + "$1.gpPavingMode = com.torlenor.mod.client.graphics.terrain.ReliefMask.pavingMode();");
            // At each bind the three stamped values go to ReliefMask.upload together with the
            // primitive. The expression reads $1.gpNoRelief, so the first parameter of bind must
            // be a Primitive or a subclass of it.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.shaders.ProgramBindings", "bind")
                    .insertBefore("com.torlenor.mod.client.graphics.terrain.ReliefMask.upload($1, $1.gpNoRelief, $1.gpPaving, $1.gpPavingMode);");
            // Bridge paving hooks use TerrainPOM's amplitude and mode lookups, so they go in only
            // with terrain relief on.
            if (SkloGraphics.useTerrainPOM) {
                CtMethod renderPaving = SkloGraphics.classPool.get("com.torrodex.client.renderer.structures.BridgePartData")
                        .getDeclaredMethod("renderPaving");
                // Before renderPaving runs, the bridge's roadType is turned into an amplitude and
                // a mode and handed to ReliefMask.beginPaving, so primitives queued during the
                // call are stamped with them.
                renderPaving.insertBefore("com.torlenor.mod.client.graphics.terrain.ReliefMask.beginPaving("
                        + "com.torlenor.mod.client.graphics.terrain.TerrainPOM.pavingAmplitude(this.roadType), "
                        + "com.torlenor.mod.client.graphics.terrain.TerrainPOM.pavingMode(this.roadType));");
                // The second argument true makes the end call run as a finally block, so a
                // renderPaving that throws still closes the paving scope instead of leaving it
                // open for whatever is queued next.
                renderPaving.insertAfter("com.torlenor.mod.client.graphics.terrain.ReliefMask.endPaving();", true);
                SkloGraphics.logger.info("Bridge paving gets the same relief as the road on the ground");
            }
            // Render methods whose output gets relief switched off: each is bracketed by
            // ReliefMask.begin and end, so primitives queued inside them are stamped with the
            // value ReliefMask.active() returns at that time.
            String[][] reliefOff = {{"com.torrodex.client.renderer.cell.MobileModelRenderable", "render"},
                    {"com.torrodex.client.renderer.cell.PlayerCellRenderable", "render"},
                    {"com.torrodex.client.renderer.cell.GroundItemCellRenderable", "render"},
                    {"com.torrodex.client.renderer.cell.GroundItemCellRenderable", "renderTransparent"},
                    {"com.torrodex.client.renderer.cell.AttachedCellRenderable", "render"},
                    {"com.torrodex.client.renderer.PlayerBodyRenderable", "renderEquipment"}};
            // Each pair is hooked on its own, so a missing class or method only skips that pair.
            for (String[] target : reliefOff) {
                try {
                    // getDeclaredMethod picks by name only and returns one method of that name, so
                    // for an overloaded name just that overload is bracketed.
                    CtMethod method = SkloGraphics.classPool.get(target[0]).getDeclaredMethod(target[1]);
                    method.insertBefore("com.torlenor.mod.client.graphics.terrain.ReliefMask.begin();");
                    // Ending in a finally block keeps begin and end paired even when the render
                    // method throws, so the exclusion does not carry over to later draws.
                    method.insertAfter("com.torlenor.mod.client.graphics.terrain.ReliefMask.end();", true);
                } catch (NotFoundException | CannotCompileException | RuntimeException e) {
                    // RuntimeException is caught as well, and the loop goes on to the next pair.
                    SkloGraphics.logger.log(Level.WARNING,
                            "Relief exclusion hook failed for " + target[0] + "." + target[1], e);
                }
            }
            if (StaticRelief.barkEnabled(SkloGraphics.use3DCanopyLighting)) {
                SkloGraphics.logger.info("Enabling 3D bark relief with sun self-shadowing on tree trunks");
                // The light pass reads the bark shadow data written by the gbuffer edit above; it
                // is added under the same barkEnabled test so the two are installed together.
                SkloGraphics.addShaderEdit("shader.dirlight.fragment", "vec4 lightvec = sunLight[0];",
                        StaticRelief.barkShadowDecode());
            }
        }
    }

    /**
     * Diffuse-texture smoothing: a strong mip bias on static meshes, a light one on
     * terrain unless the terrain relief fetch already handles it.
     */
    public static void textureSmoothing() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useTextureSmoothing) {
            SkloGraphics.logger.info("Enabling diffuse-texture smoothing on buildings/walls/fences, light smoothing on terrain");
            // Shared target for the static and the terrain gbuffer shaders.
            String smoothTarget = "vec4 tex = texture(tex0, _texcoord).xyzw;";
            // The strong version keeps the original fetch and takes a second one with a mip bias
            // of 0.6 (the third argument of texture). The biased colour replaces the original only
            // where its alpha is at least 0.999 and sse.b is outside -1.75..-1.5: step(-1.75, b) *
            // step(b, -1.5) is 1 exactly in that range, so b = -1.6 keeps the sharp texel and b =
            // -1.0 takes the smooth one.
            String smoothReplaceStrong = "vec4 tex = texture(tex0, _texcoord).xyzw;\n" +
                    "    vec4 _smoothTex = texture(tex0, _texcoord, 0.6);\n" +
                    "    tex.rgb = mix(tex.rgb, _smoothTex.rgb, step(0.999, _smoothTex.a) * (1.0 - step(-1.75, sse.b) * step(sse.b, -1.5)));";
            // The light version puts a bias of 0.25 into the single fetch instead of sampling
            // twice.
            String smoothReplaceLight = "vec4 tex = texture(tex0, _texcoord, 0.25).xyzw;";
            SkloGraphics.addShaderEdit("shader.static_gbuffer.fragment", smoothTarget, smoothReplaceStrong);
            // The relief edit turns this same terrain line into a textureGrad whose derivatives
            // are already scaled by 2^0.25 when smoothing is on, so the light edit is left out.
            if (SkloGraphics.useTerrainPOM) {
                SkloGraphics.logger.info("Terrain diffuse smoothing is folded into the terrain relief fetch (useTerrainPOM is on)");
            } else {
                SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment", smoothTarget, smoothReplaceLight);
            }
        }
    }

    /**
     * Organic tile-blend transitions: the bilinear blend between the four corner
     * textures is warped by world-space noise, with a crisp pick mode for hard tiles
     * driven by the blendStrength uniform.
     */
    public static void organicTileBlend() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useOrganicTileBlend) {
            SkloGraphics.logger.info("Enabling organic (noise + luminance driven) ground transition blending");
            // Vertex shader: pass the world position to the fragment shader.
            SkloGraphics.addShaderEdit("shader.tileblend.vertex",
                    "varying vec4 _color;",
                    "varying vec4 _color;\nvarying vec2 _worldPos;");
            // Passes gl_Vertex.xy on to the fragment stage as _worldPos; the fragment edit
            // declares the same varying, and the name and type must agree in both stages.
            SkloGraphics.addShaderEdit("shader.tileblend.vertex",
                    "\t_color = gl_Color;",
                    "\t_color = gl_Color;\n\t_worldPos = gl_Vertex.xy;");

            // Fragment shader: noise helpers and the crisp corner pick.
            SkloGraphics.addShaderEdit("shader.tileblend.fragment",
                    "varying vec4 _color;",
                    "uniform vec4 blendStrength;\nvarying vec4 _color;\nvarying vec2 _worldPos;\n" +
                            "float gpHash(vec2 p) { vec3 p3 = fract(vec3(p.xyx) * 0.1031); p3 += dot(p3, p3.yzx + 33.33); return fract((p3.x + p3.y) * p3.z); }\n" +
                            "float gpNoise(vec2 p) { vec2 i = floor(p); vec2 f = fract(p); f = f * f * (3.0 - 2.0 * f); return mix(mix(gpHash(i), gpHash(i + vec2(1.0, 0.0)), f.x), mix(gpHash(i + vec2(0.0, 1.0)), gpHash(i + vec2(1.0, 1.0)), f.x), f.y); }\n" +
                            "float gpFbm(vec2 p) { return gpNoise(p) * 0.5714 + gpNoise(p * 2.0 + vec2(19.7, 4.3)) * 0.2857 + gpNoise(p * 4.0 + vec2(7.1, 31.9)) * 0.1429; }\n" +
                            "float gpEq(float a, float b) { return (abs(a - b) < 0.5) ? 1.0 : 0.0; }\n" +
                            "float gpCrispPick(float fx, float fy, float g0, float g1, float g2, float g3, float cr) {\n" +
                            "\tfloat sx = clamp((fx - 0.5) / cr + 0.5, 0.0, 1.0);\n" +
                            "\tfloat sy = clamp((fy - 0.5) / cr + 0.5, 0.0, 1.0);\n" +
                            "\tfloat wNW = (1.0 - sx) * (1.0 - sy);\n" +
                            "\tfloat wNE = sx * (1.0 - sy);\n" +
                            "\tfloat wSW = (1.0 - sx) * sy;\n" +
                            "\tfloat wSE = sx * sy;\n" +
                            "\tfloat s0 = wNW + gpEq(g1, g0) * wNE + gpEq(g2, g0) * wSW + gpEq(g3, g0) * wSE;\n" +
                            "\tfloat s1 = gpEq(g0, g1) * wNW + wNE + gpEq(g2, g1) * wSW + gpEq(g3, g1) * wSE;\n" +
                            "\tfloat s2 = gpEq(g0, g2) * wNW + gpEq(g1, g2) * wNE + wSW + gpEq(g3, g2) * wSE;\n" +
                            "\tfloat s3 = gpEq(g0, g3) * wNW + gpEq(g1, g3) * wNE + gpEq(g2, g3) * wSW + wSE;\n" +
                            "\tfloat best = s0;\n" +
                            "\tfloat pick = 0.0;\n" +
                            "\tif (s1 > best) { best = s1; pick = 1.0; }\n" +
                            "\tif (s2 > best) { best = s2; pick = 2.0; }\n" +
                            "\tif (s3 > best) { best = s3; pick = 3.0; }\n" +
                            "\treturn pick;\n" +
                            "}\n" +
                            // Bit `i` of the corner mask in blendStrength.y.
                            "float gpBit(float mask, float i) { return mod(floor((mask + 0.5) / exp2(i)), 2.0); }\n" +
                            // Noise amplitude for a packed hardness level.
                            "float gpDiagAmp(float l) { return l < 0.5 ? "
                            + SkloGraphics.glslFloat(SkloGraphics.hardSurfaceBlendStrength) + " : (l < 1.5 ? "
                            + SkloGraphics.glslFloat(SkloGraphics.diagonalHardBlendStrength) + " : (l < 2.5 ? 1.0 : 0.0)); }\n" +
                            // Signed side of the diagonal for direction d.
                            "float gpDiagS2(float d, vec2 q) { return d < 1.5 ? q.y - q.x : (d < 2.5 ? q.x + q.y - 1.0 : (d < 3.5 ? q.x - q.y : 1.0 - q.x - q.y)); }");

            // Replace the bilinear mix factors with noise-warped ones along the blend gradient.
            SkloGraphics.addShaderEdit("shader.tileblend.fragment",
                    "\tvec4 top = mix(NW, NE, clamp(_color.x, 0.0, 1.0));",
                    "\tfloat _cx = clamp(_color.x, 0.0, 1.0);\n" +
                            "\tfloat _cy = clamp(_color.y, 0.0, 1.0);\n" +
                            "\tfloat _fx;\n" +
                            "\tfloat _fy;\n" +
                            "\tvec4 _crisp = vec4(0.0);\n" +
                            "\tfloat _useCrisp = 0.0;\n" +
                            "\tvec2 _Dn = vec2(0.0);\n" +
                            "\t{\n" +
                            "\t\tvec2 _wp = mod(_worldPos, 1024.0);\n" +
                            "\t\tfloat _wx = smoothstep(0.0, 0.30, _cx) * (1.0 - smoothstep(0.70, 1.0, _cx));\n" +
                            "\t\tfloat _wy = smoothstep(0.0, 0.30, _cy) * (1.0 - smoothstep(0.70, 1.0, _cy));\n" +
                            "\t\tvec2 _q = _wp * 0.3125;\n" +
                            "\t\tvec2 _warpv = vec2(gpFbm(_q * 0.5 + vec2(3.1, 8.7)), gpFbm(_q * 0.5 + vec2(23.4, 11.2))) - 0.5;\n" +
                            "\t\tvec2 _np = _q + _warpv * 1.2;\n" +
                            "\t\tfloat _strength = 0.55 + gpFbm(_wp * 0.03125 + vec2(71.3, 5.9)) * 0.9;\n" +
                            "\t\t_Dn = vec2(gpFbm(_np) - 0.5, gpFbm(_np + vec2(61.7, 29.3)) - 0.5) * 1.5 * _strength;\n" +
                            "\t\tvec2 _D = _Dn * blendStrength.x;\n" +
                            "\t\tvec2 _gx = vec2(dFdx(_color.x), dFdy(_color.x));\n" +
                            "\t\tvec2 _gy = vec2(dFdx(_color.y), dFdy(_color.y));\n" +
                            "\t\t_gx = _gx / max(length(_gx), 0.000001);\n" +
                            "\t\t_gy = _gy / max(length(_gy), 0.000001);\n" +
                            "\t\t_fx = clamp(_cx + dot(_D, _gx) * _wx, 0.0, 1.0);\n" +
                            "\t\t_fy = clamp(_cy + dot(_D, _gy) * _wy, 0.0, 1.0);\n" +
                            // Below full strength one corner texture is picked per pixel instead of blending.
                            "\t\tif (blendStrength.x < 0.999) {\n" +
                            "\t\t\tfloat _code = blendStrength.z;\n" +
                            "\t\t\tfloat _g0 = mod(_code, 4.0);\n" +
                            "\t\t\tfloat _g1 = mod(floor(_code * 0.25), 4.0);\n" +
                            "\t\t\tfloat _g2 = mod(floor(_code * 0.0625), 4.0);\n" +
                            "\t\t\tfloat _g3 = mod(floor(_code * 0.015625), 4.0);\n" +
                            "\t\t\tfloat _cr = max(blendStrength.w, 0.001);\n" +
                            "\t\t\tfloat _pick = gpCrispPick(_fx, _fy, _g0, _g1, _g2, _g3, _cr);\n" +
                            "\t\t\tif (blendStrength.y > 0.5 && blendStrength.x > " + SkloGraphics.glslFloat(SkloGraphics.hardHardBlendStrength) + " + 0.0001) {\n" +
                            "\t\t\t\tvec2 _Dh = _Dn * " + SkloGraphics.glslFloat(SkloGraphics.hardHardBlendStrength) + ";\n" +
                            "\t\t\t\tfloat _pickh = gpCrispPick(clamp(_cx + dot(_Dh, _gx) * _wx, 0.0, 1.0), clamp(_cy + dot(_Dh, _gy) * _wy, 0.0, 1.0), _g0, _g1, _g2, _g3, _cr);\n" +
                            "\t\t\t\tif (gpBit(blendStrength.y, _pick) > 0.5 && gpBit(blendStrength.y, _pickh) > 0.5) _pick = _pickh;\n" +
                            "\t\t\t}\n" +
                            "\t\t\t_crisp = _pick < 0.5 ? NW : (_pick < 1.5 ? NE : (_pick < 2.5 ? SW : SE));\n" +
                            "\t\t\t_useCrisp = 1.0;\n" +
                            "\t\t}\n" +
                            "\t}\n" +
                            // Diagonal quads pack side, direction and amplitudes in _color.w; fragments on the wrong side are discarded.
                            "\tvec2 _dg = vec2(dFdx(_color.z), dFdy(_color.z));\n" +
                            "\tif (_color.w > 5.0) {\n" +
                            "\t\tfloat _dk = floor(_color.w * 0.1) - 1.0;\n" +
                            "\t\tfloat _df = clamp(_color.w - 10.0 * (_dk + 1.0) - 1.0, 0.0, 1.0);\n" +
                            "\t\tfloat _ds = mod(_dk, 2.0);\n" +
                            "\t\tfloat _ddir = mod(floor((_dk + 0.5) * 0.5), 5.0);\n" +
                            "\t\tfloat _da = gpDiagAmp(mod(floor((_dk + 0.5) * 0.1), 4.0));\n" +
                            "\t\tif (_ddir > 0.5) _da = mix(gpDiagAmp(floor((_dk + 0.5) * 0.025)), _da, smoothstep(-0.03, 0.03, gpDiagS2(_ddir, _texcoord)));\n" +
                            "\t\tfloat _dc = clamp(_color.z, 0.0, 1.0);\n" +
                            "\t\tfloat _dw = smoothstep(0.0, 0.30, _dc) * (1.0 - smoothstep(0.70, 1.0, _dc));\n" +
                            "\t\tfloat _dd = clamp(dot(_Dn * _da, _dg / max(length(_dg), 0.000001)) * _dw, -" + SkloGraphics.glslFloat(0.3f) + ", " + SkloGraphics.glslFloat(0.3f) + ") * _df;\n" +
                            "\t\tfloat _dpos = (_color.z + _dd >= 0.5) ? 1.0 : 0.0;\n" +
                            "\t\tif (abs(_dpos - _ds) > 0.5) discard;\n" +
                            "\t}\n" +
                            "\tvec4 top = mix(NW, NE, _fx);"
            );
            // The bottom row uses the same warped _fx as the top row, so both rows shift by the
            // same noise. Earlier in the replaced block, when blendStrength.x < 0.999, gpCrispPick
            // picks one corner instead: sx = clamp((fx - 0.5) / cr + 0.5, 0, 1), so cr = 0.2 and
            // fx = 0.55 give sx = 0.75. Each corner's score adds the bilinear weights of every
            // corner in its group, and the strict > tests let the lower corner index win ties.
            SkloGraphics.addShaderEdit("shader.tileblend.fragment",
                    "\tvec4 bottom = mix(SW, SE, clamp(_color.x, 0.0, 1.0));",
                    "\tvec4 bottom = mix(SW, SE, _fx);");
            // Crisp pixels take the picked corner unblended; the rest blend the two rows by the
            // warped _fy. Diagonal quads may already have discarded the pixel: _color.w = 36.4
            // decodes to _dk = 2, full fade _df = 1, side _ds = 0 and direction 1, and a pixel
            // whose noise-shifted _color.z lands on the other side of 0.5 from that side is
            // discarded.
            SkloGraphics.addShaderEdit("shader.tileblend.fragment",
                    "\tvec4 final = mix(top, bottom, clamp(_color.y, 0.0, 1.0));",
                    "\tvec4 final = (_useCrisp > 0.5) ? _crisp : mix(top, bottom, _fy);");

            // Upload blend scale, hard mask, group code and corner radius for each transition quad.
            CtClass terrainTextureBlendStrength = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.TerrainTexture");
            // Wraps each lock call in renderTransitionQuad: the lock result is kept through $_ =
            // $proceed(), then four floats are bound to the blendStrength uniform of the blend
            // program on this quad's primitive. The replacement names textures and primitive, so
            // both must resolve inside renderTransitionQuad. A new four-float buffer is created on
            // every lock call.
            terrainTextureBlendStrength.getDeclaredMethod("renderTransitionQuad").instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("lock")) {
                        // The put order sets the uniform's fields: x blend scale, y hard-corner
                        // mask, z group code, w corner radius. The shader reads mask bit i as
                        // floor((mask + 0.5) / 2^i) mod 2, so mask 5 marks corners 0 and 2, and
                        // splits the group code into base-4 digits, so code 27 gives groups 3, 2,
                        // 1 and 0 for corners 0 to 3. rewind makes the puts start at index 0.
                        m.replace("{$_ = $proceed();"
                                + "java.nio.FloatBuffer _hardBuf = org.lwjgl.BufferUtils.createFloatBuffer(4);"
                                + "float _hardScale = com.torlenor.mod.client.graphics.terrain.TileHardnessRegistry.blendScale(textures[0], textures[1], textures[2], textures[3]);"
                                + "float _groupCode = com.torlenor.mod.client.graphics.terrain.TileHardnessRegistry.groupCode(textures[0], textures[1], textures[2], textures[3]);"
                                + "_hardBuf.rewind();"
                                + "_hardBuf.put(_hardScale);"
                                + "_hardBuf.put(com.torlenor.mod.client.graphics.terrain.TileHardnessRegistry.hardMask(textures[0], textures[1], textures[2], textures[3]));"
                                + "_hardBuf.put(_groupCode);"
                                + "_hardBuf.put(com.torlenor.mod.client.graphics.SkloGraphics.hardCornerRadius);"
                                + "primitive.bindings.bindUniformFloat(com.torrodex.client.renderer.terrain.TerrainTexture.blendProgram.getUniformByName(\"blendStrength\"), _hardBuf);}");
                    }
                }
            });
        }
    }

    /**
     * Lets hard-surface tiles take part in tile-blend transitions, registers tile
     * textures for hardness lookups and guards transition quads on diagonal roads.
     */
    public static void hardSurfaceTileBlend() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useHardSurfaceTileBlend) {
            SkloGraphics.logger.info("Enabling subtle tile-blend transitions on hard-surface tiles (cobblestone, gravel, slabs, bricks, planks)");
            // Clear the vanilla no-transition flag on these tile types.
            final CtClass cls = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.TerrainTexture");
            // Only the first declared constructor is patched, and the entries are cleared after
            // its body runs, so anything it writes into the static noTransitionTable for these
            // fourteen tile ids is overridden; each construction repeats the same writes.
            cls.getDeclaredConstructors()[0].insertAfter(
                    "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_COBBLESTONE.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_COBBLESTONE_ROUND.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_COBBLESTONE_ROUGH.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_GRAVEL.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_PLANKS.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_PLANKS_TARRED.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_STONE_SLABS.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_MARBLE_SLABS.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_MARBLE_BRICKS.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_SLATE_SLABS.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_SLATE_BRICKS.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_SANDSTONE_SLABS.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_SANDSTONE_BRICKS.getIntId()] = false;" +
                            "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable[com.torrodex.mesh.Tiles.Tile.TILE_POTTERY_BRICKS.getIntId()] = false;"
            );

            // Remember which texture belongs to which tile type.
            final CtClass cls2 = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.TerrainTexture");
            // After getTileTexture returns, its second argument and the returned texture ($_) are
            // registered together, so TileHardnessRegistry sees each texture with the tile it was
            // fetched for. It runs on every return, so repeated lookups register the same pair
            // again.
            cls2.getDeclaredMethod("getTileTexture").insertAfter("com.torlenor.mod.client.graphics.terrain.TileHardnessRegistry.register($2, $_);");

            // Each transition quad call gets its site index so DiagonalTileBlend can decide whether it is drawn.
            final CtClass cls3 = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.TerrainTexture");
            // A one-element array because the anonymous editor cannot assign a captured local; it
            // counts the renderTransitionQuad calls as the editor visits them.
            final int[] quadSite = {0};
            cls3.getDeclaredMethod("renderNewTransitionTiles")
                    .instrument(new ExprEditor() {
                        @Override public void edit(MethodCall m) throws CannotCompileException {
                            // Every other call in the method is left as it is.
                            if (!m.getMethodName().equals("renderTransitionQuad")) return;
                            // Sites are numbered 0, 1, 2 and so on in the order the editor visits
                            // the calls in the method body, and the number is written into the
                            // replacement as a literal, so keepVanilla gets a fixed index per call
                            // site. If diagonalTileBlend has already appended its own
                            // renderTransitionQuad call, that call is visited and numbered too.
                            final int site = quadSite[0]++;
                            // When keepVanilla returns false the quad is skipped entirely;
                            // otherwise the original call runs with its own arguments. xTile and
                            // yTile must be locals of renderNewTransitionTiles visible at every
                            // call site.
                            m.replace("{ if (com.torlenor.mod.client.graphics.terrain.DiagonalTileBlend.keepVanilla("
                                    + "this.terrainBuffer, this.world, this.tileSpan, this.isDistant, "
                                    + "com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable, xTile, yTile, "
                                    + site + ")) $proceed($$); }");
                        }
                    });
            // A count other than 8 is only logged; the guards installed at the sites that were
            // found stay in place.
            if (quadSite[0] != 8)
                SkloGraphics.logger.warning("Diagonal road tiles: expected 8 transition quad calls in renderNewTransitionTiles, found " + quadSite[0]);
            SkloGraphics.logger.info("Diagonal road tiles: transition quads guarded at " + quadSite[0] + " call sites");
        }
    }

    /**
     * Keeps cave entrances and sharp terrain folds out of tile blends by
     * redirecting the transition tile lookups.
     */
    public static void tileBlendExclusion() throws NotFoundException, CannotCompileException {
        // Counter for the log line, held in an array so the editor can update it. This method has
        // no flag check, so the hook is installed whenever it is called.
        final int[] sites = {0};
        // Common prefix of each DiagonalTileBlend.face call; it ends with a comma and space so
        // each use appends the tile coordinates to test and the current result as the last three
        // arguments.
        final String f = "com.torlenor.mod.client.graphics.terrain.DiagonalTileBlend.face(this.terrainBuffer, this.world, this.tileSpan, this.isDistant, com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable, xTile, yTile, ";
        SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.TerrainTexture").getDeclaredMethod("renderNewTransitionTiles")
                .instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        // Every getTransitionTile call in renderNewTransitionTiles is rewritten,
                        // and the count goes into the log line.
                        if (m.getMethodName().equals("getTransitionTile")) {
                            sites[0]++;
                            // The original lookup runs first and its result goes through face for
                            // the same coordinates. resolve then judges the tiles from the types
                            // at ($1, $2), ($1, yTile) and (xTile, $2): VIEWER replaces the result
                            // with the method's local tile, ALONG_X repeats lookup and face at
                            // ($1, yTile), ALONG_Y at (xTile, $2), and any other code keeps the
                            // first result. A null result at the end falls back to tile.
                            m.replace("{ $_ = $proceed($$); "
                                    + "$_ = " + f + "$1, $2, $_); "
                                    + "int _r = com.torlenor.mod.client.graphics.terrain.TileBlendExclusion.resolve("
                                    + "this.terrainBuffer, this.tileSpan, "
                                    + "  xTile, yTile, $1, $2, this.getTileType($1, $2), this.getTileType($1, yTile), this.getTileType(xTile, $2)); "
                                    + "if (_r == com.torlenor.mod.client.graphics.terrain.TileBlendExclusion.VIEWER) $_ = tile; "
                                    + "else if (_r == com.torlenor.mod.client.graphics.terrain.TileBlendExclusion.ALONG_X) $_ = " + f + "$1, yTile, this.getTransitionTile($1, yTile)); "
                                    + "else if (_r == com.torlenor.mod.client.graphics.terrain.TileBlendExclusion.ALONG_Y) $_ = " + f + "xTile, $2, this.getTransitionTile(xTile, $2)); "
                                    + "if ($_ == null) $_ = tile; }");
                        }
                    }
                });
        SkloGraphics.logger.info("Cave entrances and terrain folds over " + SkloGraphics.tileBlendMaxFoldAngle
                + " degrees excluded from tile blends at " + sites[0] + " call sites");
    }

    /**
     * Renders the extra transition quads DiagonalTileBlend computes so diagonal
     * road tiles blend along the diagonal too.
     */
    public static void diagonalTileBlend() throws NotFoundException, CannotCompileException {
        // The extra diagonal quads are drawn only when both the hard-surface and the organic blend
        // flags are set.
        if (SkloGraphics.useHardSurfaceTileBlend && SkloGraphics.useOrganicTileBlend) {
            // Appended at the end of renderNewTransitionTiles, so diagonal quads draw after the
            // method's own quads, with its arguments $2 to $5 used for the lookup and $1 for each
            // draw. For each quad the shared transTextures and transProperties arrays are refilled
            // for all four corners before renderTransitionQuad is called, so the blendStrength
            // hook reads that quad's textures. A null list draws nothing.
            SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.TerrainTexture")
                    .getDeclaredMethod("renderNewTransitionTiles")
                    .insertAfter("{ java.util.List _dq = com.torlenor.mod.client.graphics.terrain.DiagonalTileBlend.quads("
                            + "this.terrainBuffer, this.world, "
                            + "   this.tileSpan, this.isDistant, com.torrodex.client.renderer.terrain.TerrainTexture.noTransitionTable, $2, $3, $4, $5); "
                            + "if (_dq != null) { for (int _i = 0; _i < _dq.size(); _i++) { "
                            + "com.torlenor.mod.client.graphics.terrain.DiagonalTileQuad _q = (com.torlenor.mod.client.graphics.terrain.DiagonalTileQuad) _dq.get(_i); "
                            + "for (int _k = 0; _k < 4; _k++) { this.transTextures[_k] = getTileTexture(this.world, _q.tiles[_k]); "
                            + "this.transProperties[_k] = getTileProperties(_q.tiles[_k]); } "
                            + "this.renderTransitionQuad($1, _q.vertex, this.transTextures, this.transProperties); } }}");
            SkloGraphics.logger.info("Diagonal road tiles blend like straight road edges, along the diagonal too");
        }
    }

    /**
     * Sharp distant ground: beyond the start distance the terrain shader samples
     * the real tile textures per pixel from a tile-type field at three levels.
     */
    public static void sharpGround() throws NotFoundException, CannotCompileException {
        // With the flag off no shader edit or hook is installed here, so none of the gpSg uniforms
        // exist in the terrain shader.
        if (!SkloGraphics.useSharpDistantGround) {
            return;
        }
        SkloGraphics.logger.info("Enabling sharp distant ground (real tile textures per pixel from "
                + SkloGraphics.sharpGroundStartDistance + " m)");
        // Same terrain gbuffer shader the relief and normal-map edits change; the per-pixel block
        // below assigns tex.xyz, so its anchor line must come after tex is declared.
        String frag = "shader.terrain_gbuffer.fragment";
        // Declarations follow tex3. gpSgField layers 0 to 2 each hold one level of the tile field,
        // and row 0 of layer 3 holds per-type data read by gpSgType. gpSgW[l] is level l's window
        // as min x, min y, max x, max y in that level's cells: gpSgTexel returns zero outside it
        // and wraps coordinates into 0..1023, and gpSgInside fades from 0 at one cell inside the
        // edge to 1 at twelve.
        SkloGraphics.addShaderEdit(frag, "uniform sampler2D tex3;",
                "uniform sampler2D tex3;\n" +
                        "uniform sampler2DArray gpSgField;\n" +
                        "uniform sampler2DArray gpSgTex;\n" +
                        "uniform vec4 gpSgA;\n" +
                        "uniform vec4 gpSgB;\n" +
                        "uniform vec4 gpSgC;\n" +
                        "uniform vec4 gpSgD;\n" +
                        "uniform vec4 gpSgW[3];\n");
        // gpSgLevel samples one level with cells of 1, 2 or 8 t units, taking n = clamp(ceil(span
        // - 0.25), 1, 3) samples along the longer derivative axis, so span 1.6 gives 2. If all
        // samples share one type r (not 255) with bits 32 and 128 set in g, that type's texture is
        // returned at full coverage. Otherwise smoothstepped bilinear weights, divided by n,
        // gather up to four types; a fifth is dropped. Mixed types are sharpened by raising weight
        // times a luminance-based height to the power sharp, then renormalised to the summed
        // weight returned in w.
        SkloGraphics.addShaderEdit(frag, "void main()",
                new StringBuilder().append(GrassMeadow.glsl())
                        .append("float gpSgHash(vec2 p)\n" +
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
                                "vec4 gpSgLevel(int l, vec2 t, vec2 uv, vec2 gx, vec2 gy, out vec4 tapT, out vec4 tapW, out float mean)\n" +
                                "{\n" +
                                "    float cell = l == 0 ? 1.0 : (l == 1 ? 2.0 : 8.0);\n" +
                                "    vec2 q = t / cell;\n" +
                                "    vec2 ax = abs(gx.x) + abs(gx.y) > abs(gy.x) + abs(gy.y) ? gx : gy;\n" +
                                "    float span = length(ax) / cell;\n" +
                                "    int n = int(clamp(ceil(span - 0.25), 1.0, 3.0));\n" +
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
                                "}\n")
                        .append("void main()").toString());
        // The pixel footprint in t units picks a level: each level above 1 costs two doublings, so
        // a footprint of 4 gives _sgF = 2, _sgLc = 1.5, level 1 and no blend, while 1.9 gives
        // _sgLc ≈ 0.93, level 0 and a 0.33 blend toward level 1. A level whose window misses the
        // pixel is skipped upward. Up to gpSgA.z + 1 levels are accumulated, the first weighted 1
        // - _sgBl and later ones filling the coverage left, with level 2 faded at its window edge.
        // The colour is mixed into tex by distance fade times coverage.
        SkloGraphics.addShaderEdit(frag, "    vec4 sse = vec4(0, sse.g, 0, 0);",
                "    vec2 _sgRel = _worldpos.xz * 0.25;\n" +
                        "    vec2 _sgT = _sgRel + gpSgA.xy;\n" +
                        "    vec2 _sgUv = _sgRel + gpSgC.xy;\n" +
                        "    vec2 _sgGx = dFdx(_sgRel);\n" +
                        "    vec2 _sgGy = dFdy(_sgRel);\n" +
                        "    vec4 _sgTapT = vec4(0.0);\n" +
                        "    vec4 _sgTapW = vec4(0.0);\n" +
                        "    bool _sgFarOk = false;\n" +
                        "    float _sgDetail = 1.0;\n" +
                        "    if (gpSgA.z > 0.5) {\n" +
                        "        float _sgDist = length(_worldpos - playerpos.xyz);\n" +
                        "        float _sgFade = smoothstep(gpSgA.w, gpSgB.x, _sgDist) * (1.0 - smoothstep(gpSgC.z - gpSgC.w, gpSgC.z, _sgDist));\n" +
                        "        if (_sgFade > 0.001) {\n" +
                        "            float _sgLx = length(_sgGx);\n" +
                        "            float _sgLy = length(_sgGy);\n" +
                        "            float _sgFoot = min(sqrt(_sgLx * _sgLy), 3.0 * min(_sgLx, _sgLy));\n" +
                        "            float _sgF = log2(max(_sgFoot, 1.0));\n" +
                        "            float _sgLc = _sgF < 1.0 ? _sgF : min(2.0, 1.0 + (_sgF - 1.0) * 0.5);\n" +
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
                        "                float _sgFarK = smoothstep(gpSgD.x, gpSgD.y, _sgDist) * gpSgD.z * clamp(_sgGrass, 0.0, 1.0);\n" +
                        "                if (_sgFarK > 0.001) {\n" +
                        "                    float _sgV = gpSgNoise(_sgT * 0.018 + vec2(7.1, 2.3)) * 0.7 + gpSgNoise(_sgT * 0.06 + vec2(5.3, 1.7)) * 0.3;\n" +
                        "                    vec3 _sgTint = mix(vec3(0.70, 0.94, 0.66), vec3(1.0), smoothstep(0.22, 0.45, _sgV));\n" +
                        "                    _sgTint = mix(_sgTint, vec3(1.16, 1.08, 0.74), smoothstep(0.55, 0.8, _sgV));\n" +
                        "                    _sgCol *= mix(vec3(1.0), _sgTint, _sgFarK);\n" +
                        "                }\n" +
                        "                _sgDetail = clamp(dot(_sgCol, vec3(0.299, 0.587, 0.114)) / max(_sgMean, 0.02), 0.6, 1.6);\n" +
                        "                tex.xyz = mix(tex.xyz, _sgCol, _sgFade * clamp(_sgCov, 0.0, 1.0));\n" +
                        "                _sgTapW *= clamp(_sgCov, 0.0, 1.0);\n" +
                        "                _sgFarOk = true;\n" +
                        "            }\n" +
                        "        }\n" +
                        "    }\n" +
                        "    vec4 sse = vec4(0, sse.g, 0, 0);");
        // The stylized grass ground blend picks up the far tile types found here.
        if (SkloGraphics.useStylizedGrass && SkloGraphics.useGrassGroundBlend) {
            // Edits the stylized-grass ground blend, matching its branch header by exact text.
            // With valid far taps the new branch adds a field colour for each tap whose type lies
            // between 1 and 8, weighted by the tap weight times 1 - _ggNearW. The replacement ends
            // in an else-if with the original condition, so the original branch body still runs
            // when _sgFarOk is false.
            SkloGraphics.addShaderEdit(frag, "            if (_ggNearW < 1.0) {\n",
                    "            if (_ggNearW < 1.0 && _sgFarOk) {\n" +
                            "                for (int _ggI = 0; _ggI < 4; _ggI++) {\n" +
                            "                    float _ggS = _sgTapT[_ggI];\n" +
                            "                    if (_ggS < 0.5 || _ggS > 8.5) continue;\n" +
                            "                    float _ggB = _sgTapW[_ggI] * (1.0 - _ggNearW);\n" +
                            "                    _ggCol += gpgFieldColor(_ggS, _ggAbs, _ggGust) * _ggB;\n" +
                            "                    _ggCov += _ggB;\n" +
                            "                }\n" +
                            "            } else if (_ggNearW < 1.0) {\n");
            // Scales the grass field colour by the far-ground detail ratio: _sgDetail is the far
            // colour's luminance over its type mean, clamped to 0.6..1.6, and gpSgB.y sets how
            // much applies, so a ratio of 1.3 at 0.5 gives 1.15. _sgDetail stays 1.0 where no far
            // colour was found.
            SkloGraphics.addShaderEdit(frag, "                DiffuseOut.rgb = mix(DiffuseOut.rgb, _ggField, _ggA);",
                    "                _ggField *= mix(1.0, _sgDetail, gpSgB.y);\n" +
                            "                DiffuseOut.rgb = mix(DiffuseOut.rgb, _ggField, _ggA);");
        }
        // Same queue wrapping as the relief hook, now calling SharpGround.attach; with both
        // features on, both attach calls run ahead of one queue call.
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.TerrainLod", "renderBlock")
                .instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        if (m.getMethodName().equals("queue")) {
                            m.replace("{ if ($0.isDeferred()) "
                                    + "   com.torlenor.mod.client.graphics.terrain.SharpGround.attach($1);"
                                    + "$proceed($$); }");
                        }
                    }
                });
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.WorldRender", "renderWorld")
                .instrument(new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        if (m.getMethodName().equals("patchTerrainPrimitiveTextures")) {
                            // SharpGround.updateGL gets only camera x and z with the render
                            // origin, its result is ignored, and the original
                            // patchTerrainPrimitiveTextures call follows.
                            m.replace("{ com.torlenor.mod.client.graphics.terrain.SharpGround.updateGL(this.world, "
                                    + "this.getCameraX(), this.getCameraZ(), this.getRenderOriginX(), this.getRenderOriginY());"
                                    + "$proceed($$); }");
                        }
                    }
                });
    }

    /**
     * Hooks the tree bake banner into the HUD tick and, when enabled, installs
     * the per-frame terrain bake budget.
     */
    public static void bakeBudget() throws NotFoundException, CannotCompileException {
        // The banner tick is appended without the finally flag, so it runs only when gameTick
        // returns normally. It is installed whatever the bake budget flag says.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "gameTick")
                .insertAfter("com.torrodex.client.renderer.gui.TreeBakeBanner.tick(this);");
        if (SkloGraphics.useTerrainBakeBudget) {
            // The try covers only the budget install; the banner hook above is already in place if
            // it fails.
            try {
                installTerrainBakeBudget(SkloGraphics.classPool);
                SkloGraphics.logger.info("Terrain loading: nearest " + SkloGraphics.terrainNearLods
                        + " rings finish every frame, distant rings bake in the background ("
                        + SkloGraphics.terrainBakeBudgetMs + " ms per frame)");
            } catch (NotFoundException | CannotCompileException e) {
                // Javassist errors are reported as a warning with the exception text, and
                // bakeBudget returns normally.
                SkloGraphics.logger.warning("Terrain bake budget not installed, vanilla terrain loading stays: " + e);
            }
        }
    }

    /**
     * Near LOD rings are finished every frame; distant rings bake within a time
     * budget and tesselate a limited number per frame.
     */
    private static void installTerrainBakeBudget(ClassPool classPool) throws NotFoundException, CannotCompileException {
        // Fully qualified names, because the generated source is compiled by Javassist and refers
        // to these classes by name.
        String tt = "com.torrodex.client.renderer.terrain.TerrainTexture";
        // TerrainBakeBudget is reached only through static calls written into the generated
        // bodies.
        String budget = "com.torlenor.mod.client.graphics.terrain.TerrainBakeBudget";
        CtClass texture = classPool.get(tt);
        // A texture counts as busy while it holds a job token (jobToken >= 0) or still sits in the
        // static pendingRender list.
        texture.addMethod(CtNewMethod.make("public boolean gpBusy() { return this.jobToken >= 0 || pendingRender.contains(this); }",
                texture));
        // Detail of the owning LOD; the insertion sort orders pendingRender by it ascending, and
        // equal details keep their relative order.
        texture.addMethod(CtNewMethod.make("public int gpDetail() { return this.terrainLod.getDetail(); }", texture));
        // Insertion sort of the pending textures by LOD detail, so near rings are processed first.
        texture.addMethod(CtNewMethod.make("public static void gpSortPending() {"
                + "  int n = pendingRender.size();"
                + "  for (int i = 1; i < n; i++) {"
                + "    Object o = pendingRender.get(i);"
                + "    int d = ((" + tt + ") o).gpDetail();"
                + "    int j = i - 1;"
                + "    while (j >= 0 && ((" + tt + ") pendingRender.get(j)).gpDetail() > d) {"
                + "      pendingRender.set(j + 1, pendingRender.get(j));"
                + "      j--;"
                + "    }"
                + "    pendingRender.set(j + 1, o);"
                + "  }"
                + "}",
                texture));
        // True while any slot of the static current array holds a texture; deferSwap receives this
        // to decide whether swapBuffers may go ahead.
        texture.addMethod(CtNewMethod.make("public static boolean gpInFlight() {"
                + "  for (int i = 0; i < current.length; i++) if (current[i] != null) return true;"
                + "  return false;"
                + "}",
                texture));
        // When deferSwap returns true, swapBuffers returns at once without swapping, leaving the
        // swap to a later call.
        texture.getDeclaredMethod("swapBuffers").insertBefore("if (" + budget + ".deferSwap(gpInFlight())) return;");
        // Sorting at the start of each processPending puts pending textures in ascending detail
        // before any are taken.
        texture.getDeclaredMethod("processPending").insertBefore("gpSortPending();");
        // A texture whose job token is already set ($1.jobToken >= 0) is not queued again while
        // that job runs.
        texture.getDeclaredMethod("queueForRendering").insertBefore("if ($1.jobToken >= 0) return;");
        CtClass lod = classPool.get("com.torrodex.client.renderer.terrain.TerrainLod");
        // Counts this LOD's non-null textures that gpBusy reports as busy; finalizeTerrainTextures
        // uses it to keep near rings draining and to total the figure passed to report.
        lod.addMethod(CtNewMethod.make("public int gpBusyTextures() {"
                + "  int n = 0;"
                + "  for (int i = 0; i < this.terrainTextures.length; i++) if (this.terrainTextures[i] != null && this.terrainTextures[i].gpBusy()) n++;"
                + "  return n;"
                + "}",
                lod));
        // Recomputes the LOD start for the player's current position: with player x 100.3,
        // stepSize 4 and lodSize 128, fx = 401.2, inv = 8, (int)(401.2 / 8) * 8 = 400 and xs =
        // 336. Tesselation is needed when the LOD is dirty or either start differs from the stored
        // one.
        lod.addMethod(CtNewMethod.make("public boolean gpNeedsTesselation() {"
                + "  if (this.dirty) return true;"
                + "  float fx = this.world.getPlayerPosX() * 4.0f;"
                + "  float fy = this.world.getPlayerPosY() * 4.0f;"
                + "  int inv = this.stepSize * 2;"
                + "  int xs = ((int) (fx / inv)) * inv - this.lodSize / 2;"
                + "  int ys = ((int) (fy / inv)) * inv - this.lodSize / 2;"
                + "  return xs != this.xLodStart || ys != this.yLodStart;"
                + "}",
                lod));
        // True only when the start changes by less than lodSize on both axes; an unchanged start
        // and a jump of lodSize or more both return false, so such a far LOD waits for the
        // per-frame allowance in tesselate.
        lod.addMethod(CtNewMethod.make("public boolean gpMustRecentre() {"
                + "  float fx = this.world.getPlayerPosX() * 4.0f;"
                + "  float fy = this.world.getPlayerPosY() * 4.0f;"
                + "  int inv = this.stepSize * 2;"
                + "  int xs = ((int) (fx / inv)) * inv - this.lodSize / 2;"
                + "  int ys = ((int) (fy / inv)) * inv - this.lodSize / 2;"
                + "  if (xs == this.xLodStart && ys == this.yLodStart) return false;"
                + "  return Math.abs(xs - this.xLodStart) < this.lodSize && Math.abs(ys - this.yLodStart) < this.lodSize;"
                + "}",
                lod));
        CtClass renderer = classPool.get("com.torrodex.client.renderer.terrain.TerrainRenderer");
        // The body is replaced entirely. With $1 false, pending work is processed once and every
        // LOD finalizes with false. Otherwise passes repeat until nothing is pending, or until the
        // near rings are idle and the deadline has passed; a busy near texture keeps the loop
        // going past the deadline. Each pass finalizes rings below near with true,
        // JobManager.yield runs between passes, and the busy total is reported. With mustDrain all
        // rings count as near.
        renderer.getDeclaredMethod("finalizeTerrainTextures")
                .setBody("{"
                        + "  if (!$1) {"
                        + "    " + tt + ".processPending();"
                        + "    for (int i = 0; i < this.terrainLods.length; ++i) this.terrainLods[i].finalizeTerrainTextures(false);"
                        + "    return;"
                        + "  }"
                        + "  long deadline = System.nanoTime() + " + budget + ".budgetNanos();"
                        + "  int near = " + budget + ".mustDrain() ? this.terrainLods.length : " + budget + ".nearLods();"
                        + "  while (true) {"
                        + "    boolean hasPending = " + tt + ".processPending();"
                        + "    for (int i = 0; i < this.terrainLods.length; ++i) this.terrainLods[i].finalizeTerrainTextures(i < near);"
                        + "    if (!hasPending) break;"
                        + "    boolean nearBusy = false;"
                        + "    for (int i = 0; i < near && i < this.terrainLods.length; ++i) if (this.terrainLods[i].gpBusyTextures() > 0) nearBusy = true;"
                        + "    if (!nearBusy && System.nanoTime() >= deadline) break;"
                        + "    com.torrodex.client.job.JobManager.getInstance().yield();"
                        + "  }"
                        + "  int busy = 0;"
                        + "  for (int i = 0; i < this.terrainLods.length; ++i) busy += this.terrainLods[i].gpBusyTextures();"
                        + "  " + budget + ".report(busy);"
                        + "}");
        // The body is replaced entirely. Rings below near are always scheduled, as are rings that
        // need no tesselation and rings that must recentre; other far rings are scheduled in index
        // order while the per-frame allowance lasts, so with an allowance of 1 only the first
        // waiting far ring goes this frame. When the budget is inactive near covers every ring and
        // all are scheduled.
        renderer.getDeclaredMethod("tesselate")
                .setBody("{"
                        + "  int near = " + budget + ".active() ? " + budget + ".nearLods() : this.terrainLods.length;"
                        + "  int far = " + budget + ".farTesselationsPerFrame();"
                        + "  for (int i = 0; i < this.terrainLods.length; ++i) {"
                        + "    com.torrodex.client.renderer.terrain.TerrainLod l = this.terrainLods[i];"
                        + "    if (i < near || !l.gpNeedsTesselation() || l.gpMustRecentre()) {"
                        + "      l.scheduleTesselation();"
                        + "    } else if (far > 0) {"
                        + "      far--;"
                        + "      l.scheduleTesselation();"
                        + "    }"
                        + "  }"
                        + "}");
        // Before teleportTo runs, its fifth argument is handed to onTeleport, so the method must
        // take at least five parameters.
        classPool.getMethod("com.torrodex.client.game.PlayerObj", "teleportTo")
                .insertBefore(budget + ".onTeleport($5);");
    }
}
