/*
 * Simulates rain water running downhill over hard ground near the player, on the surface only.
 * Each frame, prepareFrame smooths the rain amount, starts a background build when the snapped
 * grid origin moves or the refresh timer expires, and uploads the finished grid into two float
 * textures. A build reads corner heights and tile hardness, then routes water from the highest
 * corner down to the lowest. The render thread then drives the GPU rain sim and refills small
 * uniform buffers. bind attaches those buffers and a per-draw Binder to shader programs that
 * declare gpRfTex, and the GLSL strings read the textures.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.CustomChain;
import com.torlenor.mod.client.graphics.terrain.DiagonalTiles;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.RawTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Rain water running off hard ground: a background thread routes a uniform
 * rain rate downhill over a 128x128 tile-corner grid around the player, the
 * result is uploaded as a float texture, and the terrain shader code in
 * {@link #GLSL} combines it with the GPU rain sim's state.
 *
 * <p>Surface layer only; the grid origin snaps to {@link #SNAP} tiles, so it
 * only rebuilds when the snapped origin moves or on a slow timer.</p>
 */
public final class RainFlow {
    private static final Logger logger = Logger.getLogger(RainFlow.class.getName());
    static final int SIZE = 128; // corner grid: 128x128 corners, 127x127 tiles
    private static final int SNAP = 4; // player snap in tiles: the grid origin only moves on these
    /**
     * Texture unit for the flow grid, which is sampled as gpRfTex. ensureTexture requires the GPU
     * to have more units than SIM_UNIT, so both this unit and SIM_UNIT exist.
     */
    private static final int TEXTURE_UNIT = 19;
    /**
     * Texture unit for the rain sim's state texture (gpRsTex), and the highest unit this class
     * uses.
     */
    private static final int SIM_UNIT = 20;

    private static final long REFRESH_NANOS = 3_000_000_000L; // background rebuild at most this often
    /**
     * After the log remap in route, an accumulation of 400 gives 1.0 and an accumulation of 20
     * gives about ln 21 / ln 401 ≈ 0.51.
     */
    private static final float ACC_FULL = 400.0f; // accumulation mapped to a full-strength flow (log scale)
    private static final float RISE_SECONDS = 8.0f; // pooled rain rises fast
    private static final float DRAIN_SECONDS = 25.0f; // pooled rain drains slow
    // gpRsParams.y: scales the sim's height gradient into the water surface normal
    private static final float BANK_EXAGGERATION = 14.0f;

