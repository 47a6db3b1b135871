/*
 * Keeps a snapped 352×352-tile window of grass style, height, flower and diagonal data around the
 * camera, plus a coarse whole-map grass grid, and feeds both to the ground shaders as textures and
 * uniform blocks. updateGL runs once per frame on the render thread. Its refresh and
 * refreshDistant steps each start at most one worker thread, which builds plain arrays and hands
 * the result back through an AtomicReference, so only the render thread ever touches GL. Each
 * uploaded Grid is also published in the volatile current field, which gridHeight and hasFlowers
 * read without locking. attach records the primitives whose bindings bindAll updates every frame.
 * Any throwable in the per-frame path sets failed, which turns every entry point into a no-op for
 * the rest of the run.
 */
package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement;
import com.torrodex.client.game.DistantTerrainDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.RawTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.GrassData;
import com.torrodex.mesh.Tiles;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * What's under the grass. Two tiers:
 *
 * <ul>
 *   <li><b>Nearby</b> (a 352-tile follow window, 176 each way) — a tile-style grid plus a
 *       corner-height grid, used to blend the grass field onto the ground where the terrain
 *       style is grass.</li>
 *   <li><b>Distant</b> (a fixed 512-cell grid over the whole map, refreshed rarely) — one
 *       downsampled style cell per 64 m, used past the nearby grid.</li>
 * </ul>
 *
 * Grids are snapped to coarse steps so the texels the shader blends against stay still as the
 * player walks, rebuilt on a worker thread, and bound on sampler units 5 and 6 for every ground
 * program that has been attached.
 */
public final class GrassGround {
    private static final Logger logger = Logger.getLogger(GrassGround.class.getName());

    /**
     * Texture slot and sampler unit of the near style grid. attach writes primitive.texture[5] and
     * bindAll binds gpgGroundTex with the literal 5, so changing this constant alone changes
     * neither.
     */
    public static final int UNIT = 5;

    /**
     * Same value as DIST_UNIT. Within this class only the distant texture is placed in slot 6; the
     * height texture is only handed out through heightTexture().
     */
    public static final int HEIGHT_UNIT = 6;

    /** Tiles in the nearby grid's follow window. */
    public static final int GRID = 352;

    /** Tiles from the grid centre that are read from the near terrain buffer. */
    private static final int NEAR_TILES = 120;

    /** Half {@link #GRID}: the grid spans [x0 - HALF, x0 + HALF). */
    private static final int HALF = 176;

    /** Tiles the grid may slide between rebuilds, so texels stay put while the player walks. */
    private static final int SNAP = 8;

    /** GRID + 1: corner count per side of the height grid. */
    private static final int CORNERS = GRID + 1;

    /** GL_R32F. */
    private static final int GL_R32F = 33326;

    /**
     * Single-channel upload format shared by the R32F height texture and the R8 distant grid.
     */
    private static final int GL_RED = 6403;

    /** GL_R8 - a single-channel byte. */
    private static final int GL_R8 = 33321;

    /** Cells per side of the whole-map grid behind the infinite grass ground. */
    public static final int DIST = 512;

    /** World metres per distant cell. */
    public static final int DIST_CELL = 64;

    /**
     * Slot of the distant grid. attach writes texture[6] and bindAll binds gpgDistTex to the
     * literal 6, matching this value.
     */
    public static final int DIST_UNIT = 6;

    /** Refresh the distant grid at most this often (on a worker thread). */
    private static final long DIST_REFRESH_MS = 15_000L;

    /**
     * Uniform declarations injected above {@code main()} in every ground program. The samplers
     * are bound to units 5 and 6, where {@link #attach} places the style and distant textures.
     */
    public static final String FRAGMENT_UNIFORMS =
            "uniform sampler2D gpgGroundTex;\n"
                    + "uniform sampler2D gpgDistTex;\n"
                    + "uniform vec4 gpgG;\n"
                    + "uniform vec4 gpgGC;\n"
                    + "uniform vec4 gpgA;\n"
                    + "uniform vec4 gpgB;\n"
                    + "uniform vec4 gpgD;\n"
                    + "uniform vec4 gpgE;\n";

