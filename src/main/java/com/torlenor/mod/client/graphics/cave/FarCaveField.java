/*
 * Keeps a grid of eight-by-eight-tile cave chunks around an underground player, extending cave
 * geometry past the near view that this class treats as drawn by other code. Each frame beginFrame
 * must run before prepare, and prepare before render. prepare turns queued dirty rects into dirty
 * chunks, evicts far chunks, creates missing ones and meshes a time-boxed slice. It then grows a
 * hole-free draw rect outward from the near rect, collects visible chunks, rebuilds a black end
 * wall around that rect and eases the distance fade. render queues one primitive per texture run
 * plus the end wall, choosing reflection materials for non-deferred queues.
 */
package com.torlenor.mod.client.graphics.cave;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cave.FarCaveMesher;
import com.torrodex.client.renderer.cell.Volume;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.GLHelper;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and draws cave chunks beyond the vanilla near view, bounded by a black end wall. */
public final class FarCaveField {

    private static final Logger logger = Logger.getLogger(FarCaveField.class.getName());

    /**
     * Tiles per chunk side; nearCenter and prepare write the division by it as a shift by 3, so it
     * must stay 8.
     */
    public static final int CHUNK = 8;
    /**
     * Tiles per chunk, 64; step meshes them in row order, so tile t sits at column t % 8 and row t
     * / 8.
     */
    private static final int CHUNK_TILES = CHUNK * CHUNK;
    /** Chunks per side under the near geometry. */
    private static final int NEAR_CHUNKS = 4;
    /** Margin between the view radius and the target rect. */
    private static final int EDGE_MARGIN = 2;
    /** Rings of chunks kept beyond the target rect before eviction. */
    private static final int KEEP_CHUNKS = 2;

    /** Build time per frame. */
    private static final long BUILD_BUDGET_NANOS = 2_500_000L;
    /** Build time per frame while unbuilt chunks remain. */
    private static final long CATCH_UP_BUDGET_NANOS = 5_000_000L;

    /**
     * After prepare has been inactive this long with chunks still held, every chunk buffer and the
     * end wall are freed.
     */
    private static final long RELEASE_AFTER_MILLIS = 20_000L;

    /** The fade starts at this fraction of the fade end. */
    private static final float FADE_START = 0.6f;
    /**
     * Rate at which fadeEnd may move outward; moves inward happen at once.
     */
    private static final float FADE_RISE_METRES_PER_SECOND = 150.0f;
    /**
     * Strength climbs from 0 to 1 in 0.4 s; while inactive or not extended it falls four times as
     * fast, in 0.1 s.
     */
    private static final float STRENGTH_PER_SECOND = 2.5f;

    /** Upper bound for the sky occlusion extent. */
    private static final int SKY_MAP_EXTENT = 74;

    /**
     * Created lazily by getInstance; the static helpers read it once into a local and do nothing
     * or return defaults while it is null.
     */
    private static volatile FarCaveField instance;

    // ============================================================ api

    public static FarCaveField getInstance() {
        // The field is read once so the null check and the return use the same value; nothing else
        // guards creation.
        FarCaveField f = instance;
        if (f == null) {
            f = new FarCaveField();
            instance = f;
        }
        return f;
    }

    /** The near rect's tile origin, snapped to the chunk grid. Identity when the module is off. */
    public static int nearCenter(int tile) {
        FarCaveField f = instance;
        // Clears the low three bits, which floors toward negative infinity: tile 13 gives 8, tile
        // -3 gives -8.
        return (f != null && f.active) ? (tile >> 3) << 3 : tile;
    }

    /** Sky occlusion extent for the current view radius. Vanilla's 32 when the module is off. */
    public static int skyOcclusionExtent() {
        FarCaveField f = instance;
        // Example: radius 40 gives min(42, 74) = 42; radius 80 is capped to 74.
        return (f != null && f.active)
                ? Math.min(f.radius + EDGE_MARGIN, SKY_MAP_EXTENT) : 32;
    }

    /** True when far caves extend beyond the near view. */
    public static boolean outsideOcclusionMapIsCave() {
        FarCaveField f = instance;
        return f != null && f.active && f.extended;
    }

    /** True when far caves draw the end wall at their rect edge and the vanilla one must be
     * skipped. */
    public static boolean replacesEndWall(Queue queue) {
        FarCaveField f = instance;
        // Deferred queues always take the far end wall; other queues take it only when both
        // reflection materials exist, matching the test in renderFar.
        return f != null && f.active && f.extended && queue != null
                && (queue.isDeferred() || f.reflectable(queue));
    }

    /** Distance fade parameters for the deferred uniform: start, end, strength. Strength 0
     * turns the fade off. */
    public static void fadeParams(float[] out) {
        FarCaveField f = instance;
        // A fadeEnd above 100000 is still the unset value from construction, so the fade is
        // reported as off.
        if (f != null && SkloGraphics.caveDistanceFade && !(f.fadeEnd > 100_000.0f)) {
            out[0] = f.fadeEnd * FADE_START;
            out[1] = f.fadeEnd;
            out[2] = f.fadeStrength;
        } else {
            out[0] = 0.0f;
            out[1] = 0.0f;
            out[2] = 0.0f;
        }
    }

    private boolean reflectable(Queue queue) {
        // The reflection materials are volatile because this is read from the static render-side
        // helpers while prepare creates them.
        return queue.isReflection() && tileReflectionMaterial != null && wallReflectionMaterial != null;
    }