    // shared shader helpers: flow grid sampler, hash noise and per-pixel hardness
    public static final String COMMON = "uniform sampler2D gpRfTex;\nuniform vec4 gpRfGrid = vec4(0.0);\nfloat _gpRfHash(vec2 c) {\n    uvec2 u = uvec2(ivec2(c) + ivec2(1048576));\n    uint h = u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ 0x5bd1e995u;\n    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;\n    return float(h >> 8) * (1.0 / 16777216.0);\n}\nvec3 _gpRfNoised(vec2 p) {\n    vec2 i = floor(p);\n    vec2 f = p - i;\n    vec2 u = f * f * (3.0 - 2.0 * f);\n    vec2 du = 6.0 * f * (1.0 - f);\n    float a = _gpRfHash(i);\n    float b = _gpRfHash(i + vec2(1.0, 0.0));\n    float c = _gpRfHash(i + vec2(0.0, 1.0));\n    float d = _gpRfHash(i + vec2(1.0, 1.0));\n    float k4 = a - b - c + d;\n    return vec3(a + (b - a) * u.x + (c - a) * u.y + k4 * u.x * u.y, du * (vec2(b - a, c - a) + k4 * u.yx));\n}\nfloat _gpRfS1(float dir, vec2 q) {\n    return dir < 1.5 ? q.x + q.y - 1.0 : (dir < 2.5 ? q.y - q.x : (dir < 3.5 ? 1.0 - q.x - q.y : q.x - q.y));\n}\nfloat _gpRfS2(float dir, vec2 q) {\n    return dir < 1.5 ? q.y - q.x : (dir < 2.5 ? q.x + q.y - 1.0 : (dir < 3.5 ? q.x - q.y : 1.0 - q.x - q.y));\n}\nfloat _gpRfLevel(float l) {\n    return l < 0.5 ? 0.0 : (l < 1.5 ? 0.55 : (l < 2.5 ? 0.8 : 1.0));\n}\nfloat _gpRfTileHard(ivec2 c, vec2 q, float k) {\n    float v = texelFetch(gpRfTex, c, 0).a - 1.0;\n    if (v < -0.5) return 0.0;\n    float road = mod(v, 4.0);\n    v = floor(v * 0.25);\n    float qa = mod(v, 4.0);\n    v = floor(v * 0.25);\n    float qb = mod(v, 4.0);\n    float dir = floor(v * 0.25);\n    float hr = _gpRfLevel(road);\n    if (dir < 0.5) return hr;\n    float w1 = smoothstep(-k, k, _gpRfS1(dir, q) * 0.70710678);\n    float w2 = smoothstep(-k, k, _gpRfS2(dir, q) * 0.70710678);\n    return mix(hr, mix(_gpRfLevel(qb), _gpRfLevel(qa), w2), w1);\n}\nfloat _gpRfHardness(vec2 t, int n) {\n    const float k = 0.12;\n    vec2 tp = t - 0.5;\n    vec2 ti = floor(tp);\n    vec2 tf = smoothstep(vec2(0.5 - k), vec2(0.5 + k), tp - ti);\n    float h = 0.0;\n    for (int i = 0; i < 4; i++) {\n        ivec2 o = ivec2(i & 1, i >> 1);\n        ivec2 c = ivec2(ti) + o;\n        if (c.x < 0 || c.y < 0 || c.x >= n - 1 || c.y >= n - 1) continue;\n        float w = (o.x == 1 ? tf.x : 1.0 - tf.x) * (o.y == 1 ? tf.y : 1.0 - tf.y);\n        if (w <= 0.0) continue;\n        h += _gpRfTileHard(c, clamp(t - vec2(c), 0.0, 1.0), k) * w;\n    }\n    return h;\n}\n";
    // the full rain flow shading: COMMON plus the sim sampling and gpRainFlow()
    public static final String GLSL = "uniform sampler2D gpRfTex;\nuniform vec4 gpRfGrid = vec4(0.0);\nfloat _gpRfHash(vec2 c) {\n    uvec2 u = uvec2(ivec2(c) + ivec2(1048576));\n    uint h = u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ 0x5bd1e995u;\n    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;\n    return float(h >> 8) * (1.0 / 16777216.0);\n}\nvec3 _gpRfNoised(vec2 p) {\n    vec2 i = floor(p);\n    vec2 f = p - i;\n    vec2 u = f * f * (3.0 - 2.0 * f);\n    vec2 du = 6.0 * f * (1.0 - f);\n    float a = _gpRfHash(i);\n    float b = _gpRfHash(i + vec2(1.0, 0.0));\n    float c = _gpRfHash(i + vec2(0.0, 1.0));\n    float d = _gpRfHash(i + vec2(1.0, 1.0));\n    float k4 = a - b - c + d;\n    return vec3(a + (b - a) * u.x + (c - a) * u.y + k4 * u.x * u.y, du * (vec2(b - a, c - a) + k4 * u.yx));\n}\nfloat _gpRfS1(float dir, vec2 q) {\n    return dir < 1.5 ? q.x + q.y - 1.0 : (dir < 2.5 ? q.y - q.x : (dir < 3.5 ? 1.0 - q.x - q.y : q.x - q.y));\n}\nfloat _gpRfS2(float dir, vec2 q) {\n    return dir < 1.5 ? q.y - q.x : (dir < 2.5 ? q.x + q.y - 1.0 : (dir < 3.5 ? q.x - q.y : 1.0 - q.x - q.y));\n}\nfloat _gpRfLevel(float l) {\n    return l < 0.5 ? 0.0 : (l < 1.5 ? 0.55 : (l < 2.5 ? 0.8 : 1.0));\n}\nfloat _gpRfTileHard(ivec2 c, vec2 q, float k) {\n    float v = texelFetch(gpRfTex, c, 0).a - 1.0;\n    if (v < -0.5) return 0.0;\n    float road = mod(v, 4.0);\n    v = floor(v * 0.25);\n    float qa = mod(v, 4.0);\n    v = floor(v * 0.25);\n    float qb = mod(v, 4.0);\n    float dir = floor(v * 0.25);\n    float hr = _gpRfLevel(road);\n    if (dir < 0.5) return hr;\n    float w1 = smoothstep(-k, k, _gpRfS1(dir, q) * 0.70710678);\n    float w2 = smoothstep(-k, k, _gpRfS2(dir, q) * 0.70710678);\n    return mix(hr, mix(_gpRfLevel(qb), _gpRfLevel(qa), w2), w1);\n}\nfloat _gpRfHardness(vec2 t, int n) {\n    const float k = 0.12;\n    vec2 tp = t - 0.5;\n    vec2 ti = floor(tp);\n    vec2 tf = smoothstep(vec2(0.5 - k), vec2(0.5 + k), tp - ti);\n    float h = 0.0;\n    for (int i = 0; i < 4; i++) {\n        ivec2 o = ivec2(i & 1, i >> 1);\n        ivec2 c = ivec2(ti) + o;\n        if (c.x < 0 || c.y < 0 || c.x >= n - 1 || c.y >= n - 1) continue;\n        float w = (o.x == 1 ? tf.x : 1.0 - tf.x) * (o.y == 1 ? tf.y : 1.0 - tf.y);\n        if (w <= 0.0) continue;\n        h += _gpRfTileHard(c, clamp(t - vec2(c), 0.0, 1.0), k) * w;\n    }\n    return h;\n}\nuniform vec4 gpRfParams = vec4(0.0, 1.0, 0.0, 0.0);\nuniform sampler2D gpRsTex;\nuniform vec4 gpRsGrid = vec4(0.0);\nuniform vec4 gpRsParams = vec4(0.0);\nvec3 _gpRfWave(vec2 aw, vec2 x, vec2 shift) {\n    vec2 q = aw * 5.0 + shift;\n    vec3 h = _gpRfNoised(q) * 2.0 + _gpRfNoised(q + x * 0.7) + _gpRfNoised(q - x * 0.7);\n    vec3 h2 = _gpRfNoised(aw * 11.0 + shift * 1.7 + vec2(5.3, 11.9));\n    return vec3((h.x * 0.25 - 0.5) + (h2.x - 0.5) * 0.35, h.yz * (0.25 * 5.0) + h2.yz * (0.35 * 11.0));\n}\nfloat gpRainFlow(vec3 wp, vec3 nrm, float flatness, float cav, float open, float foot, out vec3 N, out float rough, out float sheet, out float deep) {\n    N = vec3(0.0, 1.0, 0.0);\n    rough = 0.1;\n    sheet = 0.0;\n    deep = 0.0;\n    float steep = 1.0 - flatness;\n    if (open <= 0.0 || steep <= 0.0 || gpRfGrid.w < 0.5) return 0.0;\n    float dist = length(wp - playerpos.xyz);\n    float above = smoothstep(-0.05, 0.15, wp.y);\n    vec2 aw = wp.xz + gpRainOrigin.xy;\n    vec2 t = aw * 0.25 - gpRfGrid.xy;\n    int n = int(gpRfGrid.z + 0.5);\n    if (t.x < 1.0 || t.y < 1.0 || t.x >= float(n - 2) || t.y >= float(n - 2)) return 0.0;\n    float hard = _gpRfHardness(t, n);\n    if (hard <= 0.001) return 0.0;\n    float rainWet = clamp(gpRfParams.x, 0.0, 1.0) * hard * steep * above * open;\n    sheet = rainWet * 0.3 * (1.0 - smoothstep(150.0, 220.0, dist));\n    if (gpRsParams.x < 0.5) return 0.0;\n    vec2 g = (wp.xz - gpRsGrid.xy) / gpRsGrid.z - 0.5;\n    float gn = gpRsGrid.w;\n    if (g.x < 2.0 || g.y < 2.0 || g.x > gn - 3.0 || g.y > gn - 3.0) return 0.0;\n    float edge = smoothstep(0.0, 48.0, min(min(g.x - 2.0, g.y - 2.0), min(gn - 3.0 - g.x, gn - 3.0 - g.y)));\n    ivec2 i0 = ivec2(floor(g));\n    vec2 f = g - floor(g);\n    float hh[16];\n    for (int j = 0; j < 4; j++)\n        for (int i = 0; i < 4; i++)\n            hh[j * 4 + i] = texelFetch(gpRsTex, i0 + ivec2(i - 1, j - 1), 0).r;\n    vec4 s = mix(mix(texelFetch(gpRsTex, i0, 0), texelFetch(gpRsTex, i0 + ivec2(1, 0), 0), f.x),\n                 mix(texelFetch(gpRsTex, i0 + ivec2(0, 1), 0), texelFetch(gpRsTex, i0 + ivec2(1, 1), 0), f.x), f.y);\n    vec2 g5 = vec2(hh[6] - hh[4], hh[9] - hh[1]);\n    vec2 g6 = vec2(hh[7] - hh[5], hh[10] - hh[2]);\n    vec2 g9 = vec2(hh[10] - hh[8], hh[13] - hh[5]);\n    vec2 g10 = vec2(hh[11] - hh[9], hh[14] - hh[6]);\n    vec2 gh = mix(mix(g5, g6, f.x), mix(g9, g10, f.x), f.y) * (0.5 / gpRsGrid.z);\n    float mask = edge * above * steep * hard * open;\n    sheet = max(sheet, clamp(s.g, 0.0, 1.0) * 1.2 * mask);\n    float hmm = s.r * 1000.0;\n    float aaH = max(length(gh) * 1000.0 * foot, 0.02);\n    float sp0 = length(s.ba);\n    float thr = mix(0.38, 0.22, smoothstep(0.02, 0.08, sp0)) - 0.14 * smoothstep(0.15, 0.6, sp0);\n    float cover = smoothstep(thr - aaH * 0.5, thr + 0.12 + aaH * 0.5, hmm) * mask;\n    if (cover <= 0.001) return 0.0;\n    deep = smoothstep(0.3, 2.5, hmm);\n    vec3 m = mix(mix(texelFetch(gpRfTex, ivec2(floor(t)), 0).rgb, texelFetch(gpRfTex, ivec2(floor(t)) + ivec2(1, 0), 0).rgb, fract(t.x)),\n                 mix(texelFetch(gpRfTex, ivec2(floor(t)) + ivec2(0, 1), 0).rgb, texelFetch(gpRfTex, ivec2(floor(t)) + ivec2(1, 1), 0).rgb, fract(t.x)), fract(t.y));\n    vec3 ng = normalize(vec3(-m.g, 1.0, -m.b));\n    vec3 base = normalize(mix(normalize(nrm), ng, mix(0.55, 0.95, deep)));\n    vec3 pt = vec3(gh.x, 0.0, gh.y) * gpRsParams.y;\n    vec2 vel = s.ba;\n    float sp = length(vel);\n    float waveLod = 1.0 - smoothstep(0.012, 0.04, foot);\n    if (sp > 0.005 && waveLod > 0.0) {\n        vec2 d = vel / sp;\n        vec2 x = vec2(-d.y, d.x);\n        const float period = 1.2;\n        float tc = rainTime.x / period;\n        float ph0 = fract(tc);\n        float ph1 = fract(tc + 0.5);\n        float cy0 = floor(tc);\n        float cy1 = floor(tc + 0.5);\n        float w0 = 1.0 - abs(2.0 * ph0 - 1.0);\n        float w1 = 1.0 - w0;\n        vec3 wave = vec3(0.0);\n        if (w0 > 0.0) wave += w0 * _gpRfWave(aw - d * ((ph0 - 0.5) * sp * period), x, vec2(fract(cy0 * 0.7548777), fract(cy0 * 0.5698403)) * 23.0);\n        if (w1 > 0.0) wave += w1 * _gpRfWave(aw - d * ((ph1 - 0.5) * sp * period), x, vec2(fract(cy1 * 0.5698403), fract(cy1 * 0.7548777)) * 23.0 + vec2(9.1, 4.7));\n        wave *= inversesqrt(w0 * w0 + w1 * w1);\n        float amp = smoothstep(0.01, 0.2, sp) * (0.01 + 0.03 * deep) * waveLod;\n        pt += vec3(wave.y, 0.0, wave.z) * amp;\n    }\n    float rk = gpRainDrops.w * _gpPdRingLod(foot, dist) * 0.6;\n    if (rk > 0.0) {\n        float rr;\n        vec2 rs = gpRdRings(aw, rr) * rk;\n        pt += vec3(rs.x, 0.0, rs.y);\n    }\n    pt -= base * dot(pt, base);\n    N = normalize(base - pt);\n    rough = clamp(0.04 + 0.06 * clamp(rainIntensity.x, 0.0, 1.0) + 0.1 * (1.0 - waveLod), 0.04, 0.4);\n    return cover;\n}\n";