    /**
     * Body injected into each ground program's fragment shader: blends the grass field colour
     * onto {@code DiffuseOut} where the near or distant grid says grass, tilts {@code NormalOut}
     * toward up and damps {@code sse}. Expects {@code _worldpos}, {@code playerpos},
     * {@code NormalOut}, {@code DiffuseOut}, {@code sse} and the gpg helper functions in scope.
     */
    public static final String FRAGMENT_BLEND =
            "    if (gpgG.z > 0.0) {\n"
                    + "        vec2 _ggRel = _worldpos.xz - playerpos.xz;\n"
                    + "        float _ggD = length(_worldpos - playerpos.xyz);\n"
                    + "        float _ggWin = gpgS.x;\n"
                    + "        float _ggW = max(smoothstep(30.0, 90.0, _ggD), _ggWin + 0.6 * gpgS.w) * smoothstep(-0.6, 0.0, _worldpos.y) * gpgG.z;\n"
                    + "        if (_ggW > 0.001) {\n"
                    + "            vec2 _ggAbs = _ggRel + gpgGC.xy;\n"
                    + "            float _ggNearW = gpgGC.z * (1.0 - smoothstep(gpgG.w * 0.8, gpgG.w, max(abs(_ggRel.x), abs(_ggRel.y))));\n"
                    + "            float _ggGust = gpgGustAt(_ggAbs);\n"
                    + "            vec3 _ggCol = vec3(0.0);\n"
                    + "            float _ggCov = 0.0;\n"
                    + "            if (_ggNearW > 0.0) {\n"
                    // Near grid: four style texel taps blended bilinearly; taps outside the grid
                    // are skipped.
                    + "                vec2 _ggTp = _ggAbs * 0.25 - 0.5;\n"
                    + "                vec2 _ggTi = floor(_ggTp);\n"
                    // The blend between taps widens with distance.
                    + "                float _ggK = mix(0.1, 0.5, smoothstep(10.0, 60.0, _ggD));\n"
                    + "                vec2 _ggTf = smoothstep(vec2(0.5 - _ggK), vec2(0.5 + _ggK), _ggTp - _ggTi);\n"
                    + "                ivec2 _ggBase = ivec2(_ggTi - gpgG.xy);\n"
                    + "                for (int _ggI = 0; _ggI < 4; _ggI++) {\n"
                    + "                    ivec2 _ggO = ivec2(_ggI & 1, _ggI >> 1);\n"
                    + "                    ivec2 _ggC = _ggBase + _ggO;\n"
                    + "                    if (_ggC.x < 0 || _ggC.y < 0 || _ggC.x >= 352 || _ggC.y >= 352) continue;\n"
                    + "                    vec4 _ggT = texelFetch(gpgGroundTex, _ggC, 0);\n"
                    + "                    float _ggS = floor(_ggT.r * 255.0 + 0.5);\n"
                    + "                    float _ggDg = floor(_ggT.a * 255.0 + 0.5);\n"
                    + "                    float _ggB = (_ggO.x == 1 ? _ggTf.x : 1.0 - _ggTf.x) * (_ggO.y == 1 ? _ggTf.y : 1.0 - _ggTf.y) * _ggNearW;\n"
                    + "                    if (_ggDg < 0.5) {\n"
                    + "                        if (_ggS < 0.5 || _ggS > 8.5) continue;\n"
                    + "                        _ggCol += gpgFieldColor(_ggS, _ggAbs, _ggGust) * _ggB;\n"
                    + "                        _ggCov += _ggB;\n"
                    + "                    } else {\n"
                    + "                        vec2 _ggQ = clamp(_ggAbs * 0.25 - vec2(_ggC) - gpgG.xy, 0.0, 1.0);\n"
                    + "                        float _ggDir = mod(_ggDg, 8.0);\n"
                    // Diagonal tiles split the tap's weight between their two styles along the
                    // tile's diagonal lines.
                    + "                        float _ggW1 = smoothstep(-_ggK, _ggK, gpgDiagS1(_ggDir, _ggQ) * 0.70710678);\n"
                    + "                        float _ggW2 = smoothstep(-_ggK, _ggK, gpgDiagS2(_ggDir, _ggQ) * 0.70710678);\n"
                    + "                        float _ggSB = floor(_ggDg / 8.0);\n"
                    + "                        if (_ggS > 0.5 && _ggS < 8.5) {\n"
                    + "                            float _ggBa = _ggB * _ggW1 * _ggW2;\n"
                    + "                            _ggCol += gpgFieldColor(_ggS, _ggAbs, _ggGust) * _ggBa;\n"
                    + "                            _ggCov += _ggBa;\n"
                    + "                        }\n"
                    + "                        if (_ggSB > 0.5 && _ggSB < 8.5) {\n"
                    + "                            float _ggBb = _ggB * _ggW1 * (1.0 - _ggW2);\n"
                    + "                            _ggCol += gpgFieldColor(_ggSB, _ggAbs, _ggGust) * _ggBb;\n"
                    + "                            _ggCov += _ggBb;\n"
                    + "                        }\n"
                    + "                    }\n"
                    + "                }\n"
                    + "            }\n"
                    + "            if (_ggNearW < 1.0) {\n"
                    // Beyond the near grid: bilinear over the distant grid's 64 m cells,
                    // wrapping at 512 cells. Only cells that carry grass are taken.
                    + "                vec2 _ggTp = _ggAbs * (1.0 / 64.0) - 0.5;\n"
                    + "                vec2 _ggTi = floor(_ggTp);\n"
                    + "                vec2 _ggTf = _ggTp - _ggTi;\n"
                    + "                for (int _ggI = 0; _ggI < 4; _ggI++) {\n"
                    + "                    ivec2 _ggO = ivec2(_ggI & 1, _ggI >> 1);\n"
                    + "                    ivec2 _ggC = (ivec2(_ggTi) + _ggO) & ivec2(511);\n"
                    + "                    float _ggS = floor(texelFetch(gpgDistTex, _ggC, 0).r * 255.0 + 0.5);\n"
                    + "                    if (_ggS < 0.5 || _ggS > 8.5) continue;\n"
                    + "                    float _ggB = (_ggO.x == 1 ? _ggTf.x : 1.0 - _ggTf.x) * (_ggO.y == 1 ? _ggTf.y : 1.0 - _ggTf.y) * (1.0 - _ggNearW);\n"
                    + "                    _ggCol += gpgFieldColor(_ggS, _ggAbs, _ggGust) * _ggB;\n"
                    + "                    _ggCov += _ggB;\n"
                    + "                }\n"
                    + "            }\n"
                    + "            if (_ggCov > 0.001) {\n"
                    + "                vec3 _ggField = _ggCol / _ggCov;\n"
                    // Three noise octaves, each faded out as its frequency nears pixel size.
                    + "                vec2 _ggFw = fwidth(_ggAbs);\n"
                    + "                float _ggPf = max(_ggFw.x, _ggFw.y);\n"
                    + "                float _ggM = (gpgNoise(_ggAbs * 1.7) - 0.5) * 0.18 * (1.0 - smoothstep(0.2, 0.6, _ggPf * 1.7))\n"
                    + "                        + (gpgNoise(_ggAbs * 0.45 + vec2(7.3, 1.9)) - 0.5) * 0.22 * (1.0 - smoothstep(0.2, 0.6, _ggPf * 0.45))\n"
                    + "                        + (gpgNoise(_ggAbs * 0.13 + vec2(2.1, 9.4)) - 0.5) * 0.16 * (1.0 - smoothstep(0.2, 0.6, _ggPf * 0.13));\n"
                    + "                float _ggFarK = smoothstep(40.0, 160.0, _ggD);\n"
                    // Brighter when the ground is seen at a grazing angle.
                    + "                vec3 _ggV = normalize(playerpos.xyz + vec3(0.0, 1.7, 0.0) - _worldpos);\n"
                    + "                float _ggGraze = 1.0 - clamp(dot(normalize(NormalOut.xyz), _ggV), 0.0, 1.0);\n"
                    + "                float _ggSeen = mix(0.86, 1.06, smoothstep(0.55, 0.98, _ggGraze));\n"
                    // Patch tint and gust highlights fade in past about 12 m.
                    + "                float _ggConv = smoothstep(12.0, 28.0, _ggD);\n"
                    + "                _ggField *= mix(vec3(1.0), gpgPatchTint(_ggAbs), _ggConv);\n"
                    + "                _ggField *= 1.0 + _ggGust * 0.55 * 0.22 * _ggConv;\n"
                    + "                _ggField = mix(_ggField, _ggField * vec3(1.05, 1.02, 0.9), _ggGust * 0.55 * _ggConv);\n"
                    + "                _ggField *= mix(0.6, mix(0.72, 1.18 * _ggSeen, _ggFarK), smoothstep(30.0, 90.0, _ggD)) * (1.0 + _ggM);\n"
                    + "                float _ggSnow = _ggWin * mix(0.78, 1.0, smoothstep(0.15, 0.6, gpgSeasonPatch(_ggAbs)));\n"
                    + "                _ggField = mix(_ggField, GPG_SNOW * gpgE.w * (1.0 + _ggM * 0.5), _ggSnow);\n"
                    + "                float _ggA = clamp(_ggCov * _ggW, 0.0, 1.0);\n"
                    + "                DiffuseOut.rgb = mix(DiffuseOut.rgb, _ggField, _ggA);\n"
                    + "                vec3 _ggN = normalize(NormalOut.xyz);\n"
                    + "                NormalOut.xyz = normalize(mix(_ggN, normalize(_ggN * 0.85 + vec3(0.0, mix(0.35, 0.15, _ggFarK), 0.0)), _ggA));\n"
                    + "                sse.r *= 1.0 - _ggA;\n"
                    + "                if (_ggA > 0.5) sse.b = -0.25;\n"
                    + "            }\n"
                    + "        }\n"
                    + "    }\n";