    /** Queues the far cave chunks and the end wall. */
    public static void render(Queue queue) {
        FarCaveField f = instance;
        if (f != null) {
            f.renderFar(queue);
        }
    }

    /** Cave tiles in the rect changed; they are rebuilt with a one-tile border. */
    public static void caveChanged(int x0, int y0, int x1, int y1) {
        FarCaveField f = instance;
        if (f != null && !f.chunks.isEmpty()) {
            // The fifth element 0 marks a cave change; the rect is widened by one tile because
            // received shows a chunk's mesh reads corners one tile past its edge, so a change on a
            // boundary also touches the neighbour.
            f.dirtyRects.add(new int[] { x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0 });
        }
    }

    /** Terrain changed in the rect; only holes and mine doors in it dirty chunks. */
    public static void terrainUpdated(int x0, int y0, int x1, int y1) {
        FarCaveField f = instance;
        if (f != null && !f.chunks.isEmpty()) {
            // Queued raw; applyDirty clamps it and scans it for holes and mine doors, since
            // ordinary surface changes do not alter cave meshes.
            f.dirtyRects.add(new int[] { x0, y0, x1, y1, 1 });
        }
    }

    /** Marks every chunk for rebuilding on the next prepare. */
    public static void allDirty() {
        FarCaveField f = instance;
        if (f != null) {
            f.allDirtyRequested = true;
        }
    }

    /** Binds the distance fade parameters on a program. Programs without the uniform are
     * skipped. The buffer is cached. */
    public static void bindFog(Program program, ProgramBindings bindings) {
        if (program == null || bindings == null) {
            return;
        }
        // Looked up by name on every call, so programs lacking the uniform cost only that lookup.
        Uniform uniform = program.getUniformByName("gpCaveFade");
        if (uniform == null) {
            return;
        }
        FarCaveField f = getInstance();
        if (f.fadeBuffer == null) {
            f.fadeBuffer = BufferUtil.newFloatBuffer(4);
        }
        FloatBuffer b = f.fadeBuffer;
        b.clear();
        b.put(f.fadeEnd * FADE_START);
        b.put(f.fadeEnd);
        b.put(SkloGraphics.caveDistanceFade ? f.fadeStrength : 0.0f);
        // The fourth component is padding to fill a four-float uniform; the buffer is rewound so
        // the binding reads from index 0.
        b.put(0.0f);
        b.rewind();
        bindings.bindUniformFloat(uniform, b);
    }

    // ============================================================ state

    private static final class Chunk {
        /**
         * Chunk coordinates are tile coordinates divided by CHUNK with floorDiv, so chunk -1
         * covers tiles -8 to -1.
         */
        final int cx;
        final int cy;
        final Volume volume = new Volume();
        final Matrix model = Matrix.createIdentity();
        VertexBuffer vbo;
        /**
         * textures, normalMaps, offsets and triangles are parallel arrays with one entry per
         * non-empty texture run; release resets them to empty, which is what makes hasGeometry
         * false.
         */
        ResourceTexture[] textures = new ResourceTexture[0];
        Texture[] normalMaps = new Texture[0];
        int[] offsets = new int[0];
        int[] triangles = new int[0];
        boolean built;
        /** Neighbor edge tiles were received when the geometry was calculated. */
        boolean complete;
        boolean dirty;
        float builtOriginX;
        float builtOriginY;
        // ------ incremental build
        int nextTile = -1;
        /**
         * Render origin the pending pass meshes against; a change restarts the pass in step.
         */
        float pendingOriginX;
        float pendingOriginY;
        /**
         * Insertion-ordered so finish packs runs into the buffer in the order the mesher first
         * produced each texture.
         */
        final Map<ResourceTexture, FarCaveMesher.Run> pending = new LinkedHashMap<>();
        /**
         * Running minimum x, y, z in 0..2 and maximum in 3..5; step resets them to infinities
         * before each pass.
         */
        final float[] bounds = new float[6];

        /**
         * Scratch sort key: biased squared distance while building, plain squared distance in the
         * draw list.
         */
        float distance;

        Chunk(int cx, int cy) {
            this.cx = cx;
            this.cy = cy;
        }

        boolean hasGeometry() {
            // A built chunk with no vertices keeps vbo null, so it counts as built but draws
            // nothing.
            return vbo != null && textures.length > 0;
        }
    }

    /** Chunk coordinates are Math.floorDiv(tile, CHUNK). */
    private final Map<Long, Chunk> chunks = new HashMap<>();
    /** Rects {x0, y0, x1, y1, kind} in world tile coordinates; kind 1 marks a terrain update. */
    private final ConcurrentLinkedQueue<int[]> dirtyRects = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because allDirty may run outside prepare; applyDirty clears it before marking, so a
     * request arriving mid-loop waits for the next frame.
     */
    private volatile boolean allDirtyRequested;
    /**
     * Chunks to draw this frame, nearest first; rebuilt by collectDrawList and cleared whenever
     * the module is inactive or fails.
     */
    private final List<Chunk> drawList = new ArrayList<>();
    /**
     * Reused list of chunks needing a build, so build allocates no new list per frame.
     */
    private final List<Chunk> candidates = new ArrayList<>();

    private World world;
    private FarCaveMesher mesher;
    private volatile boolean active;
    private boolean extended;
    /**
     * View radius in tiles; 0 while inactive.
     */
    private int radius;
    private int playerTileX;
    private int playerTileY;