    /**
     * Created on first call and never replaced, so the texture handles, buffers and chained set
     * live for the whole session.
     */
    public static RainFlow getInstance() {
        if (instance == null) instance = new RainFlow();
        return instance;
    }

    private static RainFlow instance;

    // the built grid crossing the thread boundary
    private static final class Grid {
        /**
         * Tile coordinates of grid corner (0,0). They are copied into gridX0 and gridY0 only when
         * this grid is uploaded.
         */
        int x0, y0;
        float[] data; // SIZE*SIZE*4: x=accumulation, y/z=slope, w=1+tile code
        float[] heights; // SIZE*SIZE: terrain height per corner

    }

    /**
     * True while a build thread runs. The thread clears it in its finally block, so a failed build
     * still allows the next one.
     */
    private final AtomicBoolean building = new AtomicBoolean();
    /**
     * Grid handed from the build thread to the render thread; the atomic set and getAndSet make
     * the arrays visible to the reader. A second finished grid replaces one not yet taken.
     */
    private final AtomicReference<Grid> ready = new AtomicReference<>();

    /**
     * Zero means the texture is not yet created; bind and the Binder only chain and bind once it
     * is nonzero.
     */
    private int texture; // GL texture handle (flow grid), owned here, lives for the session
    private int heightTexture; // GL texture handle (terrain heights, R32F), paired with texture
    private Texture gridWrapper; // for the sim to bind the flow grid
    private Texture heightWrapper; // for the sim to bind the height grid
    /**
     * Incremented on each upload and passed to the sim's update together with the grid wrappers.
     */
    private int version;
    /**
     * Set once when texture creation fails and never cleared, so prepareFrame publishes the effect
     * as inactive for the rest of the session.
     */
    private boolean textureFailed;
    private boolean loggedFailure;
    private boolean loggedReady;