    // -- bind state ------------------------------------------------------------------------

    /**
     * Every ground bindings object that has been attached, with the program it was attached
     * with; bindAll looks its uniforms up on that program.
     */
    private static final Map<ProgramBindings, Program> allBindings =
            Collections.synchronizedMap(new WeakHashMap<ProgramBindings, Program>());
    /**
     * GL id wrappers, created on the first successful upload and read by attach and the getters
     * from other threads, hence volatile; null until then.
     */
    private static volatile Texture styleWrapper;
    private static volatile Texture heightWrapper;
    private static volatile Texture distWrapper;
    /** GL id of the distant grid texture, or -1 until first uploaded. */
    private static int distTexId = -1;
    /**
     * Time the last distant build was started, not finished; refreshDistant compares it with
     * DIST_REFRESH_MS.
     */
    private static long distBuilt;
    /**
     * Season index the distant grid was last requested for. A change forces a rebuild before the
     * refresh interval runs out.
     */
    private static int distSeason = -1;
    /**
     * Direct staging buffer for distant uploads, allocated on first use and refilled each time.
     */
    private static ByteBuffer distPixels;
    /**
     * Keeps at most one distant build thread alive. The worker's finally block clears it even when
     * the build throws.
     */
    private static final AtomicBoolean distBuilding = new AtomicBoolean();
    /**
     * Carries a finished distant grid from the worker to the render thread. getAndSet(null)
     * consumes it, so each result is uploaded once.
     */
    private static final AtomicReference<byte[]> distReady = new AtomicReference<byte[]>();
    /**
     * Set only by updateGL on a throwable and never cleared. attach, gridValid and the texture
     * getters all check it.
     */
    private static volatile boolean failed;

    /** Set when the grid should be rebuilt even if the player has not moved. */
    private static volatile boolean dirty = true;

    // -- GPU grid: owned by the render thread ----------------------------------------------

    private static int styleTexId = -1;
    /**
     * Created in the same step as styleTexId, so both are -1 or both hold live textures.
     */
    private static int heightTexId = -1;
    /** Tile coordinates of the current grid's texel (0,0); drives the shader's gpgG xy. */
    private static int gridX0 = Integer.MIN_VALUE;
    /**
     * MIN_VALUE in both means no grid has been uploaded yet; gridValid and updateGL test gridX0
     * for that.
     */
    private static int gridY0 = Integer.MIN_VALUE;
    /** Origin of the desired (possibly still building) grid, for movement detection. */
    private static int wantX0 = Integer.MIN_VALUE;
    /**
     * Updated only when a build actually starts. If the player moves while a build is running, the
     * next frame still sees a mismatch and starts another build once the thread is free.
     */
    private static int wantY0 = Integer.MIN_VALUE;