    /**
     * Lower corner, in chunks, of the NEAR_CHUNKS square that the near geometry covers; growRect
     * starts from it.
     */
    private int nearCx0;
    private int nearCy0;
    // ------ target rect, from radius - edge margin
    private int targetCx0;
    private int targetCx1;
    private int targetCy0;
    private int targetCy1;
    // ------ draw rect: grown from the near rect over complete chunks
    private int rectCx0;
    private int rectCx1;
    private int rectCy0;
    private int rectCy1;

    /**
     * Wall-clock millis when inactivity began, or 0 when not counting.
     */
    private long inactiveSince;

    // ------ end wall
    private VertexBuffer endWall;
    private int endWallVertices;
    private MaterialInstance tileMaterial;
    private MaterialInstance wallMaterial;
    /** Materials for the reflection pass. */
    private volatile MaterialInstance tileReflectionMaterial;
    private volatile MaterialInstance wallReflectionMaterial;
    /**
     * Derived each prepare from the server connection; copied to every chunk primitive.
     */
    private boolean twoSided;

    // ------ distance band fade
    /** Bigger than any band: fade renders off. */
    private float fadeEnd = 1.0e6f;
    /**
     * Fade strength from 0 to 1, eased by updateFade and by the inactive branch of prepare.
     */
    private float fadeStrength;
    /**
     * System.nanoTime of the previous prepare, or 0 before the first one, which gives a zero frame
     * step.
     */
    private long lastFrameNanos;
    private FloatBuffer fadeBuffer;

    /**
     * loggedFailure is shared by fail and renderFar, so only the first failure of either kind is
     * logged.
     */
    private boolean loggedFailure;
    private boolean loggedFirstBuild;

    /** Last sky occlusion extent; a change marks the sky occlusion dirty. */
    private int lastSkyExtent = 32;

    private FarCaveField() {
    }

    // ============================================================ per-frame entry points