    private final FloatBuffer uploadBuffer = BufferUtil.newFloatBuffer(SIZE * SIZE * 4);
    private final FloatBuffer heightBuffer = BufferUtil.newFloatBuffer(SIZE * SIZE);

    // only published as active while this is true: the texture holds no data before the first upload
    private boolean hasData;
    /**
     * Origin of the uploaded grid. MIN_VALUE means nothing has been uploaded yet, and publish then
     * sends 0.
     */
    private int gridX0 = Integer.MIN_VALUE;
    private int gridY0 = Integer.MIN_VALUE;

    /**
     * Origin of the last requested build. It is compared with the new snapped origin each frame to
     * detect movement.
     */
    private int wantX0 = Integer.MIN_VALUE;
    private int wantY0 = Integer.MIN_VALUE;

    private long lastBuildNanos;
    private long lastFrameNanos;
    private float amount; // smoothed 0..1 water level
    private RainSim sim; // the GPU rain sim; fetched on first use, reused

    // per-frame shader constant buffers, re-filled in place
    private final FloatBuffer gridBuffer = BufferUtil.newFloatBuffer(4);   // gpRfGrid   = (x0, y0, size, active)
    private final FloatBuffer paramsBuffer = BufferUtil.newFloatBuffer(4); // gpRfParams = (amount, speed, 0, 0)
    private final FloatBuffer simGridBuffer = BufferUtil.newFloatBuffer(4);   // gpRsGrid   = (originX, originY, metresPerCell, cells)
    private final FloatBuffer simParamsBuffer = BufferUtil.newFloatBuffer(4); // gpRsParams = (active, gradient scale, 0, 0)
    private final Binder binder = new Binder();

    /**
     * Initial uniforms: flow grid inactive, speed 1, sim grid of 1024 cells at 0.035 m each (about
     * 35.8 m across), and the sim flagged off.
     */
    private RainFlow() {
        fill(gridBuffer, 0, 0, SIZE, 0);
        fill(paramsBuffer, 0, 1, 0, 0);
        fill(simGridBuffer, 0, 0, 0.035f, 1024.0f);
        fill(simParamsBuffer, 0, BANK_EXAGGERATION, 0, 0);
    }