    /**
     * Season seen on the previous refresh; a change marks the grid dirty.
     */
    private static int lastSeason = -1;
    /**
     * Start time of the last near build, used to hold dirty-only rebuilds to one per second.
     */
    private static long lastRefresh;

    // -- grid build ------------------------------------------------------------------------

    /** Reused CPU staging buffers, sized to one grid each. */
    private static ByteBuffer stylePixels;
    /**
     * Direct float buffer for the CORNERS x CORNERS heights, allocated on the first upload.
     */
    private static FloatBuffer heightPixels;

    /**
     * Makes the ready message log only once per run.
     */
    private static boolean logged;

    /**
     * True while a near build thread runs. refresh uses compareAndSet so a second thread is never
     * started alongside it.
     */
    private static final AtomicBoolean building = new AtomicBoolean();
    /**
     * Latest finished Grid waiting for upload. The worker sets it and the render thread takes it
     * with getAndSet(null).
     */
    private static final AtomicReference<Grid> ready = new AtomicReference<Grid>();

    // -- shader uniform blocks -------------------------------------------------------------

    /** x,y = tile coordinates of the grid's texel (0,0); z = blend strength; w = near-grid fade distance. */
    public static final FloatBuffer uG = BufferUtil.newFloatBuffer(4);

    /** x,y = camera world xz; z = 1 while the grid is valid; w = grass render distance. */
    public static final FloatBuffer uGC = BufferUtil.newFloatBuffer(4);

    /** Last uploaded grid, read by {@link #gridHeight} and {@link #hasFlowers}. */
    private static volatile Grid current;

    // -- CPU grid: read free, rebuilt off-thread -------------------------------------------

    private static final class Grid {
        /** Tile coordinates of grid texel (0,0). */
        int x0;
        /**
         * Equals the origin passed to build, which is always a multiple of SNAP because HALF = 176
         * is one too.
         */
        int y0;
        /** RGBA8 GRID x GRID: style, height in 0.02 m steps, flower type, diagonal direction + 8 * second style. */
        byte[] style;
        /** CORNERS x CORNERS corner heights. */
        float[] heights;
        /** CORNERS x CORNERS summed-area table of tiles with flowers or tall grass. */
        int[] flowerSat;
    }

    /** Distant terrain refinement data version the grid was last built under. */
    private static int seenRefinement = -1;

    /**
     * All state is static and shared by every attached ground program.
     */
    private GrassGround() {
    }

    /** Corner height at a tile coordinate from the current grid, or NaN outside it. */
    static float gridHeight(int tx, int ty) {
        // Read the volatile once so the bounds check and the lookup use the same Grid, even if the
        // render thread publishes a new one meanwhile.
        final Grid g = current;
        if (g == null || g.heights == null) {
            return Float.NaN;
        }
        // Convert to grid-relative corners; for example, with x0 = 72, tile 100 maps to corner 28.
        // The bound is CORNERS rather than GRID because the far edge of the last tile has its own
        // corner.
        final int x = tx - g.x0;
        final int y = ty - g.y0;
        if (x < 0 || y < 0 || x >= CORNERS || y >= CORNERS) {
            return Float.NaN;
        }
        // Row-major, CORNERS floats per row.
        return g.heights[y * CORNERS + x];
    }

    /** Whether any tile in [tx0, tx1) x [ty0, ty1) of the current grid has flowers or tall grass. */
    public static boolean hasFlowers(int tx0, int ty0, int tx1, int ty1) {
        // Same single snapshot as gridHeight. Before the first upload no flowers are reported.
        final Grid g = current;
        if (g == null || g.flowerSat == null) {
            return false;
        }
        // Clip the half-open query to [0, GRID) in grid coordinates, so a query lying partly
        // outside only counts the part inside.
        final int ax = Math.max(0, tx0 - g.x0);
        final int ay = Math.max(0, ty0 - g.y0);
        final int bx = Math.min(GRID, tx1 - g.x0);
        final int by = Math.min(GRID, ty1 - g.y0);
        // Empty or fully outside ranges return false instead of indexing the table.
        if (ax >= bx || ay >= by) {
            return false;
        }
        final int[] s = g.flowerSat;
        // Inclusion–exclusion on the summed-area table, whose entry at row i, column j counts
        // flagged tiles in rows below i and columns below j. Example: ax = 10, bx = 12, ay = 5, by
        // = 6 gives S(6,12) - S(5,12) - S(6,10) + S(5,10), the count for tiles 10 and 11 of row 5;
        // any positive count means true.
        return s[by * CORNERS + bx] - s[ay * CORNERS + bx] - s[by * CORNERS + ax] + s[ay * CORNERS + ax] > 0;
    }

    /** Whether a grid texture has been uploaded and the ground has not been disabled. */
    public static boolean gridValid() {
        // True only after an upload both created the textures and set the origin, and false for
        // good after a failure.
        return !failed && styleTexId != -1 && gridX0 != Integer.MIN_VALUE;
    }

    /** The tile-style texture, or null after a failure. */
    public static Texture styleTexture() {
        return failed ? null : styleWrapper;
    }

    /** The float corner-height texture, or null after a failure. */
    public static Texture heightTexture() {
        return failed ? null : heightWrapper;
    }

    /** Requests a grid rebuild, e.g. after the terrain changed. */
    public static void markDirty() {
        // Only sets the flag. refresh picks it up on the render thread, with at most one dirty
        // rebuild per second.
        dirty = true;
    }