    public void beginFrame(World w) {
        try {
            // Far caves need the option, a world, a player below the surface layer, a positive
            // radius and deferred shading.
            boolean want = SkloGraphics.useFarCaves
                    && w != null
                    && w.getPlayerLayer() < 0
                    && FarCaves.radius() > 0
                    && GLHelper.useDeferredShading();

            // Chunks hold geometry of the previous world, so a world change frees them all; the
            // mesher is recreated lazily by prepare for the new world.
            if (w != world) {
                releaseAll();
                world = w;
                mesher = null;
            }

            // radius and active are written together so the static helpers never see a radius from
            // an inactive frame.
            radius = want ? FarCaves.radius() : 0;
            active = want;
            if (want) {
                playerTileX = w.getPlayerCurrentTileX();
                playerTileY = w.getPlayerCurrentTileY();
            }

            // Same formula as skyOcclusionExtent; a change makes sky occlusion recompute at the
            // new size.
            int extent = want ? Math.min(radius + EDGE_MARGIN, SKY_MAP_EXTENT) : 32;
            if (extent != lastSkyExtent) {
                lastSkyExtent = extent;
                SkyOcclusion sky = SkyOcclusion.getInstance();
                if (sky != null) {
                    sky.setDirty(true);
                }
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    public void prepare() {
        long now = System.nanoTime();
        // Seconds since the last prepare, capped at 0.25 so a stall does not jump the fade in one
        // step.
        float dt = lastFrameNanos == 0L ? 0.0f : Math.min(0.25f, (now - lastFrameNanos) * 1.0e-9f);
        lastFrameNanos = now;

        try {
            // Inactive frames draw nothing and fade out; geometry is kept for RELEASE_AFTER_MILLIS
            // so a brief exit and return does not rebuild every chunk.
            if (!active) {
                extended = false;
                drawList.clear();
                fadeStrength = Math.max(0.0f, fadeStrength - dt * STRENGTH_PER_SECOND * 4.0f);
                if (!chunks.isEmpty()) {
                    if (inactiveSince == 0L) {
                        inactiveSince = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - inactiveSince > RELEASE_AFTER_MILLIS) {
                        releaseAll();
                    }
                }
                return;
            }
            // Any active frame restarts the inactivity clock.
            inactiveSince = 0L;

            // Mesher and materials are created on the first active frame and kept; releaseAll does
            // not clear them, only a world change drops the mesher.
            if (mesher == null) {
                mesher = new FarCaveMesher(world);
            }
            if (tileMaterial == null) {
                tileMaterial = FarCaveMesher.tileMaterial();
            }
            if (wallMaterial == null) {
                wallMaterial = FarCaveMesher.endWallMaterial();
            }
            // Reflection materials are only made when both water options are on; without them
            // reflection queues draw no far caves.
            if (SkloGraphics.useEnhancedWater && SkloGraphics.useCaveWater) {
                if (tileReflectionMaterial == null) {
                    tileReflectionMaterial = FarCaveMesher.tileReflectionMaterial();
                }
                if (wallReflectionMaterial == null) {
                    wallReflectionMaterial = FarCaveMesher.endWallReflectionMaterial();
                }
            }
            // Two-sided when there is no server connection or it reports that flying is not
            // allowed.
            twoSided = world.getServerConnection() == null || !world.getServerConnection().canFly();

            // Snaps the player tile to the chunk grid exactly as nearCenter does.
            int nearCenterX = (playerTileX >> 3) << 3;
            int nearCenterY = (playerTileY >> 3) << 3;

            // The near square is NEAR_CHUNKS chunks placed two chunks before the player's chunk:
            // player tile 100 gives center 96, chunk 12, nearCx0 10, covering chunks 10 to 13.
            nearCx0 = (nearCenterX >> 3) - (NEAR_CHUNKS >> 1);
            nearCy0 = (nearCenterY >> 3) - (NEAR_CHUNKS >> 1);

            // Only chunks wholly inside radius minus margin are targeted; the low bound rounds up
            // and the high bound rounds down. Player 100, radius 40: floorDiv(69, 8) = 8 and
            // floorDiv(138, 8) - 1 = 16, so tiles 64 to 135 inside 62 to 138.
            targetCx0 = Math.floorDiv(playerTileX - radius + EDGE_MARGIN + CHUNK - 1, CHUNK);
            targetCx1 = Math.floorDiv(playerTileX + radius - EDGE_MARGIN, CHUNK) - 1;
            targetCy0 = Math.floorDiv(playerTileY - radius + EDGE_MARGIN + CHUNK - 1, CHUNK);
            targetCy1 = Math.floorDiv(playerTileY + radius - EDGE_MARGIN, CHUNK) - 1;
            // The target rect always covers the near rect.
            targetCx0 = Math.min(targetCx0, nearCx0);
            targetCy0 = Math.min(targetCy0, nearCy0);
            targetCx1 = Math.max(targetCx1, nearCx0 + NEAR_CHUNKS - 1);
            targetCy1 = Math.max(targetCy1, nearCy0 + NEAR_CHUNKS - 1);

            // Order matters: dirty marks use the fresh target rect, eviction runs before creation
            // so new chunks are not dropped, and growRect reads the build results of this frame.
            applyDirty();
            evict();
            ensureChunks();
            build(now);
            growRect();

            // Chunks store the origin they were meshed against; collectDrawList and the end wall
            // translate from it to this frame's origin.
            float originX = world.getRenderOriginX();
            float originY = world.getRenderOriginY();

            collectDrawList(originX, originY);

            // Extended only once the draw rect reaches past the near square on some side; until
            // then nothing far is drawn and no end wall is built.
            extended = rectCx0 < nearCx0 || rectCy0 < nearCy0
                    || rectCx1 > nearCx0 + NEAR_CHUNKS - 1 || rectCy1 > nearCy0 + NEAR_CHUNKS - 1;
            if (extended) {
                buildEndWall(originX, originY);
            }

            // Runs in both cases so the fade rises while extended and relaxes otherwise.
            updateFade(dt);
        } catch (Throwable t) {
            fail(t);
        }
    }

    private void fail(Throwable t) {
        // Stops drawing at once and turns the option off globally, so later frames stay inactive
        // and the next prepare starts the release countdown.
        active = false;
        extended = false;
        drawList.clear();
        if (!loggedFailure) {
            loggedFailure = true;
            logger.log(Level.SEVERE, "FarCaves: far cave rendering failed, caves fall back to the vanilla view distance", t);
        }
        SkloGraphics.useFarCaves = false;
    }

    // ============================================================ chunk set

    private static long key(int cx, int cy) {
        // cx fills the high 32 bits and the mask keeps cy in the low 32 without sign extension: cx
        // -1, cy 2 gives 0xFFFFFFFF00000002, so negative pairs stay distinct.
        return (((long) cx) << 32) ^ (cy & 0xffffffffL);
    }

    private boolean inTarget(Chunk c) {
        // Bounds are inclusive on both ends.
        return c.cx >= targetCx0 && c.cx <= targetCx1 && c.cy >= targetCy0 && c.cy <= targetCy1;
    }

    private boolean inNear(int cx, int cy) {
        // Upper bound is exclusive: NEAR_CHUNKS chunks starting at nearCx0.
        return cx >= nearCx0 && cx < nearCx0 + NEAR_CHUNKS && cy >= nearCy0 && cy < nearCy0 + NEAR_CHUNKS;
    }

    private void applyDirty() {
        // A full dirty pass marks every held chunk, not only those in the target rect.
        if (allDirtyRequested) {
            allDirtyRequested = false;
            for (Chunk c : chunks.values()) {
                markDirty(c);
            }
        }
        int processed = 0;
        int[] r;
        // At most 4096 rects per frame; the rest stay queued for later frames.
        while (processed++ < 4096 && (r = dirtyRects.poll()) != null) {
            int x0 = r[0];
            int y0 = r[1];
            int x1 = r[2];
            int y1 = r[3];
            // Kind 1 is a terrain update: clamp the scan, then dirty only the three-by-three tiles
            // around each hole or mine door found.
            if (r[4] == 1) {
                // Clamp to the target rect plus a one-tile border.
                x0 = Math.max(x0, targetCx0 * CHUNK - 1);
                y0 = Math.max(y0, targetCy0 * CHUNK - 1);
                x1 = Math.min(x1, (targetCx1 + 1) * CHUNK + 1);
                y1 = Math.min(y1, (targetCy1 + 1) * CHUNK + 1);
                if (x0 >= x1 || y0 >= y1) {
                    continue;
                }
                NearTerrainDataBuffer near = world.getNearTerrainBuffer();
                // The scan is exclusive of x1 and y1, unlike the cave rects passed to dirtyTiles,
                // whose bounds are inclusive once divided to chunks.
                for (int x = x0; x < x1; x++) {
                    for (int y = y0; y < y1; y++) {
                        Tiles.Tile type = near.getTileType(x, y);
                        // Holes and mine doors connect the surface to the caves: rebuild around them.
                        if (type == Tiles.Tile.TILE_HOLE || Tiles.isMineDoor(type)) {
                            dirtyTiles(x - 1, y - 1, x + 1, y + 1);
                        }
                    }
                }
                continue;
            }
            // Kind 0 cave rects already carry their one-tile border from caveChanged.
            dirtyTiles(x0, y0, x1, y1);
        }
    }

    private void dirtyTiles(int x0, int y0, int x1, int y1) {
        // floorDiv keeps negative tiles in the right chunk: tile -1 maps to chunk -1.
        int cx0 = Math.floorDiv(x0, CHUNK);
        int cy0 = Math.floorDiv(y0, CHUNK);
        int cx1 = Math.floorDiv(x1, CHUNK);
        int cy1 = Math.floorDiv(y1, CHUNK);
        // When the rect spans more chunk cells than are held, walking the held chunks is cheaper
        // than probing every cell; the long product avoids overflow on huge rects.
        if ((long) (cx1 - cx0 + 1) * (cy1 - cy0 + 1) > chunks.size()) {
            for (Chunk c : chunks.values()) {
                if (c.cx >= cx0 && c.cx <= cx1 && c.cy >= cy0 && c.cy <= cy1) {
                    markDirty(c);
                }
            }
            return;
        }
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cy = cy0; cy <= cy1; cy++) {
                Chunk c = chunks.get(key(cx, cy));
                if (c != null) {
                    markDirty(c);
                }
            }
        }
    }

    private void markDirty(Chunk c) {
        // dirty is cleared only when step starts a new pass, so a chunk marked mid-pass is rebuilt
        // from scratch.
        c.dirty = true;
        // Abandon an unfinished pass instead of stitching old and new data into one mesh.
        if (c.nextTile >= 0) {
            c.nextTile = -1;
            c.pending.clear();
        }
    }

    private void evict() {
        // Chunks within KEEP_CHUNKS of the target rect survive, so stepping back and forth across
        // a chunk border does not free and rebuild the same ring.
        Iterator<Chunk> it = chunks.values().iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            if (c.cx < targetCx0 - KEEP_CHUNKS || c.cx > targetCx1 + KEEP_CHUNKS
                    || c.cy < targetCy0 - KEEP_CHUNKS || c.cy > targetCy1 + KEEP_CHUNKS) {
                release(c);
                it.remove();
            }
        }
    }