    /**
     * Once per frame: updates the smoothed rain amount, kicks a background
     * rebuild when the snapped grid origin moves, uploads a finished grid,
     * drives the GPU rain sim and publishes the uniforms the shader reads.
     */
    public void prepareFrame(World world) {
        // Without a world, or after texture creation has failed, the shader sees the inactive flag
        // and gpRainFlow returns 0 early.
        if (world == null || textureFailed) {
            publish(false, false);
            return;
        }
        try {
            long now = System.nanoTime();
            // The first frame gets dt 0. Long pauses are capped at 0.5 s, so a stall cannot drain
            // or fill the water in one step.
            float dt = lastFrameNanos == 0 ? 0 : Math.min(((now - lastFrameNanos) / 1_000_000_000f), 0.5f);
            lastFrameNanos = now;

            updateAmount(world, dt);

            // Only non-negative player layers count as surface.
            boolean surface = world.getPlayerLayer() >= 0;
            // Builds keep running while water remains, rain is present, or the sim is still
            // draining after the rain stopped.
            boolean wanted = surface && (amount > 0.0f || RainState.presence() > 0 || sim != null && sim.running());
            if (wanted) {
                // floorDiv keeps the snap correct for negative tiles. Tile 130 gives 32·4 − 64 =
                // 64, and tile −3 gives −1·4 − 64 = −68, so the player sits near the middle of the
                // 128-corner grid.
                int ox = Math.floorDiv(world.getPlayerCurrentTileX(), SNAP) * SNAP - SIZE / 2;
                int oy = Math.floorDiv(world.getPlayerCurrentTileY(), SNAP) * SNAP - SIZE / 2;
                boolean moved = ox != wantX0 || oy != wantY0;
                // rebuild when the snapped origin moves, otherwise at most every REFRESH_NANOS
                if ((moved || now - lastBuildNanos > REFRESH_NANOS) && building.compareAndSet(false, true)) {
                    wantX0 = ox;
                    wantY0 = oy;
                    lastBuildNanos = now;
                    startBuild(world, ox, oy);
                }
            }

            // getAndSet(null) takes each finished grid exactly once. If the upload fails, that
            // grid is dropped.
            Grid g = ready.getAndSet(null);
            if (g != null && upload(g)) {
                gridX0 = g.x0;
                gridY0 = g.y0;
                hasData = true;
                version++;
                if (!loggedReady) {
                    loggedReady = true;
                    logger.info("RainFlow: runoff grid ready (" + SIZE + "x" + SIZE + " tile corners)");
                }
            }
            // The shader only sees the grid as active once real data has been uploaded, since the
            // texture starts without contents.
            publish(surface && hasData, false);

            boolean simActive = false;
            // The sim runs only with uploaded data, and only while there is water or it is still
            // running, which lets it drain after the amount reaches 0.
            if (surface && hasData && (amount > 0.0f || sim != null && sim.running())) {
                if (sim == null) sim = RainSim.getInstance();
                if (sim != null) {
                    NearTerrainDataBuffer near = world.getNearTerrainBuffer();
                    // Ground height under the player's tile; 0 when no near-terrain buffer exists.
                    float ground = near != null ? near.getHeight(world.getPlayerCurrentTileX(), world.getPlayerCurrentTileY()) : 0.0f;
                    sim.update(dt, amount, world.getPlayerPosX(), world.getPlayerPosY(), ground,
                            gridWrapper, heightWrapper, gridBuffer, version);
                    simActive = sim.running();
                }
            }
            if (simActive) {
                // the sim grid is placed relative to the render origin
                fill(simGridBuffer,
                        (float) (sim.originX() * (double) 0.035f - world.getRenderOriginX()),
                        (float) (sim.originY() * (double) 0.035f - world.getRenderOriginY()),
                        0.035f, 1024.0f);
            }
            // gpRsParams.x is the shader's sim switch; below 0.5, gpRainFlow stops after the
            // sheen.
            fill(simParamsBuffer, simActive ? 1 : 0, BANK_EXAGGERATION, 0, 0);
        } catch (Throwable t) {
            // Any failure in a frame turns both the grid and the sim off for that frame. Only the
            // first failure is logged, so a repeating error does not flood the log.
            publish(false, true);
            if (!loggedFailure) {
                loggedFailure = true;
                logger.severe("RainFlow: frame update failed: " + t);
            }
        }
    }

    // Winter keeps no water; otherwise the amount rises fast toward the rain
    // target and drains slowly once the rain stops.
    private void updateAmount(World world, float dt) {
        // Rain target: intensity 0.5 at full presence gives min(1, 0.3 + 0.7) = 1.0, and intensity
        // 0.2 gives 0.58 × presence. While rain is settling, the amount jumps to the target at
        // once.
        boolean winter = world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER;
        float presence = RainState.presence();
        float target = winter || presence <= 0.0f ? 0.0f : Math.min(1.0f, 0.3f + 1.4f * RainState.intensity()) * presence;
        if (winter) amount = 0.0f;
        else if (presence > 0.0f && RainState.settling()) amount = target; // rain is settling: fill now
        else if (target > amount) amount = Math.min(target, amount + (target - amount) * (1 - (float) Math.exp(-dt / RISE_SECONDS)) + dt * 0.002f);
        else amount = Math.max(target, amount - dt / DRAIN_SECONDS);
    }