    /**
     * Put the style and distant textures in slots 5 and 6 of a ground primitive and remember its
     * program and bindings for {@link #bindAll}. No-op when the blend is off, the primitive has no
     * program or bindings, or we fell back.
     */
    public static void attach(Primitive primitive) {
        // Nothing is recorded when the blend option is off, after a failure, or when the primitive
        // has nothing to bind into.
        if (!SkloGraphics.useGrassGroundBlend || failed || primitive == null || primitive.program == null
                || primitive.bindings == null) {
            return;
        }
        // Stores the wrappers as they are at this moment. Slots 5 and 6 line up with the sampler
        // units bindAll gives gpgGroundTex and gpgDistTex.
        primitive.texture[5] = styleWrapper;
        primitive.texture[6] = distWrapper;
        // Each bindings object keeps its own program; bindAll looks its uniforms up on it. The
        // map holds bindings weakly, so bindings that are no longer referenced elsewhere can drop
        // out without any detach call.
        allBindings.put(primitive.bindings, primitive.program);
    }

    /**
     * Per-frame driver on the render thread with GL current: rebuilds and uploads the grids,
     * fills the uniform blocks and binds them. Any failure disables the ground blend for good.
     */
    public static void updateGL(World world, float camX, float camZ) {
        if (failed) {
            return;
        }
        try {
            // Grids are refreshed only while the grass field is active and the player layer is 0
            // or above. Otherwise the uploaded textures stay, but valid below comes out false.
            final boolean active = GrassField.active() && world != null && world.getPlayerLayer() >= 0;
            if (active) {
                GrassTint.update(world);
                refresh(world, camX, camZ);
                if (SkloGraphics.useGrassGroundBlend) {
                    // The near grid is refreshed whenever active because gridHeight and hasFlowers
                    // also read it; the distant grid is refreshed only while the blend option is
                    // on.
                    refreshDistant(world);
                }
            }
            final boolean valid = active && gridValid();
            // uG.z == 0 keeps the injected snippet inert.
            float blendZ = (valid && SkloGraphics.useGrassGroundBlend)
                    ? Math.max(0.0f, SkloGraphics.grassGroundBlendStrength)
                    : 0.0f;
            // Before any upload the MIN_VALUE origin is sent as 0. w is in metres: the shader
            // fades the near grid between 0.8 w and w on the larger of |dx| and |dz|, so near
            // weight is full up to 531.2 m and zero past 664 m.
            fill(uG, gridX0 == Integer.MIN_VALUE ? 0.0f : gridX0, gridY0 == Integer.MIN_VALUE ? 0.0f : gridY0, blendZ, 664.0f);
            // z tells the shader whether the near grid can be used; the render distance is floored
            // at 10.
            fill(uGC, camX, camZ, valid ? 1.0f : 0.0f, Math.max(10.0f, SkloGraphics.grassRenderDistance));
            if (SkloGraphics.useGrassGroundBlend) {
                // Rebinding every frame keeps every attached program's bindings pointing at the
                // current uniform blocks.
                bindAll();
            }
        } catch (Throwable t) {
            // Any throwable, including the GL errors thrown by upload and uploadDistant, sets
            // failed for good. Both blocks are zeroed, so gpgG.z is 0, the value that keeps the
            // injected snippet inert.
            failed = true;
            fill(uG, 0.0f, 0.0f, 0.0f, 0.0f);
            fill(uGC, 0.0f, 0.0f, 0.0f, 0.0f);
            logger.severe("GrassGround: disabled after failure: " + t);
        }
    }