    private void ensureChunks() {
        // New chunks start unbuilt and not dirty; build picks them up through the built flag.
        for (int cx = targetCx0; cx <= targetCx1; cx++) {
            for (int cy = targetCy0; cy <= targetCy1; cy++) {
                long k = key(cx, cy);
                if (!chunks.containsKey(k)) {
                    chunks.put(k, new Chunk(cx, cy));
                }
            }
        }
    }

    private float chunkDistance(Chunk c) {
        // Squared distance in tiles from the player tile's center to the chunk's center; only used
        // for ordering.
        float dx = c.cx * CHUNK + CHUNK * 0.5f - (playerTileX + 0.5f);
        float dy = c.cy * CHUNK + CHUNK * 0.5f - (playerTileY + 0.5f);
        return dx * dx + dy * dy;
    }

    private void build(long frameStart) {
        // Set when any target chunk has never been built, which doubles the time budget for this
        // frame.
        boolean catchingUp = false;
        candidates.clear();
        for (Chunk c : chunks.values()) {
            if (!inTarget(c)) {
                continue;
            }
            // Skips chunks that are current; a chunk out of the target rect is never built even if
            // dirty.
            if (c.built && !c.dirty && c.nextTile < 0) {
                continue;
            }
            // A half-built chunk finishes first, then unbuilt chunks come before rebuilds.
            float bias = c.nextTile >= 0 ? 20_000_000.0f : (c.built ? 0.0f : 10_000_000.0f);
            // Subtracting a bias puts half-built chunks first, then unbuilt ones, then rebuilds,
            // and keeps nearest-first within each group while squared distances stay below ten
            // million.
            c.distance = chunkDistance(c) - bias;
            candidates.add(c);
            if (!c.built) {
                catchingUp = true;
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Sorted ascending, so the most negative, most urgent key builds first.
        Collections.sort(candidates, (a, b) -> Float.compare(a.distance, b.distance));
        // Measured from the start of prepare, so time spent on dirty rects and chunk creation also
        // counts against the budget.
        long deadline = frameStart + (catchingUp ? CATCH_UP_BUDGET_NANOS : BUILD_BUDGET_NANOS);
        for (int i = 0; i < candidates.size() && System.nanoTime() < deadline; i++) {
            Chunk c = candidates.get(i);
            // step returns false when the deadline hits mid-chunk; the chunk keeps nextTile and
            // resumes on a later frame.
            while (System.nanoTime() < deadline && !step(c, deadline)) {
            }
        }
    }

    /** Meshes until the chunk is finished or the deadline passes. Returns finished.
     *
     * @param deadline reference System.nanoTime(). */
    private boolean step(Chunk c, long deadline) {
        // Vertices are meshed relative to the current render origin, so a shifted origin
        // invalidates a partial pass.
        float originX = world.getRenderOriginX();
        float originY = world.getRenderOriginY();
        // A new pass starts when idle or when the origin moved since the pass began; starting
        // clears dirty, so any change arriving later marks it again.
        if (c.nextTile < 0 || originX != c.pendingOriginX || originY != c.pendingOriginY) {
            c.pending.clear();
            c.nextTile = 0;
            c.dirty = false;
            c.pendingOriginX = originX;
            c.pendingOriginY = originY;
            c.bounds[0] = c.bounds[1] = c.bounds[2] = Float.POSITIVE_INFINITY;
            c.bounds[3] = c.bounds[4] = c.bounds[5] = Float.NEGATIVE_INFINITY;
        }
        int baseX = c.cx * CHUNK;
        int baseY = c.cy * CHUNK;
        // Each call to mesh adds one tile's triangles to the per-texture runs and widens the
        // bounds.
        while (c.nextTile < CHUNK_TILES) {
            int t = c.nextTile++;
            // Tiles go in row order: t = 10 is column 2, row 1 of the chunk.
            mesher.mesh(baseX + t % CHUNK, baseY + t / CHUNK, originX, originY, c.pending, c.bounds);
            // Check the clock every four tiles.
            if (c.nextTile < CHUNK_TILES && (c.nextTile & 3) == 0 && System.nanoTime() >= deadline) {
                return false;
            }
        }
        // Reached only after all 64 tiles are meshed in one pass, possibly across several frames.
        finish(c);
        return true;
    }

    private void finish(Chunk c) {
        // Runs with no data are skipped entirely, so the arrays below hold only drawable runs.
        int vertices = 0;
        int runs = 0;
        for (FarCaveMesher.Run run : c.pending.values()) {
            if (run.size > 0) {
                vertices += run.vertexCount();
                runs++;
            }
        }
        // A chunk with no cave faces frees its buffer but is still marked built, so growRect can
        // grow across it.
        if (vertices == 0) {
            release(c);
        } else {
            // The buffer is kept and resized rather than recreated when a rebuild changes the
            // vertex count.
            if (c.vbo == null) {
                c.vbo = VertexBuffer.create(VertexBuffer.Usage.CAVE, vertices, true, false, true,
                        false, true, 2, 2, false, true);
            } else if (c.vbo.getNumVertex() != vertices) {
                c.vbo.resize(vertices);
            }

            ResourceTexture[] textures = new ResourceTexture[runs];
            Texture[] normals = new Texture[runs];
            int[] offsets = new int[runs];
            int[] triangles = new int[runs];
            // Runs are written back to back; offsets are in vertices and each run's triangle count
            // is its vertex count over three.
            FloatBuffer fb = c.vbo.lock();
            fb.clear();
            int i = 0;
            int offset = 0;
            for (FarCaveMesher.Run run : c.pending.values()) {
                if (run.size == 0) {
                    continue;
                }
                fb.put(run.data, 0, run.size);
                textures[i] = run.texture;
                normals[i] = run.normalMap;
                offsets[i] = offset;
                triangles[i] = run.vertexCount() / 3;
                offset += run.vertexCount();
                i++;
            }
            c.vbo.unlock();

            c.textures = textures;
            c.normalMaps = normals;
            c.offsets = offsets;
            c.triangles = triangles;
            // The volume is padded by half a unit on every axis around the meshed bounds for
            // frustum culling.
            c.volume.set(c.bounds[0] - 0.5f, c.bounds[1] - 0.5f, c.bounds[2] - 0.5f,
                    c.bounds[3] + 0.5f, c.bounds[4] + 0.5f, c.bounds[5] + 0.5f);
        }

        // The origin used for this mesh; collectDrawList translates by its difference from the
        // current origin.
        c.builtOriginX = c.pendingOriginX;
        c.builtOriginY = c.pendingOriginY;
        c.pending.clear();
        c.nextTile = -1;
        c.built = true;
        // A chunk counts as complete only if every tile its mesh reads had arrived; incomplete
        // chunks are drawn when inside the rect but never let growRect expand.
        c.complete = received(c);

        // Logged once per instance, on the first chunk that produced vertices.
        if (!loggedFirstBuild && vertices > 0) {
            loggedFirstBuild = true;
            logger.info("FarCaves: first far cave chunk built (" + vertices + " vertices), view distance " + radius + " tiles");
        }
    }

    private void release(Chunk c) {
        // Leaves built and complete untouched; callers that need a rebuild either drop the chunk
        // or rely on finish having set built.
        if (c.vbo != null) {
            c.vbo.delete();
            c.vbo = null;
        }
        c.textures = new ResourceTexture[0];
        c.normalMaps = new Texture[0];
        c.offsets = new int[0];
        c.triangles = new int[0];
    }

    private void releaseAll() {
        // The chunk map, pending dirty rects and draw list are cleared too; materials and the
        // mesher stay.
        for (Chunk c : chunks.values()) {
            release(c);
        }
        chunks.clear();
        dirtyRects.clear();
        drawList.clear();
        if (endWall != null) {
            endWall.delete();
            endWall = null;
        }
        inactiveSince = 0L;
    }

    private boolean received(Chunk c) {
        // Checks (CHUNK + 1) squared tile corners, 81, including the row and column one past the
        // chunk edge.
        int baseX = c.cx * CHUNK;
        int baseY = c.cy * CHUNK;
        for (int x = baseX; x <= baseX + CHUNK; x++) {
            for (int y = baseY; y <= baseY + CHUNK; y++) {
                if (!mesher.hasTile(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ============================================================ draw rect

    private boolean ready(int cx, int cy) {
        // A missing, unbuilt or incomplete chunk blocks growth across its row or column.
        Chunk c = chunks.get(key(cx, cy));
        return c != null && c.built && c.complete;
    }

    private boolean columnReady(int cx, int cy0, int cy1) {
        // Growth never leaves the target rect, which also ends the loop in growRect.
        if (cx < targetCx0 || cx > targetCx1) {
            return false;
        }
        for (int cy = cy0; cy <= cy1; cy++) {
            if (!ready(cx, cy)) {
                return false;
            }
        }
        return true;
    }

    private boolean rowReady(int cy, int cx0, int cx1) {
        if (cy < targetCy0 || cy > targetCy1) {
            return false;
        }
        for (int cx = cx0; cx <= cx1; cx++) {
            if (!ready(cx, cy)) {
                return false;
            }
        }
        return true;
    }

    /** Grows the draw rect over complete chunks, starting at the near rect and bounded by the
     * target rect. */
    private void growRect() {
        // Starts from the near square every frame, so the rect shrinks at once when chunks become
        // dirty or unready.
        rectCx0 = nearCx0;
        rectCy0 = nearCy0;
        rectCx1 = nearCx0 + NEAR_CHUNKS - 1;
        rectCy1 = nearCy0 + NEAR_CHUNKS - 1;

        boolean grew = true;
        // Each side grows by a whole column or row only when every chunk along it is ready, so the
        // rect never has a hole and the end wall sits on built geometry.
        while (grew) {
            grew = false;
            if (columnReady(rectCx0 - 1, rectCy0, rectCy1)) {
                rectCx0--;
                grew = true;
            }
            if (columnReady(rectCx1 + 1, rectCy0, rectCy1)) {
                rectCx1++;
                grew = true;
            }
            if (rowReady(rectCy0 - 1, rectCx0, rectCx1)) {
                rectCy0--;
                grew = true;
            }
            if (rowReady(rectCy1 + 1, rectCx0, rectCx1)) {
                rectCy1++;
                grew = true;
            }
        }
    }

    private void collectDrawList(float originX, float originY) {
        // Walks the draw rect rather than the chunk map, so only chunks inside the hole-free rect
        // are drawn.
        drawList.clear();
        for (int cx = rectCx0; cx <= rectCx1; cx++) {
            for (int cy = rectCy0; cy <= rectCy1; cy++) {
                // The near square is left to the existing near view.
                if (inNear(cx, cy)) {
                    continue;
                }
                Chunk c = chunks.get(key(cx, cy));
                if (c == null || !c.built || !c.hasGeometry()) {
                    continue;
                }
                // Shifts chunk vertices from their build origin to the current origin: built at
                // 100 with current 96 gives a translation of 4.
                c.model.identity().setTranslation(c.builtOriginX - originX, 0.0f, c.builtOriginY - originY);
                c.distance = chunkDistance(c);
                drawList.add(c);
            }
        }
        // Nearest first, so front chunks are queued before farther ones.
        Collections.sort(drawList, (a, b) -> Float.compare(a.distance, b.distance));
    }

    // ============================================================ end wall

    private void buildEndWall(float originX, float originY) {
        // Tile corners of the draw rect; x1 and y1 are one past the last tile.
        int x0 = rectCx0 * CHUNK;
        int y0 = rectCy0 * CHUNK;
        int x1 = (rectCx1 + 1) * CHUNK;
        int y1 = (rectCy1 + 1) * CHUNK;
        // Each side has (length + 1) corners with a ceiling and a floor vertex each: a 72-tile
        // square gives 2 * (2 * 73 + 2 * 73) = 584.
        int vertices = 2 * (2 * (x1 - x0 + 1) + 2 * (y1 - y0 + 1));
        if (endWall == null) {
            endWall = VertexBuffer.create(VertexBuffer.Usage.CAVE, vertices, true, false, false,
                    false, false, 0, 0, true, true);
        } else if (endWall.getNumVertex() != vertices) {
            endWall.resize(vertices);
        }

        // Corner heights come from the cave data buffer; corners repeated where sides meet give
        // zero-area triangles at the turns.
        CaveDataBuffer cave = world.getCaveBuffer();
        FloatBuffer fb = endWall.lock();
        fb.clear();
        // One triangle strip around the rect edge, a ceiling and a floor vertex per tile corner.
        for (int x = x0; x <= x1; x++) {
            wallVertex(fb, cave, x, y0, originX, originY);
        }
        for (int y = y0; y <= y1; y++) {
            wallVertex(fb, cave, x1, y, originX, originY);
        }
        for (int x = x1; x >= x0; x--) {
            wallVertex(fb, cave, x, y1, originX, originY);
        }
        for (int y = y1; y >= y0; y--) {
            wallVertex(fb, cave, x0, y, originX, originY);
        }
        endWall.unlock();
        endWallVertices = vertices;
    }

    private void wallVertex(FloatBuffer fb, CaveDataBuffer cave, int x, int y, float originX, float originY) {
        // Ceiling is written before floor for each corner, so successive pairs form the strip's
        // alternating upper and lower vertices.
        float floor = cave.getAdjustedFloor(x, y);
        float ceiling = cave.getAdjustedCeiling(x, y);
        // With edge sealing on, heights pass through CaveEdgeSeal first.
        if (SkloGraphics.sealCaveRenderEdge) {
            ceiling = CaveEdgeSeal.ceiling(world, ceiling, x, y);
            floor = CaveEdgeSeal.floor(floor);
        }
        // Corners are placed at four units per tile relative to the render origin, the same scale
        // updateFade uses to turn tiles into fade distance.
        fb.put(x * 4 - originX);
        fb.put(ceiling);
        fb.put(y * 4 - originY);
        fb.put(x * 4 - originX);
        fb.put(floor);
        fb.put(y * 4 - originY);
    }

    // ============================================================ fade

    private void updateFade(float dt) {
        float target;
        if (extended) {
            // Tiles from the player to the nearest draw rect edge.
            int reach = Math.min(Math.min(playerTileX - rectCx0 * CHUNK, (rectCx1 + 1) * CHUNK - 1 - playerTileX),
                    Math.min(playerTileY - rectCy0 * CHUNK, (rectCy1 + 1) * CHUNK - 1 - playerTileY));
            // Never past the reach of the target rect.
            int steady = radius - EDGE_MARGIN - CHUNK;
            // Never under one chunk, 32 units, so a barely extended rect still fades over a
            // distance.
            target = Math.max(CHUNK, Math.min(reach, steady)) * 4.0f;
            // Only rises while extended; capped at 1.
            fadeStrength = Math.min(1.0f, fadeStrength + dt * STRENGTH_PER_SECOND);
        } else {
            target = fadeEnd;
            // Holding the target at fadeEnd freezes the distance while strength drains.
            fadeStrength = Math.max(0.0f, fadeStrength - dt * STRENGTH_PER_SECOND * 4.0f);
        }
        // The first real target replaces the unset value at once, and any smaller target snaps in
        // so far chunks never show past the wall.
        if (fadeEnd > 100_000.0f || target < fadeEnd) {
            fadeEnd = target;
        } else {
            fadeEnd = Math.min(target, fadeEnd + FADE_RISE_METRES_PER_SECOND * dt);
        }
    }

    // ============================================================ render

    private void renderFar(Queue queue) {
        // Nothing is queued until prepare has extended the rect this frame.
        if (!active || !extended || queue == null) {
            return;
        }
        // Any queue that is not deferred is treated as the reflection pass.
        boolean reflection = !queue.isDeferred();
        // Non-deferred queues draw only when the reflection materials exist.
        if (reflection && !reflectable(queue)) {
            return;
        }
        MaterialInstance tiles = reflection ? tileReflectionMaterial : tileMaterial;
        MaterialInstance wall = reflection ? wallReflectionMaterial : wallMaterial;
        try {
            Frustum frustum = queue.getFrustum();
            MasterLightManager lights = queue.getPrimaryLightManager();
            // Computed once per queue and shared by every chunk primitive.
            int secondary = LightManager.getMaxSecondaryLights(lights, 0, null);

            for (int i = 0; i < drawList.size(); i++) {
                Chunk c = drawList.get(i);
                // Chunks outside the frustum are skipped; a queue with no frustum draws them all.
                if (frustum != null && !c.volume.isVisible(frustum)) {
                    continue;
                }
                // One primitive per texture run, addressing its slice of the chunk buffer by
                // vertex offset and triangle count.
                for (int r = 0; r < c.textures.length; r++) {
                    Primitive p = queue.reservePrimitive();
                    p.setDefaultState();
                    p.index = null;
                    p.vertex = c.vbo;
                    p.offset = c.offsets[r];
                    p.num = c.triangles[r];
                    p.twosided = twoSided;
                    p.type = Primitive.Type.TRIANGLES;
                    p.lightManager = lights;
                    p.numSecondaryLights = secondary;
                    p.texture[0] = c.textures[r];
                    p.texture[3] = c.normalMaps[r];
                    p.texenv[0] = Primitive.TexEnv.MODULATE;
                    p.texenv[1] = Primitive.TexEnv.MODULATE;
                    p.blendmode = Primitive.BlendMode.OPAQUE;
                    p.shininess = 0.4f;
                    p.specular = Color.WHITE;
                    // Without a material the primitive keeps its default program.
                    if (tiles != null) {
                        p.program = tiles.getProgram();
                        p.bindings = tiles.getProgramBindings(p.program);
                        p.materialInstance = tiles;
                    }
                    queue.queue(p, c.model);
                }
            }

            // At least three vertices are needed for one strip triangle.
            if (endWall != null && endWallVertices > 2) {
                Primitive p = queue.reservePrimitive();
                p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
                p.type = Primitive.Type.TRIANGLESTRIP;
                p.vertex = endWall;
                p.index = null;
                p.twosided = true;
                // A strip of n vertices yields n - 2 triangles.
                p.num = endWallVertices - 2;
                p.texture[0] = BuiltinTexture.getWhite();
                p.nolight = true;
                // Drawn unlit, flat black and two-sided, so the rect edge reads as solid darkness
                // from either side.
                p.setColor(Color.BLACK);
                if (wall != null) {
                    p.materialInstance = wall;
                    p.program = wall.getProgram();
                    p.bindings = wall.getProgramBindings(p.program);
                }
                queue.queue(p, null);
            }
        } catch (Throwable t) {
            // Queueing errors are logged once but, unlike fail, leave the option on, so later
            // frames try again.
            if (!loggedFailure) {
                loggedFailure = true;
                logger.log(Level.SEVERE, "FarCaves: queuing far caves failed", t);
            }
        }
    }
}