    /**
     * Each build gets its own daemon thread, so a build still running cannot keep the JVM alive at
     * exit. A failed build leaves ready untouched, and the previous grid stays on screen.
     */
    private void startBuild(World world, int x0, int y0) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ready.set(build(world, x0, y0));
                } catch (Throwable e) {
                    logger.warning("RainFlow: grid build failed: " + e);
                } finally {
                    building.set(false);
                }
            }
        }, "RainFlow grid");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The active flag also requires a created texture. The flow speed setting is clamped to at
     * least 0. simOff is used only on the failure path and switches the sim uniform off.
     */
    private void publish(boolean active, boolean simOff) {
        fill(gridBuffer, gridX0 == Integer.MIN_VALUE ? 0 : gridX0, gridY0 == Integer.MIN_VALUE ? 0 : gridY0, SIZE,
                active && texture != 0 ? 1 : 0);
        fill(paramsBuffer, amount, Math.max(0, SkloGraphics.rainFlowSpeed), 0, 0);
        if (simOff) fill(simParamsBuffer, 0, BANK_EXAGGERATION, 0, 0);
    }

    // ---- the model ----------------------------------------------------------

    // hardness tier of a tile: 3 stone, 2 planks, 1 gravel, 0 permeable
    static int hardness(Tiles.Tile tile) {
        if (tile == null) return 0;
        switch (tile) {
            case TILE_ROCK:
            case TILE_CLIFF:
            case TILE_COBBLESTONE:
            case TILE_COBBLESTONE_ROUND:
            case TILE_COBBLESTONE_ROUGH:
            case TILE_STONE_SLABS:
            case TILE_MARBLE_SLABS:
            case TILE_MARBLE_BRICKS:
            case TILE_SLATE_SLABS:
            case TILE_SLATE_BRICKS:
            case TILE_SANDSTONE_SLABS:
            case TILE_SANDSTONE_BRICKS:
            case TILE_POTTERY_BRICKS:
                return 3;
            case TILE_PLANKS:
            case TILE_PLANKS_TARRED:
                return 2;
            case TILE_GRAVEL:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * The same values appear in _gpRfLevel in the shader, so both must change together.
     */
    private static final float[] LEVEL = {0.0f, 0.55f, 0.80f, 1.0f}; // hardness level by tier
    // the 8 neighbours: 4 cardinal, then 4 diagonal
    private static final int[] NDX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] NDY = {0, 0, 1, -1, 1, -1, 1, -1};
    /**
     * Distance to each neighbour in tiles; diagonals are √2.
     */
    private static final float[] NDIST = {1, 1, 1, 1, 1.4142135f, 1.4142135f, 1.4142135f, 1.4142135f};
    /**
     * Weight per direction: 0.5 for cardinal neighbours and 0.5/√2 for diagonal ones, so diagonal
     * neighbours receive less water.
     */
    private static final float[] NLEN = {0.5f, 0.5f, 0.5f, 0.5f, 0.35355338f, 0.35355338f, 0.35355338f, 0.35355338f};
    // per tile: hardness(tile) + 4*hardness(quarter a) + 16*hardness(quarter b) + 64*dir

    /**
     * Builds the tile-corner grid on the background thread: corner heights
     * and per-tile hardness codes from the near terrain, then the routing.
     */
    static Grid build(World world, int x0, int y0) {
        // If there is no near-terrain buffer, the grid comes back all zero. Alpha 0 means no tile,
        // so the shader computes hardness 0 and shows no water.
        Grid g = new Grid();
        g.x0 = x0;
        g.y0 = y0;
        g.data = new float[SIZE * SIZE * 4];
        g.heights = new float[SIZE * SIZE];
        NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
        if (buffer == null) return g;

        final int n = SIZE;
        float[] h = new float[n * n];
        boolean[] ok = new boolean[n * n];
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++) {
                float v = buffer.getHeight(x0 + i, y0 + j);
                h[j * n + i] = v;
                ok[j * n + i] = v != -1.0f; // -1 marks a corner without data
            }

        // A diagonal tile splits into two quarters along its direction (0 none,
        // 1..4 the split); each quarter's type carries its own hardness.
        int[] code = new int[n * n];
        // Code −1 marks an unreadable tile; route skips it, and its .a stays 0.
        Arrays.fill(code, -1);
        for (int j = 0; j < n - 1; j++)
            for (int i = 0; i < n - 1; i++) {
                try {
                    int x = x0 + i, y = y0 + j; // tile (i,j) spans its four corners
                    Tiles.Tile tile = buffer.getTileType(x, y);
                    // dir comes from DiagonalTiles and ranges from 0 to 4. Quarter types are read
                    // only for split tiles, otherwise both quarters stay at tier 0.
                    int qa = 0, qb = 0, dir = DiagonalTiles.direction(tile, buffer.getData(x, y));
                    if (dir != 0) {
                        qa = hardness(DiagonalTiles.quarterType(buffer, x, y, dir, 1));
                        qb = hardness(DiagonalTiles.quarterType(buffer, x, y, dir, 2));
                    }
                    // Example: rock (3) split with direction 1, quarter a planks (2), quarter b
                    // permeable (0) gives 3 + 8 + 0 + 64 = 75. route unpacks this as 75&3 = 3,
                    // (75>>2)&3 = 2, (75>>4)&3 = 0 and 75>>6 = 1.
                    code[j * n + i] = hardness(tile) + 4 * qa + 16 * qb + 64 * dir;
                } catch (Throwable ignored) { // an unreadable tile keeps code -1
                }
            }

        // The height array goes to the R32F texture as it is, including the −1 values where
        // corners have no data.
        g.data = route(n, h, ok, code);
        g.heights = h;
        return g;
    }

    /**
     * The flow routing: builds the RGBA texture data for the terrain shader —
     * log-scaled accumulation, corner slopes and the tile codes.
     */
    static float[] route(int n, float[] h, boolean[] ok, int[] code) {
        // Filled with zeros, so corners without data keep 0 accumulation, 0 slope and alpha 0.
        float[] data = new float[n * n * 4];

        // hardness per tile, then averaged onto each corner from its four tiles
        float[] tileHard = new float[n * n];
        boolean[] tileOk = new boolean[n * n];
        for (int j = 0; j < n - 1; j++)
            for (int i = 0; i < n - 1; i++) {
                int k = j * n + i;
                int c = code[k];
                if (c < 0) continue;
                // A tile counts only when all four of its corners have heights.
                if (!ok[k] || !ok[k + 1] || !ok[k + n] || !ok[k + n + 1]) continue;
                int road = c & 3;
                int qa = (c >> 2) & 3;
                int qb = (c >> 4) & 3;
                int dir = c >> 6;
                tileOk[k] = true;
                // With code 75, road 1.0 and quarters 0.8 and 0.0 give 0.5 + 0.25·0.8 = 0.7. A
                // split tile weights its road level by half and each quarter by a quarter.
                tileHard[k] = dir == 0
                        ? LEVEL[road]
                        : 0.5f * LEVEL[road] + 0.25f * (LEVEL[qa] + LEVEL[qb]);
                data[k * 4 + 3] = 1 + c; // .a = tile code + 1, 0 = no tile
            }
        float[] cornerHard = new float[n * n];
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                if (!ok[k]) continue;
                float sum = 0;
                int cnt = 0;
                for (int t = 0; t < 4; t++) {
                    // The tiles touching corner (i,j) are (i,j), (i−1,j), (i,j−1) and (i−1,j−1);
                    // tiles outside the grid or not valid are left out of the average.
                    int ti = i - (t & 1), tj = j - (t >> 1); // the four tiles touching this corner
                    if (ti < 0 || tj < 0 || ti >= n - 1 || tj >= n - 1) continue;
                    int tk = tj * n + ti;
                    if (tileOk[tk]) { sum += tileHard[tk]; cnt++; }
                }
                // A corner with no valid tile around it counts as permeable.
                cornerHard[k] = cnt > 0 ? sum / cnt : 0;
                // terrain slope per metre
                data[k * 4 + 1] = slope(h, ok, n, i, j, 1, 0); // x
                data[k * 4 + 2] = slope(h, ok, n, i, j, 0, 1); // y
            }

        // corners sorted by height: the float bits are made to sort like the
        // floats, the corner index rides in the low 32 bits
        int count = 0;
        long[] order = new long[n * n];
        for (int k = 0; k < n * n; k++) {
            if (!ok[k]) continue;
            int bits = Float.floatToIntBits(h[k]);
            // For a negative float, bits >> 31 is all ones, and masking it to 31 bits flips only
            // the magnitude bits. For example, −2.0f becomes 0xBFFFFFFF and −1.0f becomes
            // 0xC07FFFFF, so the more negative value compares smaller. Positive floats are
            // unchanged. The sign bit then orders negatives below positives when compared as
            // longs.
            order[count++] = ((long) (bits ^ (bits >> 31 & 0x7fffffff)) << 32) | (k & 0xffffffffL);
        }
        Arrays.sort(order, 0, count); // ascending by height

        float[] acc = new float[n * n];
        // Starting water: 1.0 on fully hard corners and 0.15 on permeable ones.
        for (int k = 0; k < n * n; k++)
            if (ok[k]) acc[k] = 0.15f + 0.85f * cornerHard[k]; // hard ground sheds more of its rain

        // From the highest corner down, each corner passes its water to its
        // lower neighbours, weighted by the drop per distance.
        float[] w = new float[8];
        // Walking from the highest corner to the lowest means every uphill contributor has already
        // added its water before a corner passes its own on. Corners at equal height have a drop
        // of 0 and exchange nothing.
        for (int o = count - 1; o >= 0; o--) {
            // The cast to int keeps the low 32 bits, which hold the corner index.
            int k = (int) order[o];
            int i = k % n, j = k / n;
            float total = 0;
            for (int d = 0; d < 8; d++) {
                w[d] = 0;
                int ni = i + NDX[d], nj = j + NDY[d];
                if (ni < 0 || nj < 0 || ni >= n || nj >= n) continue;
                int nk = nj * n + ni;
                if (!ok[nk]) continue;
                float drop = h[k] - h[nk];
                if (drop <= 0) continue;
                // Drop per metre (tiles are 4 m), raised to the power 1.1. A 2 m drop to a
                // cardinal neighbour gives 0.5^1.1 × 0.5 ≈ 0.233. The same drop to a diagonal
                // neighbour gives about 0.354^1.1 × 0.354 ≈ 0.113.
                w[d] = (float) Math.pow(drop / (4.0f * NDIST[d]), 1.1) * NLEN[d];
                total += w[d];
            }
            if (total <= 0) continue; // pit / flat: keeps its water
            // Dividing by total makes the weights sum to 1, so a corner passes on acc × (0.5 +
            // 0.5·hardness). That is half of its water on permeable ground and all of it on stone.
            // acc[k] itself is not reduced, so it records all the water that reached the corner.
            float out = acc[k] * (0.5f + 0.5f * cornerHard[k]) / total; // harder corners pass on more
            for (int d = 0; d < 8; d++) {
                if (w[d] > 0) acc[(j + NDY[d]) * n + i + NDX[d]] += out * w[d];
            }
        }

        // log remap: ACC_FULL maps to full strength
        final float logNorm = 1.0f / (float) Math.log(1.0 + ACC_FULL);
        for (int k = 0; k < n * n; k++) {
            if (!ok[k]) continue;
            float accV = acc[k];
            data[k * 4] = Math.min(1.0f, (float) Math.log(1.0 + accV) * logNorm);
        }
        return data;
    }

    // Terrain slope (dh/dm) along a grid axis, tiles 4 m apart: central
    // difference, one-sided at the edges, 0 with no data.
    private static float slope(float[] h, boolean[] ok, int n, int i, int j, int di, int dj) {
        int k = j * n + i;
        int ai = i + di, aj = j + dj, bi = i - di, bj = j - dj;
        // di and dj are never negative, so the a side needs only an upper bound check and the b
        // side only a lower bound check.
        boolean a = ai < n && aj < n && ok[aj * n + ai];
        boolean b = bi >= 0 && bj >= 0 && ok[bj * n + bi];
        // Central difference across two tiles (8 m): heights 10 and 12 on either side give 2/8 =
        // 0.25.
        if (a && b) return (h[aj * n + ai] - h[bj * n + bi]) / 8.0f;
        if (a) return (h[aj * n + ai] - h[k]) / 4.0f;
        if (b) return (h[k] - h[bj * n + bi]) / 4.0f;
        return 0;
    }

    // ---- GPU texture --------------------------------------------------------

    private boolean upload(Grid g) {
        // Returns false only when the textures are unavailable; prepareFrame then keeps the
        // previous grid state.
        if (!ensureTexture()) return false;
        uploadBuffer.clear();
        uploadBuffer.put(g.data);
        uploadBuffer.flip();
        // restore the caller's texture binding afterwards
        int prevTex = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, texture);
        org.lwjgl.opengl.GL11.glTexSubImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE,
                org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_FLOAT, uploadBuffer);

        heightBuffer.clear();
        heightBuffer.put(g.heights);
        heightBuffer.flip();
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, heightTexture);
        org.lwjgl.opengl.GL11.glTexSubImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE,
                org.lwjgl.opengl.GL11.GL_RED, org.lwjgl.opengl.GL11.GL_FLOAT, heightBuffer);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, prevTex);
        return true;
    }

    private boolean ensureTexture() {
        if (texture != 0) return true;
        if (textureFailed) return false;
        try {
            // The sim's state texture is bound on unit 20, so a GPU that reports 20 or fewer units
            // fails permanently instead of binding out of range.
            int units = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
            if (units <= SIM_UNIT)
                throw new IllegalStateException("needs texture unit " + SIM_UNIT + ", the GPU has " + units);
            // At most 16 stale errors are cleared; glGetError returns one flag per call.
            for (int i = 0; i < 16 && org.lwjgl.opengl.GL11.glGetError() != org.lwjgl.opengl.GL11.GL_NO_ERROR; i++) {
                // drain earlier errors so the check below only sees ours
            }

            int prevTex = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);

            // the flow grid: RGBA32F, one texel per corner
            int id = newTexture(org.lwjgl.opengl.GL30.GL_RGBA32F, org.lwjgl.opengl.GL11.GL_RGBA);
            // terrain heights: one float per corner (R32F)
            int hid = newTexture(org.lwjgl.opengl.GL30.GL_R32F, org.lwjgl.opengl.GL11.GL_RED);

            org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, prevTex);
            // One error check covers both texture creations. On error both are deleted, and the
            // catch block sets textureFailed.
            int err = org.lwjgl.opengl.GL11.glGetError();
            if (err != org.lwjgl.opengl.GL11.GL_NO_ERROR) {
                org.lwjgl.opengl.GL11.glDeleteTextures(id);
                org.lwjgl.opengl.GL11.glDeleteTextures(hid);
                throw new IllegalStateException("GL error " + err);
            }
            texture = id;
            heightTexture = hid;
            // Wraps the GL handles as Texture objects that the sim's update receives.
            gridWrapper = new com.torrodex.client.resources.textures.RawTexture(
                    id, new com.torrodex.client.resources.textures.PreProcessedTextureData(
                            new byte[SIZE * SIZE], SIZE, SIZE, false));
            heightWrapper = new com.torrodex.client.resources.textures.RawTexture(
                    hid, new com.torrodex.client.resources.textures.PreProcessedTextureData(
                            new byte[SIZE * SIZE], SIZE, SIZE, false));
            return true;
        } catch (Throwable t) {
            textureFailed = true;
            logger.severe("RainFlow: texture creation failed, running rain water off: " + t);
            return false;
        }
    }

    // A 128x128 float texture: nearest filtering, clamped edges, no mipmaps.
    private static int newTexture(int internalFormat, int format) {
        int id = org.lwjgl.opengl.GL11.glGenTextures();
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, id);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_NEAREST);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_NEAREST);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL, 0);
        // A null buffer allocates storage without contents; hasData stays false until the first
        // upload fills it.
        org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, internalFormat, SIZE, SIZE, 0,
                format, org.lwjgl.opengl.GL11.GL_FLOAT, (java.nio.FloatBuffer) null);
        return id;
    }

    /**
     * Binds the rain flow uniforms of a primitive's program and splices our
     * binder into the primitive's custom chain once.
     */
    public void bind(Primitive p) {
        // A primitive without a program or bindings cannot take uniforms, so it is left unchanged.
        if (p == null || p.program == null || p.bindings == null) return;
        Program program = p.program;
        ProgramBindings bindings = p.bindings;

        Uniform sampler = program.getUniformByName("gpRfTex");
        if (sampler == null) return; // program without rain flow: nothing to bind

        // Samplers point at fixed units; the Binder puts the actual textures on those units before
        // each draw.
        bindings.bindUniformSampler(sampler.getLocation(), TEXTURE_UNIT);
        Uniform grid = program.getUniformByName("gpRfGrid");
        if (grid != null) bindings.bindUniformFloat(grid, gridBuffer);
        Uniform params = program.getUniformByName("gpRfParams");
        if (params != null) bindings.bindUniformFloat(params, paramsBuffer);

        // the GPU rain sim
        Uniform simSampler = program.getUniformByName("gpRsTex");
        if (simSampler != null) bindings.bindUniformSampler(simSampler.getLocation(), SIM_UNIT);
        Uniform simGrid = program.getUniformByName("gpRsGrid");
        if (simGrid != null) bindings.bindUniformFloat(simGrid, simGridBuffer);
        Uniform simParams = program.getUniformByName("gpRsParams");
        if (simParams != null) bindings.bindUniformFloat(simParams, simParamsBuffer);

        // Chaining waits until the texture exists, so a later bind call on the same primitive
        // chains it then. A primitive whose custom hook is already the binder is left as it is.
        if (texture == 0 || p.custom == binder) return;
        // The identity set is shared across calls, so it is guarded. Only chains built here are
        // recorded, which stops a chain from being wrapped again.
        synchronized (chained) {
            if (chained.contains(p.custom)) return;
            Primitive.CustomPrimitive c = CustomChain.chain(p.custom, binder);
            chained.add(c);
            p.custom = c;
        }
    }

    // the chains already built, so a primitive is chained only once
    private final Set<Primitive.CustomPrimitive> chained = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Reads texture and sim at draw time, so the handles current at each draw are the ones bound.
     */
    private final class Binder implements Primitive.CustomPrimitive {
        // every draw binds both textures on their units and unbinds them after
        @Override
        public void preRender(Primitive p) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + TEXTURE_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + SIM_UNIT);
            // When the sim is not running, unit 20 is left empty. The shader then stops reading
            // gpRsTex because gpRsParams.x is 0.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, sim != null && sim.running()
                    ? sim.stateTexture().getId() : 0);
            // The active unit is returned to unit 0 so later binds in the draw go to the unit
            // other code expects.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }

        @Override
        public void postRender(Primitive p) {
            // Both units are cleared after the draw so these textures do not stay bound for
            // unrelated draws.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + TEXTURE_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + SIM_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }
    }

    private static void fill(FloatBuffer buffer, float x, float y, float z, float w) {
        // clear resets the position to 0. After the four puts, rewind moves back to 0 with the
        // limit left at capacity 4, so readers see all four values.
        buffer.clear();
        buffer.put(x).put(y).put(z).put(w);
        buffer.rewind();
    }
}