    private static void refresh(World world, float camX, float camZ) {
        final int season = GrassField.seasonIndex(world);
        // Tiles are 4 m. floor keeps negative coordinates in the correct tile, which a plain cast
        // would round toward zero.
        final int focusX = (int) Math.floor(camX / 4.0f);
        final int focusY = (int) Math.floor(camZ / 4.0f);
        // Snap the focus tile down to a multiple of SNAP, then step back HALF so the focus sits
        // near the middle. Example: camX = 1003.5 gives focus 250, and floorDiv(250, 8) * 8 = 248,
        // minus 176 gives 72. The grid then covers tiles 72 to 423 and moves only when the focus
        // reaches 256 or drops below 248.
        final int x0 = Math.floorDiv(focusX, SNAP) * SNAP - HALF;
        final int y0 = Math.floorDiv(focusY, SNAP) * SNAP - HALF;
        final long now = System.currentTimeMillis();
        // Compared with the requested origin, not the uploaded one, so a build already running for
        // this origin is not requested again.
        final boolean moved = x0 != wantX0 || y0 != wantY0;
        // A new refinement data version can change heights and exact tiles outside the near
        // window, so the grid is marked dirty.
        final int refinement = DistantTerrainRefinement.dataVersion();
        if (refinement != seenRefinement) {
            seenRefinement = refinement;
            dirty = true;
        }
        if (season != lastSeason) {
            lastSeason = season;
            dirty = true;
        }
        // Rebuild at once on movement; dirty rebuilds at most once a second.
        if ((moved || dirty && now - lastRefresh > 1000L) && building.compareAndSet(false, true)) {
            // Copies for the worker, which must not read wantX0 or wantY0 while the render thread
            // changes them.
            final int bx = x0, by = y0;
            // Recorded before the thread starts, so the next frame does not see movement again for
            // this origin.
            wantX0 = x0;
            wantY0 = y0;
            // Cleared before the build runs, so a markDirty arriving during the build triggers a
            // later rebuild instead of being lost.
            dirty = false;
            lastRefresh = now;
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // On exception nothing is published and the previous grid stays in use.
                        // building is released in finally either way, so a later move or dirty
                        // mark can start a new build.
                        ready.set(build(world, bx, by));
                    } catch (Throwable e) {
                        logger.warning("GrassGround: grid build failed: " + e);
                    } finally {
                        building.set(false);
                    }
                }
            }, "GrassGround grid");
            // Daemon, so an unfinished build never keeps the JVM alive.
            t.setDaemon(true);
            t.start();
        }
        // Takes at most one finished grid per frame and uploads it on this thread, which owns the
        // GL context.
        final Grid g = ready.getAndSet(null);
        if (g != null) {
            // Upload comes first, so if it throws, the origin and current still describe the
            // previous grid.
            upload(g);
            gridX0 = g.x0;
            gridY0 = g.y0;
            // Published only after the textures hold the same data, so CPU queries and the shader
            // agree.
            current = g;
            if (!logged) {
                logged = true;
                logger.info("GrassGround: grass tile grid ready (" + GRID + "x" + GRID + " tiles) for the far grass field and ground blend");
            }
        }
    }

    // -- distant grid ----------------------------------------------------------------------

    private static void refreshDistant(World world) {
        final int season = GrassField.seasonIndex(world);
        final long now = System.currentTimeMillis();
        // Rebuild when no texture exists yet, when the season changed, or when DIST_REFRESH_MS has
        // passed since the last start. While distTexId is still -1 this is true every frame, so a
        // failed first build is retried as soon as its thread finishes.
        if ((distTexId == -1 || season != distSeason || now - distBuilt > DIST_REFRESH_MS)
                && distBuilding.compareAndSet(false, true)) {
            // Set at the start, so the 15 s interval is measured from when a build began.
            distSeason = season;
            distBuilt = now;
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        distReady.set(buildDistant(world));
                    } catch (Throwable e) {
                        logger.warning("GrassGround: distant grid build failed: " + e);
                    } finally {
                        distBuilding.set(false);
                    }
                }
            }, "GrassGround distant grid");
            t.setDaemon(true);
            t.start();
        }
        // The first finished grid creates the texture; later ones overwrite it in place.
        final byte[] data = distReady.getAndSet(null);
        if (data != null) {
            uploadDistant(data);
        }
    }

    /** Whole-map style grid: one cell per DIST_CELL metres, 0 = no grass. */
    private static byte[] buildDistant(World world) {
        // Zero-filled, so a missing buffer means no distant grass anywhere.
        final byte[] data = new byte[DIST * DIST];
        final DistantTerrainDataBuffer buf = world.getDistantTerrainBuffer();
        if (buf == null) {
            return data;
        }
        // Cell px samples the distant buffer at px * step. The tile data byte is always passed as
        // 0.
        final int step = buf.getStepSize();
        for (int py = 0; py < DIST; py++) {
            for (int px = 0; px < DIST; px++) {
                int style = 0;
                try {
                    style = GrassField.styleOf(world, buf.getTileType(px * step, py * step), (byte) 0);
                } catch (Throwable ignored) {
                    // Unreadable cells carry no grass.
                }
                // Style 3 is drawn as style 1.
                data[py * DIST + px] = (byte) (style == 3 ? 1 : style);
            }
        }
        return data;
    }

    private static void uploadDistant(byte[] data) {
        // glTexImage2D and glTexSubImage2D read from position to limit, hence the clear, put and
        // flip into the reused direct buffer.
        if (distPixels == null) {
            distPixels = BufferUtil.newByteBuffer(DIST * DIST);
        }
        distPixels.clear();
        distPixels.put(data);
        distPixels.flip();
        // Save the current texture binding and unpack alignment; the finally block restores both,
        // so the rest of the renderer sees unchanged GL state.
        final int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        final int prevAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        // Alignment 1 makes GL read rows tightly packed whatever their byte length.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        try {
            if (distTexId == -1) {
                // Drain stale errors first, so the check after glTexImage2D reports only this
                // creation.
                while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                }
                final int id = createTexture();
                // createTexture left the new id bound, and that is where this upload goes: one
                // unsigned byte of style per cell.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL_R8, DIST, DIST, 0, GL_RED, GL11.GL_UNSIGNED_BYTE, distPixels);
                final int err = GL11.glGetError();
                // On error the half-made texture is deleted and the exception reaches updateGL,
                // which disables the blend.
                if (err != GL11.GL_NO_ERROR) {
                    GL11.glDeleteTextures(id);
                    throw new IllegalStateException("distant grid texture creation failed, GL error " + err);
                }
                distTexId = id;
                // Wraps the GL id so it can sit in a primitive's texture slot.
                distWrapper = new RawTexture(id, new PreProcessedTextureData(new byte[DIST * DIST], DIST, DIST, false));
                logger.info("GrassGround: whole-map grass grid ready (" + DIST + "x" + DIST
                        + " cells of " + DIST_CELL + " m) for the infinite grass ground");
            } else {
                // Later refreshes reuse the texture and overwrite every cell.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, distTexId);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, DIST, DIST, GL_RED, GL11.GL_UNSIGNED_BYTE, distPixels);
            }
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        }
    }

    private static boolean isNear(int gridX, int gridY) {
        // Grid-relative coordinates within NEAR_TILES of the centre HALF, that is 56 to 296
        // inclusive on both axes. Those tiles are read from the near terrain buffer and the rest
        // from distant refinement.
        return Math.abs(gridX - HALF) <= NEAR_TILES
                && Math.abs(gridY - HALF) <= NEAR_TILES;
    }

    // -- grid build ------------------------------------------------------------------------

    private static Grid build(World world, int x0, int y0) {
        // Runs on a worker thread. It fills plain arrays only and never calls GL.
        final Grid g = new Grid();
        g.x0 = x0;
        g.y0 = y0;
        // Four bytes per tile, matching the RGBA8 layout upload sends.
        g.style = new byte[GRID * GRID * 4];
        g.heights = new float[CORNERS * CORNERS];

        final NearTerrainDataBuffer buf = world.getNearTerrainBuffer();
        // Without a near buffer the grid is all zeros: flat heights of 0 and no grass.
        if (buf == null) {
            return g;
        }
        // Outside the near window, heights come from the refined distant terrain.
        final DistantTerrainDataBuffer surface = world.getDistantTerrainBuffer();
        for (int y = 0; y < CORNERS; y++) {
            for (int x = 0; x < CORNERS; x++) {
                // Corners use the same isNear test as tiles. Outside it, the refined distant
                // height is sampled at the corner's world position (tile times 4 m); with no
                // distant buffer the near buffer is read everywhere.
                g.heights[y * CORNERS + x] = isNear(x, y) || surface == null ? buf.getHeight(x0 + x, y0 + y)
                        : DistantTerrainRefinement.heightAt(surface, (x0 + x) * 4.0f, (y0 + y) * 4.0f);
            }
        }
        // The flower byte is filled only when the flower density setting is positive; otherwise it
        // stays 0.
        final boolean flowers = SkloGraphics.grassFlowerDensity > 0.0f;
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                // All four bytes default to 0, which the shader reads as no grass and not
                // diagonal.
                int style = 0, fh = 0, flower = 0, fldiag = 0;
                try {
                    if (isNear(x, y)) {
                        final Tiles.Tile tile = buf.getTileType(x0 + x, y0 + y);
                        final byte data = buf.getData(x0 + x, y0 + y);
                        // A non-null result marks a diagonal tile; null means a plain tile,
                        // handled by styleOf in the else branch.
                        final int[] dg = GrassField.diagonalGrass(world, buf, x0 + x, y0 + y, tile, data, flowers);
                        if (dg != null) {
                            // Diagonal tile: dg[0] direction, dg[1] and dg[2] the two styles,
                            // dg[3] height, dg[4] flower type.
                            if (dg[1] != 0 || dg[2] != 0) {
                                style = dg[1];
                                fh = dg[3];
                                flower = dg[4];
                                // Packs direction and second style into one byte, which the shader
                                // splits as mod(v, 8) and floor(v / 8). Example: direction 3 with
                                // second style 2 gives 19, which decodes to 3 and 2.
                                fldiag = dg[0] + 8 * dg[2];
                            }
                        } else {
                            style = GrassField.styleOf(world, tile, data);
                            if (style != 0) {
                                // Height in 0.02 m steps, clamped to 1–63 so a styled tile never
                                // has height 0. Example: 0.3 m gives 15, and 2 m gives 100,
                                // clamped to 63.
                                fh = Math.max(1, Math.min(63, Math.round(GrassField.heightOf(world, style, tile, data) / 0.02f)));
                                // Flower type on grass tiles, clamped to 0-7.
                                if (flowers && tile == Tiles.Tile.TILE_GRASS) {
                                    flower = Math.max(0, Math.min(7, GrassData.getFlowerType(data)));
                                }
                            }
                        }
                    } else {
                        // Outside the near window, styles come from the refined exact tiles;
                        // the low byte is the tile type, the next byte its data.
                        final int exact = DistantTerrainRefinement.exactTile(x0 + x, y0 + y);
                        // A negative value means no exact tile is known, and styleOf is then given
                        // a null tile.
                        final Tiles.Tile tile = exact < 0 ? null : Tiles.getTile((byte) exact);
                        final byte data = (byte) (exact >>> 8);
                        style = GrassField.styleOf(world, tile, data);
                        if (style != 0) {
                            // Tiles outside the near window get a style and height but never a
                            // flower or diagonal byte.
                            fh = Math.max(1, Math.min(63, Math.round(GrassField.heightOf(world, style, tile, data) / 0.02f)));
                        }
                    }
                } catch (Throwable ignored) {
                    // Unreadable tiles carry no grass.
                }
                // Style 3 is drawn as style 1.
                if (style == 3) {
                    style = 1;
                }
                // Row-major offset of the tile's four bytes, matching the texel order of the RGBA8
                // texture.
                final int o = (y * GRID + x) * 4;
                g.style[o] = (byte) style;
                g.style[o + 1] = (byte) fh;
                g.style[o + 2] = (byte) flower;
                g.style[o + 3] = (byte) fldiag;
            }
        }
        // Summed-area table of tiles with flowers or grass at least 0.48 m tall, for hasFlowers.
        final int[] sat = new int[CORNERS * CORNERS];
        // Row 0 and column 0 stay zero, so hasFlowers can index one row or column back without
        // bounds checks. Entry (y+1, x+1) is the entry above plus this row's running count up to
        // x.
        for (int y = 0; y < GRID; y++) {
            int row = 0;
            for (int x = 0; x < GRID; x++) {
                final int s = (y * GRID + x) * 4;
                // Grass here means style 1, either in the main byte or as the diagonal tile's
                // second style (alpha >> 3); the 0xFF mask keeps the byte unsigned.
                final boolean grass = g.style[s] == 1
                        || ((g.style[s + 3] & 0xFF) >> 3) == 1;
                // Example: a grass tile with height byte 30 (0.6 m) counts; with 15 (0.3 m) it
                // counts only if it carries a flower.
                final boolean flower = g.style[s + 2] != 0
                        || (grass && ((g.style[s + 1] & 0xFF) * 0.02f) >= 0.48f);
                row += flower ? 1 : 0;
                sat[(y + 1) * CORNERS + (x + 1)] = sat[y * CORNERS + (x + 1)] + row;
            }
        }
        g.flowerSat = sat;

        return g;
    }

    /**
     * Copies a built Grid into the style and height textures on the render thread, creating them
     * on the first call and overwriting them in place afterwards.
     */
    private static void upload(Grid g) {
        // Staging buffers are reused across uploads and only touched on the render thread.
        if (stylePixels == null) {
            stylePixels = BufferUtil.newByteBuffer(GRID * GRID * 4);
        }
        if (heightPixels == null) {
            heightPixels = BufferUtil.newFloatBuffer(CORNERS * CORNERS);
        }
        stylePixels.clear();
        stylePixels.put(g.style);
        stylePixels.flip();
        heightPixels.clear();
        heightPixels.put(g.heights);
        heightPixels.flip();

        // Same save and restore of binding and alignment as uploadDistant.
        final int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        final int prevAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        try {
            if (styleTexId == -1) {
                // Drain old errors so the single check below covers only the two creations.
                while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                }
                // Both textures are created before that one check. A failure in either deletes
                // both, leaves styleTexId at -1, and the throw reaches updateGL, which stops all
                // further uploads.
                final int sid = createTexture();
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, GRID, GRID, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, stylePixels);
                final int hid = createTexture();
                // Heights go up as 32-bit float red, CORNERS texels per side.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL_R32F, CORNERS, CORNERS, 0, GL_RED, GL11.GL_FLOAT, heightPixels);
                final int err = GL11.glGetError();
                if (err != GL11.GL_NO_ERROR) {
                    GL11.glDeleteTextures(sid);
                    GL11.glDeleteTextures(hid);
                    throw new IllegalStateException("grid texture creation failed, GL error " + err);
                }
                styleTexId = sid;
                heightTexId = hid;
                styleWrapper = new RawTexture(sid, new PreProcessedTextureData(new byte[GRID * GRID], GRID, GRID, false));
                heightWrapper = new RawTexture(hid, new PreProcessedTextureData(new byte[CORNERS * CORNERS], CORNERS, CORNERS, false));
            } else {
                // Both textures are overwritten whole; their sizes never change.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, styleTexId);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, GRID, GRID, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, stylePixels);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, heightTexId);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, CORNERS, CORNERS, GL_RED, GL11.GL_FLOAT, heightPixels);
            }
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        }
    }

    /**
     * Generates a texture and leaves it bound to GL_TEXTURE_2D for the caller's glTexImage2D.
     * Nearest filtering, edge clamping and a max level of 0 make it complete without mipmaps.
     */
    private static int createTexture() {
        final int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        return id;
    }

    /**
     * Pushes the sampler units and uniform blocks into every remembered bindings object, with
     * locations looked up on the program each was attached with.
     */
    private static void bindAll() {
        final Map<ProgramBindings, Program> targets;
        // Snapshot under the map's own lock, since iterating a synchronized map requires holding
        // it; the copy lets attach add entries while binding runs.
        synchronized (allBindings) {
            targets = new HashMap<ProgramBindings, Program>(allBindings);
        }
        for (final Map.Entry<ProgramBindings, Program> e : targets.entrySet()) {
            final ProgramBindings b = e.getKey();
            final Program p = e.getValue();
            final Uniform sampler = p.getUniformByName("gpgGroundTex");
            final Uniform g = p.getUniformByName("gpgG");
            // A program lacking either uniform has no blend snippet, so nothing is bound.
            if (sampler == null || g == null) {
                continue;
            }
            // Unit 5 matches texture[5] set in attach. The unit is also written on the returned
            // object.
            b.bindUniformSampler(sampler.getLocation(), 5).unit = 5;
            b.bindUniformFloat(g, uG);
            // The distant grid texture sits in slot 6.
            final Uniform dist = p.getUniformByName("gpgDistTex");
            if (dist != null) {
                b.bindUniformSampler(dist.getLocation(), 6).unit = 6;
            }
            // The remaining blocks are bound only when the program declares them and the source
            // buffer is not null.
            bindIf(p, b, "gpgGC", uGC);
            bindIf(p, b, "gpgA", GrassField.uniformA());
            bindIf(p, b, "gpgB", GrassField.uniformB());
            bindIf(p, b, "gpgD", GrassField.uniformD());
            bindIf(p, b, "gpgS", GrassField.uniformS());
            bindIf(p, b, "gpgGroundCol", GrassTint.uGround);
            bindIf(p, b, "gpgE", GrassField.uniformE());
        }
    }

    /**
     * Binds one float block by name, skipping names the program lacks and null buffers.
     */
    private static void bindIf(Program p, ProgramBindings b, String name, FloatBuffer values) {
        final Uniform u = p.getUniformByName(name);
        if (u != null && values != null) {
            b.bindUniformFloat(u, values);
        }
    }

    /**
     * Writes four values from position 0 and rewinds, so readers start at the first value.
     */
    private static void fill(FloatBuffer buffer, float x, float y, float z, float w) {
        buffer.clear();
        buffer.put(x).put(y).put(z).put(w);
        buffer.rewind();
    }
}
