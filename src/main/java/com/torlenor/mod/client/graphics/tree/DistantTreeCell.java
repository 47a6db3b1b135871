/*
 * Builds and draws the far-distance tree and bush billboards for one 16×16-tile cell that lies
 * outside the near tile range and within the maximum render distance. Each `tick` updates the
 * cell's ring membership, distance and required thinning density, and schedules a background job
 * when the data is stale. The job calls `computeRecords` to sample vegetation into parallel arrays
 * and, on the GPU path, encodes the cards directly. The result comes back through the volatile
 * `pendingResult`; on the CPU path the game thread then builds player-facing quads. `upload`
 * copies tree cards followed by bush cards into one vertex buffer, which `renderTrees` queues
 * unless a group draw already covers the cell.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement;
import com.torlenor.mod.client.graphics.shadow.SunShadows;
import com.torrodex.client.game.DistantTerrainDataBuffer;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.job.JobCompletionCallback;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Volume;
import com.torrodex.client.util.GLHelper;
import com.torrodex.mesh.Tiles;
import com.torrodex.mesh.TreeData;
import com.torrodex.shared.util.TerrainUtilities;

import java.nio.FloatBuffer;
import java.util.Random;
import java.util.logging.Logger;

/**
 * One instance per distant cell position. It is repositioned with `setCellPosition` and driven by
 * `tick`, `wantsUpload`/`upload` and `renderTrees`, all on the thread that calls `tick`.
 */
public class DistantTreeCell {

    private static final Logger logger = Logger.getLogger(DistantTreeCell.class.getName());

    /**
     * Cells are square, so one cell covers 16 × 4 = 64 world units on each side.
     */
    public static final int CELL_SIZE_TILES = 16;
    static final float WORLD_UNITS_PER_TILE = 4.0f;
    public static final float CELL_SIZE_UNITS = CELL_SIZE_TILES * WORLD_UNITS_PER_TILE;

    /**
     * Cosine of the view-direction change that triggers a CPU re-encode. 0.999 is about 2.6
     * degrees of rotation around the cell centre.
     */
    private static final float VIEW_DIR_COS_THRESHOLD = 0.999f;
    /**
     * Fixed vertical bounds for the cull box, so frustum tests never depend on the actual tree
     * heights.
     */
    static final float CULL_MIN_HEIGHT = -1024.0f;
    static final float CULL_MAX_HEIGHT = 4096.0f;

    /**
     * Bushes are queued only while the cell centre is at most this many tiles from the player.
     */
    private static final float BUSH_RANGE_TILES = 250.0f;
    /**
     * Cells outside the ring but within this distance keep their built data on standby instead of
     * being cleaned up.
     */
    private static final float VANILLA_EDGE_STANDBY_TILES = 200.0f;

    /**
     * One card is two triangles, so 6 vertices of 12 floats each: position, normal, RGBA colour
     * and UV on the CPU path.
     */
    private static final int FLOATS_PER_CARD = 12 * 6;

    /**
     * Materials shared by all cells. Most are set once by the static initialiser; the baked one is
     * set by `ensureBakedMaterialLoaded`.
     */
    private static MaterialInstance materialTreeDeferred;
    private static MaterialInstance materialReflection;
    private static MaterialInstance materialShadow;
    private static MaterialInstance materialDistantTreeBaked;
    /**
     * Guards `ensureBakedMaterialLoaded` so the baked material load is attempted at most once,
     * even when it fails.
     */
    private static boolean bakedMaterialAttempted;

    public static MaterialInstance getBakedMaterial() {
        return materialDistantTreeBaked;
    }

    static MaterialInstance getTreeMaterial() {
        return materialTreeDeferred;
    }

    /**
     * Synchronized so concurrent callers cannot both pass the attempted check. The flag is set
     * before the conditions are checked, so a disabled setting is never re-evaluated later.
     */
    public static synchronized void ensureBakedMaterialLoaded() {
        if (bakedMaterialAttempted) {
            return;
        }
        bakedMaterialAttempted = true;
        // The baked impostor material is used only under deferred shading with the baked option
        // on; otherwise `materialDistantTreeBaked` stays null and `queueTrees` falls back to the
        // atlas material.
        if (!GLHelper.useDeferredShading() || !SkloGraphics.useBakedDistantTrees) {
            return;
        }
        try {
            Material bakedMat = Material.load("material.modDistantTreeBaked");
            if (bakedMat != null) {
                materialDistantTreeBaked = bakedMat.instance();
            } else {
                logger.severe("DistantTrees: material.modDistantTreeBaked failed to resolve - baked tree impostors disabled, falling back to vanilla atlas for trees");
            }
        } catch (Throwable t) {
            logger.severe("DistantTrees: material.modDistantTreeBaked load threw - baked tree impostors disabled, falling back to vanilla atlas for trees: " + t);
        }
    }

    /**
     * Structure-of-arrays snapshot of the vegetation in a cell. Index i across all arrays
     * describes one tree or bush, and only the first `count` entries are valid.
     */
    public static final class TreeRecords {

        /**
         * Number of filled entries. It is at most the capacity, one per tile, because each tile
         * adds at most one record.
         */
        public int count;

        public float[] x;
        public float[] y;
        public float[] h;
        public float[] xScale;
        public float[] hScale;
        public float[] r;
        public float[] g;
        public float[] b;
        public float[] yaw;
        public float[] rank;
        public Tiles.Tile[] tile;

        /**
         * Capacity is the tile count of a cell, 16 × 16 = 256, since `computeRecords` adds at most
         * one record per tile.
         */
        TreeRecords(int capacity) {
            this.x = new float[capacity];
            this.y = new float[capacity];
            this.h = new float[capacity];
            this.xScale = new float[capacity];
            this.hScale = new float[capacity];
            this.r = new float[capacity];
            this.g = new float[capacity];
            this.b = new float[capacity];
            this.yaw = new float[capacity];
            this.rank = new float[capacity];
            this.tile = new Tiles.Tile[capacity];
        }
    }

    /**
     * Result of one background rebuild, handed to the game thread as a single volatile reference.
     * The vertex arrays are null when `gpu` is false.
     */
    private static final class BuildResult {
        final TreeRecords records;
        final float[] treeVertices;
        final float[] bushVertices;
        final boolean gpu;
        final boolean baked;
        final int generation;
        final int xStartTile;
        final int yStartTile;

        BuildResult(TreeRecords records, float[] treeVertices, float[] bushVertices,
                    boolean gpu, boolean baked, int generation, int xStartTile, int yStartTile) {
            this.xStartTile = xStartTile;
            this.yStartTile = yStartTile;
            this.records = records;
            this.treeVertices = treeVertices;
            this.bushVertices = bushVertices;
            this.gpu = gpu;
            this.baked = baked;
            this.generation = generation;
        }
    }

    /**
     * Cull box covering the cell footprint at fixed heights, set in `setCellPosition`.
     */
    private final Volume cullVolume = new Volume();
    private final Matrix model = new Matrix();

    private World world;
    private Random random;

    /**
     * Ticks left until the next periodic rebuild/re-encode check. It is randomised per reset so
     * that cells do not all do this work on the same tick.
     */
    private int updateDelay;
    private boolean treeDataOutdated;

    /**
     * Density scale that the current or in-flight build used. `tick` compares it with
     * `densityNeed` to decide whether to rebuild.
     */
    private float builtDensity = 1.0f;

    private VertexBuffer vbo;
    private int allocatedVertex;
    private int treeVertex;
    private int bushVertex;
    private RenderState billboardState;

    /**
     * Whether the previous tick kept the cell active. A switch from inactive back to active forces
     * `setOutdated` so fresh data is built.
     */
    private boolean previousRender = true;

    /**
     * Written by the job thread and consumed and cleared by `applyPendingRebuildResult` on the
     * game thread.
     */
    private volatile BuildResult pendingResult;
    /**
     * True from `scheduleRebuild` until the job's result is applied. It prevents a second job for
     * the same cell.
     */
    private boolean rebuildScheduled;
    private TreeRecords records;
    private float[] treeVertices;
    private float[] bushVertices;
    private boolean builtGpu;
    private boolean builtBaked;
    /**
     * `Integer.MIN_VALUE` means nothing has been built. Any real `BillboardFacing.generation()`
     * value differs from it, which triggers a rebuild.
     */
    private int builtGeneration = Integer.MIN_VALUE;

    private boolean uploadPending;

    /**
     * Incremented whenever records are replaced or discarded. Consumers compare it through
     * `dataVersionSeen`/`seeDataVersion` to detect new data.
     */
    private int dataVersion;

    /**
     * Written in `tick` and read through getters, possibly from other threads, hence volatile.
     */
    private volatile boolean inRing;
    private volatile float distanceTiles;

    private volatile boolean grouped;

    /**
     * When true and the cell is not currently in the ring, `renderTrees` skips it. `tick` clears
     * the flag while the cell is in the ring.
     */
    private volatile boolean vanillaBuilt = true;

    /**
     * Frustum visibility from the last tick in which culling ran. Grouped GPU cells skip that
     * test, so the value can be stale for them.
     */
    private boolean onScreen;
    /**
     * Set when the CPU-path quads no longer face the player closely enough or new records arrived;
     * `encodeCpu` clears it.
     */
    private boolean cpuVertexOutdated;
    private boolean hasLastViewDir;
    private float lastViewDirX;
    private float lastViewDirY;

    /**
     * Starts in the "previously rendered" state with a random first update delay of 5 to 34 ticks.
     */
    public DistantTreeCell(World world) {
        this.world = world;
        this.billboardState = new RenderState();
        // Alpha test at 0.7 cuts the transparent parts of the atlas out of the cards while depth
        // writes stay on, so cards sort through the depth buffer.
        this.billboardState.alphatest = Primitive.TestFunc.GREATEREQUAL;
        this.billboardState.alphaval = 0.7f;
        this.billboardState.depthwrite = true;
        this.billboardState.depthtest = Primitive.TestFunc.LESSEQUAL;
        // In deferred shading the cards are written opaque and rely only on the alpha test. The
        // forward path blends them instead.
        this.billboardState.blendmode = GLHelper.useDeferredShading()
                ? Primitive.BlendMode.OPAQUE
                : Primitive.BlendMode.ALPHABLEND;
        this.random = new Random();
        this.updateDelay = this.random.nextInt(30) + 5;
    }

    /**
     * Moves this instance to a new cell. It must be followed by ticks, because the old data is
     * dropped and the cell is marked outdated.
     */
    public void setCellPosition(int xCellPos, int yCellPos) {
        this.xCellPos = xCellPos;
        this.yCellPos = yCellPos;

        // Origin in world units; for example, cell (3, 5) starts at (192, 320).
        this.cellOriginX = xCellPos * CELL_SIZE_UNITS;
        this.cellOriginY = yCellPos * CELL_SIZE_UNITS;

        this.cullVolume.set(
                this.cellOriginX,
                CULL_MIN_HEIGHT,
                this.cellOriginY,
                this.cellOriginX + CELL_SIZE_UNITS,
                CULL_MAX_HEIGHT,
                this.cellOriginY + CELL_SIZE_UNITS);

        // Releases the previous cell's records and vertex buffer before marking the new cell
        // outdated.
        cleanup();
        setOutdated();
    }

    private int xCellPos;
    private int yCellPos;
    private float cellOriginX;
    private float cellOriginY;

    int getCellX() {
        return this.xCellPos;
    }

    int getCellY() {
        return this.yCellPos;
    }

    float getOriginX() {
        return this.cellOriginX;
    }

    float getOriginY() {
        return this.cellOriginY;
    }

    int getDataVersion() {
        return this.dataVersion;
    }

    float[] getTreeVertices() {
        return this.treeVertices;
    }

    boolean isBuiltGpu() {
        return this.builtGpu;
    }

    boolean isBuiltBaked() {
        return this.builtBaked;
    }

    int getBuiltGeneration() {
        return this.builtGeneration;
    }

    boolean isInRing() {
        return this.inRing;
    }

    float getDistanceTiles() {
        return this.distanceTiles;
    }

    boolean isGrouped() {
        return this.grouped;
    }

    void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    void markVanillaBuilt() {
        this.vanillaBuilt = true;
    }

    /**
     * Captures everything the job needs on the game thread: tile start, terrain buffer, density,
     * GPU/baked flags, generation and atlas crops. The job then touches no mutable cell state
     * except writing `pendingResult`.
     */
    private void scheduleRebuild() {
        if (this.rebuildScheduled) {
            return;
        }
        this.rebuildScheduled = true;
        // Cleared here rather than on completion, so a `setOutdated` that arrives while the job
        // runs survives and causes another rebuild after this one is applied.
        this.treeDataOutdated = false;

        final int xCellStartTile = this.xCellPos * CELL_SIZE_TILES;
        final int yCellStartTile = this.yCellPos * CELL_SIZE_TILES;
        final DistantTerrainDataBuffer distantTerrainBuffer = this.world.getDistantTerrainBuffer();
        // Recorded as `builtDensity` now, so the hysteresis checks in `tick` compare against the
        // in-flight build and not the old one.
        final float densityScale = computeDensityScale(xCellStartTile, yCellStartTile);
        this.builtDensity = densityScale;
        // The generation is stored with the result; `tick` rebuilds when
        // `BillboardFacing.generation()` later changes.
        final boolean gpu = BillboardFacing.gpuActive();
        final boolean baked = BillboardFacing.bakedAvailable();
        final int generation = BillboardFacing.generation();

        // Indexed by tree type ordinal. It is filled only when baked impostors are available, so
        // non-baked encoding never reads it.
        float[][] crops = new float[TreeData.TreeType.values().length][];
        if (baked) {
            for (TreeData.TreeType type : TreeData.TreeType.values()) {
                crops[type.ordinal()] = DistantTreeImpostorBaker.getCrop(type);
            }
        }

        final float originX = this.cellOriginX;
        final float originY = this.cellOriginY;

        JobManager.getInstance().schedule(new Job() {
            @Override
            public void execute(Object arg) {
                // `computeRecords` runs on the job thread and, on the GPU path, both card arrays
                // are built there too. On the CPU path the cards depend on player position and are
                // encoded later on the game thread.
                TreeRecords rec = DistantTreeCell.computeRecords(xCellStartTile, yCellStartTile, distantTerrainBuffer, densityScale);
                float[] trees = null;
                float[] bushes = null;
                if (gpu) {
                    trees = DistantTreeCell.encodeGpu(rec, true, baked, crops, originX, originY);
                    bushes = DistantTreeCell.encodeGpu(rec, false, false, crops, originX, originY);
                }
                // Publishing through the volatile field makes the arrays written above visible to
                // the game thread that reads it.
                DistantTreeCell.this.pendingResult = new BuildResult(rec, trees, bushes, gpu, baked, generation,
                        xCellStartTile, yCellStartTile);
            }
        }, null, new JobCompletionCallback() {
            @Override
            public void onJobComplete(int jobId) {
            }
        });
    }

    private float computeDensityScale(int xCellStartTile, int yCellStartTile) {
        return densityScaleFor(xCellStartTile, yCellStartTile,
                this.world.getPlayerCurrentTileX(), this.world.getPlayerCurrentTileY());
    }

    /**
     * Static so that other code can compute the same thinning bucket for a cell without an
     * instance.
     */
    public static float densityScaleFor(int xCellStartTile, int yCellStartTile,
                                        int playerTileX, int playerTileY) {
        return TreeThinning.bucketFor(xCellStartTile, yCellStartTile, CELL_SIZE_TILES,
                playerTileX, playerTileY);
    }

    /**
     * Walks every tile of the cell, in X-outer, Y-inner order, and keeps trees and bushes that
     * pass thinning and have a non-negative height. Per-tile jitter comes from the buffer's seed
     * for that tile, so rebuilding the same tile reproduces its colour and scale as long as the
     * seed does.
     */
    public static TreeRecords computeRecords(int xCellStartTile, int yCellStartTile,
                                             DistantTerrainDataBuffer buffer, float densityScale) {
        TreeRecords rec = new TreeRecords(CELL_SIZE_TILES * CELL_SIZE_TILES);
        Random treeRandom = new Random();
        RandomTreeDecorator decorator = new RandomTreeDecorator(xCellStartTile, yCellStartTile);

        for (int tileX = xCellStartTile; tileX < xCellStartTile + CELL_SIZE_TILES; tileX++) {
            for (int tileY = yCellStartTile; tileY < yCellStartTile + CELL_SIZE_TILES; tileY++) {
                Tiles.Tile tileType;
                // A non-negative value means known vegetation for this tile; a negative value
                // falls back to the terrain buffer plus random decoration.
                int real = DistantTerrainRefinement.realVegetation(tileX, tileY);
                int realAge = -1;
                boolean realCentred = false;
                if (real >= 0) {
                    // Known vegetation: tile id in bits 8-15, age in bits 16-19, centred flag in bit 20.
                    if (real == 0) {
                        // Zero marks a tile known to have no vegetation, so it is skipped
                        // outright.
                        continue;
                    }
                    tileType = Tiles.getTile((byte) ((real >>> 8) & 0xFF));
                    if (tileType == null || (!tileType.isTree() && !tileType.isBush())) {
                        continue;
                    }
                    realAge = (real >>> 16) & 0xF;
                    realCentred = (real & 0x100000) != 0;
                } else {
                    // Without known data the tile must first be tree or bush terrain. The
                    // decorator may then swap in a random species, and the result is re-checked
                    // because the swap can yield a non-vegetation tile.
                    tileType = DistantTerrainRefinement.treeTileType(buffer, tileX, tileY);
                    if (!tileType.isTree() && !tileType.isBush()) {
                        continue;
                    }
                    Tiles.Tile randomTile = decorator.getRandomVegetationOrGrass(1.0f);
                    if (randomTile != null) {
                        tileType = randomTile;
                    }
                    if (!tileType.isTree() && !tileType.isBush()) {
                        continue;
                    }
                }

                // The rank is per tile, so thinning keeps the same subset of trees for a given
                // density. A denser build keeps a superset of a sparser one, provided `built` is
                // monotone in density.
                float rank = TreeThinning.rank(tileX, tileY);
                if (!TreeThinning.built(rank, densityScale)) {
                    continue;
                }
                // Centred known trees sit at the tile middle. Others use the per-tile offset from
                // `TerrainUtilities`, and the result is converted from tiles to world units.
                float px = (tileX + (realCentred ? 0.5f : TerrainUtilities.getTreePosX(tileX, tileY))) * WORLD_UNITS_PER_TILE;
                float py = (tileY + (realCentred ? 0.5f : TerrainUtilities.getTreePosY(tileX, tileY))) * WORLD_UNITS_PER_TILE;
                // Records with a negative height are dropped, so such tiles never produce a card.
                float h = DistantTerrainRefinement.heightAt(buffer, px, py);
                if (h < 0.0f) {
                    continue;
                }

                // Reseeded per tile so that the values drawn below do not depend on how many tiles
                // were skipped before this one.
                treeRandom.setSeed(buffer.getRandomSeed(tileX, tileY));

                int i = rec.count++;
                rec.x[i] = px;
                rec.y[i] = py;
                rec.h[i] = h;

                // Brightness is in the range 0.7 to 1.0. For example, 0.8 on mycelium becomes
                // (0.48, 0.40, 0.32), while enchanted tiles always get white.
                float br = treeRandom.nextFloat() * 0.3f + 0.7f;
                float cr = br;
                float cg = br;
                float cb = br;
                if (tileType.isMycelium()) {
                    cr = cr * 0.6f;
                    cg = cg * 0.5f;
                    cb = cb * 0.4f;
                }
                if (tileType.isEnchanted()) {
                    cr = 1.0f;
                    cg = 1.0f;
                    cb = 1.0f;
                }
                rec.r[i] = cr;
                rec.g[i] = cg;
                rec.b[i] = cb;

                // A known age is used when present; otherwise an age from 0 to 15 is drawn from
                // the tile's random sequence.
                int age = (realAge >= 0) ? realAge : treeRandom.nextInt(16);
                // The expression reduces to age + 1. For example, age 3 gives scale 4, or 1 for a
                // bush after the quarter factor.
                float scale = ((age + 1) / 16.0f) * 16.0f;
                if (tileType.isBush()) {
                    scale *= 0.25f;
                }
                // Width and height each get an independent ±10% jitter around the scale.
                rec.xScale[i] = (treeRandom.nextFloat() * 0.2f - 0.1f + 1.0f) * scale;
                if (realAge >= 0) {
                    // Keeps the random sequence aligned with the path that drew an age.
                    treeRandom.nextFloat();
                }
                rec.hScale[i] = (treeRandom.nextFloat() * 0.2f - 0.1f + 1.0f) * scale;

                // The tree rotation is negated for the billboard yaw. The rank is stored so that
                // the GPU path can reuse it per card.
                rec.yaw[i] = -TerrainUtilities.getTreeRotation(tileX, tileY);
                rec.rank[i] = rank;
                rec.tile[i] = tileType;
            }
        }
        return rec;
    }

    /**
     * Produces cards for trees only (trees = true) or for bushes that are not trees (trees =
     * false). The count pass and the fill pass use the same filter, so the array size matches the
     * number of cards written exactly.
     */
    private static float[] encodeGpu(TreeRecords rec, boolean trees, boolean baked, float[][] crops,
                                     float originX, float originY) {
        int cards = 0;
        for (int i = 0; i < rec.count; i++) {
            if (rec.tile[i].isTree() == trees && (trees || rec.tile[i].isBush())) {
                cards++;
            }
        }
        float[] out = new float[cards * FLOATS_PER_CARD];
        int o = 0;
        for (int i = 0; i < rec.count; i++) {
            Tiles.Tile t = rec.tile[i];
            if (t.isTree() != trees || (!trees && !t.isBush())) {
                continue;
            }
            encodeCard(out, o, rec, i, trees && baked, crops, originX, originY);
            o += FLOATS_PER_CARD;
        }
        return out;
    }

    /**
     * Writes one GPU card at offset o. Positions are relative to the cell origin, with the
     * vertical component taken from the terrain height.
     */
    private static void encodeCard(float[] out, int o, TreeRecords rec, int i, boolean baked,
                                   float[][] crops, float originX, float originY) {
        Tiles.Tile t = rec.tile[i];
        float width = rec.xScale[i] / (float) t.getTreeImageWidth((byte) 0);
        float height = rec.hScale[i] / (float) t.getTreeImageHeight((byte) 0);
        // Trees are sunk one unit into the ground and bushes are not, which matches the CPU path
        // in `cpuCard`.
        float offsetH = t.isBush() ? 0.0f : 1.0f;
        // Vertices are stored relative to the cell origin; `renderTrees` adds the origin back
        // through the model matrix.
        float cx = rec.x[i] - originX;
        float cy = rec.h[i] - offsetH;
        float cz = rec.y[i] - originY;

        // Baked cards use the per-type crop rectangle. Indices 0 and 2 trim the horizontal extents
        // and indices 1 and 3 trim the vertical extents, and the same values select the UV range
        // within the type's atlas slot.
        if (baked) {
            TreeData.TreeType type = t.getTreeType((byte) 0);
            float[] c = crops[type.ordinal()];
            float tileW = DistantTreeImpostorBaker.getTileWidth();
            float tileH = DistantTreeImpostorBaker.getTileHeight();
            float slotV = DistantTreeImpostorBaker.getSlotV(type);
            // Baked cards carry a view phase derived from the yaw. Atlas cards pass -1 instead,
            // along with a flag marking bushes.
            float ph = DistantTreeImpostorBaker.viewPhase(rec.yaw[i]);
            BillboardFacing.writeCard(out, o, cx, cy, cz,
                    width * 0.5f - c[0] * width, width * 0.5f - c[2] * width,
                    (1.0f - c[3]) * height, (1.0f - c[1]) * height,
                    ph,
                    rec.r[i], rec.g[i], rec.b[i],
                    c[0] * tileW, c[2] * tileW,
                    slotV + c[1] * tileH, slotV + c[3] * tileH,
                    rec.rank[i], false);
        } else {
            // Atlas path: each species occupies a quarter-by-quarter cell of the texture, so its
            // UVs span 0.25 from the grid position.
            float texX = t.getTexturePosX((byte) 0) * 0.25f;
            float texY = t.getTexturePosY((byte) 0) * 0.25f;
            BillboardFacing.writeCard(out, o, cx, cy, cz,
                    width * 0.5f, -width * 0.5f, 0.0f, height,
                    -1.0f,
                    rec.r[i], rec.g[i], rec.b[i],
                    texX, texX + 0.25f, texY, texY + 0.25f,
                    rec.rank[i], t.isBush());
        }
    }

    /**
     * CPU path run on the game thread. It rebuilds both quad arrays so they face the player's
     * current position, then flags them for upload. It does nothing until records exist.
     */
    private void encodeCpu() {
        TreeRecords rec = this.records;
        if (rec == null) {
            return;
        }
        int trees = 0;
        int bushes = 0;
        for (int i = 0; i < rec.count; i++) {
            if (rec.tile[i].isTree()) {
                trees++;
            } else if (rec.tile[i].isBush()) {
                bushes++;
            }
        }
        // Sized from the count pass so that the fill pass never overruns. Tiles that are neither
        // tree nor bush are skipped in both passes.
        float[] treeOut = new float[trees * FLOATS_PER_CARD];
        float[] bushOut = new float[bushes * FLOATS_PER_CARD];
        int to = 0;
        int bo = 0;
        for (int i = 0; i < rec.count; i++) {
            Tiles.Tile t = rec.tile[i];
            if (t.isTree()) {
                cpuCard(treeOut, to, rec, i);
                to += FLOATS_PER_CARD;
            } else if (t.isBush()) {
                cpuCard(bushOut, bo, rec, i);
                bo += FLOATS_PER_CARD;
            }
        }
        // Replaces the arrays wholesale; `upload` then copies trees first and bushes after them
        // into the buffer.
        this.treeVertices = treeOut;
        this.bushVertices = bushOut;
        this.uploadPending = true;
        this.cpuVertexOutdated = false;
    }

    /**
     * Builds one camera-facing quad on the CPU. The quad is spanned perpendicular to the
     * ground-plane direction from the tree to the player.
     */
    private void cpuCard(float[] out, int o, TreeRecords rec, int i) {
        Tiles.Tile t = rec.tile[i];
        float width = rec.xScale[i] / (float) t.getTreeImageWidth((byte) 0);
        float height = rec.hScale[i] / (float) t.getTreeImageHeight((byte) 0);
        float offsetH = t.isBush() ? 0.0f : 1.0f;
        // The direction uses the player position, not the camera, so the quads turn only as the
        // player moves, through `checkBillboardViewDirection`.
        float xDelta = this.world.getPlayerPosX() - rec.x[i];
        float yDelta = this.world.getPlayerPosY() - rec.y[i];
        float hyp = (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta);
        // Clamped to avoid dividing by zero when the player stands exactly on the tree.
        if (hyp < 0.0001f) {
            hyp = 0.0001f;
        }
        float aSin = yDelta / hyp;
        float aCos = xDelta / hyp;
        // (xa, ya) is half the width along the perpendicular to the tree-to-player direction.
        float xa = -aSin * width / 2.0f;
        float ya = aCos * width / 2.0f;
        float bx = rec.x[i] - this.cellOriginX;
        float bz = rec.y[i] - this.cellOriginY;
        float base = rec.h[i] - offsetH;
        float texX = t.getTexturePosX((byte) 0) * 0.25f;
        float texY = t.getTexturePosY((byte) 0) * 0.25f;

        // Each corner holds x, height, z, u, v, a side sign of ±1 and a vertical fraction of 0 or
        // 1. The last two feed the dome normal.
        float[][] corner = {
                {bx + xa, base, bz + ya, texX, texY + 0.25f, 1.0f, 0.0f},
                {bx - xa, base, bz - ya, texX + 0.25f, texY + 0.25f, -1.0f, 0.0f},
                {bx - xa, base + height, bz - ya, texX + 0.25f, texY, -1.0f, 1.0f},
                {bx + xa, base + height, bz + ya, texX, texY, 1.0f, 1.0f}
        };
        // Two triangles, 0-1-2 and 0-2-3, form the quad, which gives the six vertices of
        // `FLOATS_PER_CARD`.
        int[] order = {0, 1, 2, 0, 2, 3};
        for (int k = 0; k < order.length; k++) {
            float[] c = corner[order[k]];
            // The normal bends outward along the quad's side direction and upward with height, so
            // flat cards shade as a rounded crown.
            float[] n = BillboardTreeShading.domeNormal(-aSin * c[5], aCos * c[5], c[6]);
            out[o++] = c[0];
            out[o++] = c[1];
            out[o++] = c[2];
            out[o++] = n[0];
            out[o++] = n[1];
            out[o++] = n[2];
            out[o++] = rec.r[i];
            out[o++] = rec.g[i];
            out[o++] = rec.b[i];
            // Vertex alpha is always 1; cut-out comes from the texture alpha through the alpha
            // test.
            out[o++] = 1.0f;
            out[o++] = c[3];
            out[o++] = c[4];
        }
    }

    /**
     * Marks CPU quads outdated once the direction from the cell centre to the player turns past
     * the threshold. The first call only records the direction.
     */
    private void checkBillboardViewDirection() {
        final float centerX = this.cellOriginX + CELL_SIZE_UNITS / 2.0f;
        final float centerY = this.cellOriginY + CELL_SIZE_UNITS / 2.0f;
        float dx = this.world.getPlayerPosX() - centerX;
        float dy = this.world.getPlayerPosY() - centerY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // When the player is at the cell centre there is no direction, so the stored one is left
        // untouched.
        if (len < 0.0001f) {
            return;
        }
        dx /= len;
        dy /= len;
        if (!this.hasLastViewDir) {
            this.lastViewDirX = dx;
            this.lastViewDirY = dy;
            this.hasLastViewDir = true;
            return;
        }
        // The dot product of two unit vectors is the cosine of the angle between them. The stored
        // direction is updated only when the change exceeds the threshold, so slow drift
        // accumulates until it crosses it.
        if (dx * this.lastViewDirX + dy * this.lastViewDirY < VIEW_DIR_COS_THRESHOLD) {
            this.lastViewDirX = dx;
            this.lastViewDirY = dy;
            this.cpuVertexOutdated = true;
        }
    }

    /**
     * Called at the start of every tick, so a finished job's result is applied before any rebuild
     * decision that tick.
     */
    private void applyPendingRebuildResult() {
        BuildResult result = this.pendingResult;
        if (result == null) {
            return;
        }
        // Both flags are cleared before the data is installed, which allows the next rebuild to be
        // scheduled from this tick on.
        this.pendingResult = null;
        this.rebuildScheduled = false;
        // A result built for a previous cell position is dropped; the cell stays outdated.
        if (result.xStartTile != this.xCellPos * CELL_SIZE_TILES
                || result.yStartTile != this.yCellPos * CELL_SIZE_TILES) {
            return;
        }
        this.records = result.records;
        this.builtGpu = result.gpu;
        this.builtBaked = result.baked;
        this.builtGeneration = result.generation;
        // GPU results come pre-encoded. CPU results only supply records, and the quads are encoded
        // later in `tick` once the update delay expires.
        if (result.gpu) {
            this.treeVertices = result.treeVertices;
            this.bushVertices = result.bushVertices;
            this.uploadPending = true;
        } else {
            this.cpuVertexOutdated = true;
        }
        // Bumped so that consumers watching the version see the new records.
        this.dataVersion++;
    }

    /**
     * Last placement stamp handled by `tick`. Distance, ring membership and needed density are
     * recomputed only when the stamp changes.
     */
    private int placementStamp = Integer.MIN_VALUE;
    private float densityNeed = 1.0f;

    /**
     * Version last acknowledged by `seeDataVersion`; `Integer.MIN_VALUE` forces the next check to
     * report the data as unseen.
     */
    private int seenDataVersion = Integer.MIN_VALUE;

    // Loads the shared billboard materials, falling back to vanilla materials when the mod ones are unavailable.
    static {
        // All class-level materials are loaded only under deferred shading; in forward rendering
        // they stay null.
        if (GLHelper.useDeferredShading()) {
            MaterialInstance treeMat = null;
            if (SkloGraphics.useBillboardTreeShading) {
                try {
                    Material mat = Material.load("material.modBillboardTree");
                    if (mat != null) {
                        treeMat = mat.instance();
                        BillboardFacing.onBillboardMaterialLoaded();
                    } else {
                        logger.severe("DistantTrees: material.modBillboardTree failed to resolve (Material.load returned null) - falling back to vanilla gbuffer.static");
                    }
                } catch (Throwable t) {
                    logger.severe("DistantTrees: material.modBillboardTree load threw, falling back to vanilla gbuffer.static: " + t);
                }
            }
            if (treeMat == null) {
                // Fallback used when the billboard material is disabled or fails to load.
                treeMat = Material.load("material.gbuffer.static").instance();
            }
            materialTreeDeferred = treeMat;
            // The reflection material is the forward directional-light material compiled with the
            // plane-reflection define.
            materialReflection = Material.load("material.forward_dirlight", "#define PLANE_REFLECTION").instance();
            if (SkloGraphics.useDistantTreeShadows) {
                try {
                    Material shadowMat = Material.load("material.vsm.modern");
                    if (shadowMat != null) {
                        materialShadow = shadowMat.instance();
                    } else {
                        logger.warning("DistantTrees: material.vsm.modern failed to resolve - distant trees will not cast shadows");
                    }
                } catch (Throwable t) {
                    logger.warning("DistantTrees: material.vsm.modern load threw - distant trees will not cast shadows: " + t);
                }
            }
        }
        // Leaves the baked material to `ensureBakedMaterialLoaded`, so it is loaded on first call
        // rather than during class initialisation.
        bakedMaterialAttempted = false;
    }

    /**
     * True once `seeDataVersion` has recorded the current version and no rebuild or cleanup has
     * happened since.
     */
    boolean dataVersionSeen() {
        return this.seenDataVersion == this.dataVersion;
    }

    void seeDataVersion() {
        this.seenDataVersion = this.dataVersion;
    }

    void forgetDataVersion() {
        this.seenDataVersion = Integer.MIN_VALUE;
    }

    /**
     * Per-frame driver. It applies finished builds, refreshes placement when the stamp changes,
     * decides whether to keep or discard data, schedules rebuilds, culls and, after the delay,
     * re-encodes CPU quads.
     */
    public void tick(int ticks, int stamp) {
        applyPendingRebuildResult();

        if (stamp != this.placementStamp) {
            this.placementStamp = stamp;
            int playerTileX = this.world.getPlayerCurrentTileX();
            int playerTileY = this.world.getPlayerCurrentTileY();
            // Distance is measured from the cell centre in tiles. For example, cell 10 with the
            // player at tile 100 gives 168 − 100 = 68 on that axis.
            float dxTiles = (this.xCellPos * CELL_SIZE_TILES + CELL_SIZE_TILES / 2.0f) - playerTileX;
            float dyTiles = (this.yCellPos * CELL_SIZE_TILES + CELL_SIZE_TILES / 2.0f) - playerTileY;
            this.distanceTiles = (float) Math.sqrt(dxTiles * dxTiles + dyTiles * dyTiles);
            this.inRing = computeInRing(playerTileX, playerTileY);
            this.densityNeed = densityScaleFor(this.xCellPos * CELL_SIZE_TILES,
                    this.yCellPos * CELL_SIZE_TILES,
                    playerTileX, playerTileY);
        }

        // While the cell is in the ring, its own buffer is what renders it, so the vanilla flag is
        // dropped.
        if (this.inRing) {
            this.vanillaBuilt = false;
        }

        // Hysteresis on density. A rebuild is forced when more trees are needed, and the data is
        // marked outdated when less than about half is needed. For example, with `builtDensity`
        // 0.5, a need of 0.6 counts as missing trees and a need of 0.2 (below 0.245) triggers a
        // thinning rebuild.
        boolean missingTrees = false;
        if (this.records != null && !this.rebuildScheduled) {
            float need = this.densityNeed;
            missingTrees = need > this.builtDensity * 1.001f;
            if (missingTrees || need < this.builtDensity * 0.49f) {
                this.treeDataOutdated = true;
            }
        }

        // Standby cells are just inside the vanilla edge. They keep their data and skip cleanup,
        // so that crossing back into the ring needs no rebuild.
        boolean standby = !this.inRing && this.distanceTiles < VANILLA_EDGE_STANDBY_TILES;
        // Cells that are neither in the ring nor on standby, or whose terrain data is absent,
        // release everything.
        if ((!this.inRing && !standby) || !isTerrainDataForCellLoaded()) {
            cleanup();
            this.previousRender = false;
            return;
        }

        // The first active tick after a cleanup marks the data outdated so that a rebuild follows.
        if (!this.previousRender) {
            this.previousRender = true;
            setOutdated();
        }

        // A change in billboard generation invalidates cards built for the previous one.
        if (this.builtGeneration != BillboardFacing.generation() && !this.rebuildScheduled) {
            this.treeDataOutdated = true;
        }

        // Missing data or missing trees rebuild immediately instead of waiting for the staggered
        // delay.
        if ((this.records == null || missingTrees) && this.pendingResult == null && this.treeDataOutdated) {
            scheduleRebuild();
        }

        // Grouped GPU cells skip the per-cell frustum test. CPU cells also track the view
        // direction while visible.
        if (!this.grouped || !this.builtGpu) {
            boolean visible = this.cullVolume.isVisible(Frustum.mainFrustum);
            this.onScreen = visible;
            if (!this.builtGpu && visible) {
                checkBillboardViewDirection();
            }
        }

        // The periodic path reschedules any outdated data and re-encodes stale CPU quads, then
        // resets the delay to 5 to 34 ticks.
        if (this.updateDelay <= 0) {
            if (this.treeDataOutdated) {
                scheduleRebuild();
            }
            if (!this.builtGpu && this.cpuVertexOutdated && this.records != null) {
                encodeCpu();
            }
            this.updateDelay = this.random.nextInt(30) + 5;
        } else {
            this.updateDelay -= ticks;
        }

        // When a group draw covers this cell, its own buffer is freed. `uploadPending` is set so
        // that the data is uploaded again if the cell later leaves the group, since `wantsUpload`
        // blocks grouped cells.
        if (this.vbo != null && this.grouped && DistantTrees.groupDraws(this)) {
            if (this.vbo != null) {
                clearBuffers();
                this.uploadPending = true;
            }
        }
    }

    /**
     * Upload happens only for ungrouped cells that are in the ring or on standby and have new
     * arrays.
     */
    boolean wantsUpload() {
        return this.uploadPending && !this.grouped
                && (this.inRing || this.distanceTiles < VANILLA_EDGE_STANDBY_TILES);
    }

    boolean isOnScreen() {
        return this.onScreen;
    }

    /**
     * Copies tree then bush vertices into one buffer, with 12 floats per vertex, so bushes start
     * at vertex `treeVertex`. Empty data frees the buffer.
     */
    void upload() {
        this.uploadPending = false;
        float[] trees = (this.treeVertices != null) ? this.treeVertices : new float[0];
        float[] bushes = (this.bushVertices != null) ? this.bushVertices : new float[0];
        // For example, 10 tree cards and 2 bush cards give (720 + 144) / 12 = 72 vertices.
        int required = (trees.length + bushes.length) / 12;

        if (required == 0) {
            clearBuffers();
            return;
        }

        // Reallocates when the buffer is too small or more than twice the needed size. For
        // example, 600 allocated and 250 required gives 500 < 600, so it shrinks.
        if (this.vbo != null && (required > this.allocatedVertex
                || 2 * required < this.allocatedVertex)) {
            clearBuffers();
        }
        if (this.vbo == null) {
            this.vbo = VertexBuffer.create(VertexBuffer.Usage.VEGETATION, required, true, false, true, true, false, 2, 0, false, true);
            this.allocatedVertex = required;
        }

        // If the lock yields no buffer, the vertex counts keep their previous values, but the
        // buffer is still unlocked.
        FloatBuffer buffer = this.vbo.lock();
        if (buffer != null) {
            buffer.put(trees);
            buffer.put(bushes);
            this.treeVertex = trees.length / 12;
            this.bushVertex = bushes.length / 12;
        }
        this.vbo.unlock();
    }

    /**
     * Queues this cell's own trees and bushes unless the cell is covered by vanilla rendering or a
     * group draw, lies beyond reflection range in a reflection pass, or is outside the queue's
     * frustum.
     */
    public void renderTrees(Queue queue) {
        if (this.vbo == null || (this.treeVertex == 0 && this.bushVertex == 0)) {
            return;
        }

        // The ring test is done fresh from the current player tile rather than from the cached
        // `inRing`.
        if (this.vanillaBuilt && !inRingFor(this.xCellPos, this.yCellPos,
                this.world.getPlayerCurrentTileX(), this.world.getPlayerCurrentTileY(),
                this.world.getWorldSize())) {
            return;
        }

        if (DistantTrees.groupDraws(this)) {
            return;
        }

        // Reflection passes skip cells beyond the configured distance; a non-positive setting
        // means no limit.
        if (queue.isReflection() && this.distanceTiles > reflectionRangeTiles()) {
            return;
        }

        if (!this.cullVolume.isVisible(queue.getFrustum())) {
            return;
        }

        // Vertices are relative to the cell origin, so only a translation to
        // render-origin-relative space is needed.
        this.model.fromTranslationAndNonUniformScale(
                this.cellOriginX - this.world.getRenderOriginX(),
                0.0f,
                this.cellOriginY - this.world.getRenderOriginY(),
                1.0f,
                1.0f,
                1.0f);

        if (this.treeVertex > 0) {
            queueTrees(queue, this.vbo, 0, this.treeVertex, this.model,
                    this.builtGpu, this.builtBaked, this.billboardState, this.world);
        }
        // Bushes are queued only within `BUSH_RANGE_TILES` of the player.
        if (this.bushVertex > 0 && this.distanceTiles <= BUSH_RANGE_TILES) {
            queueBushes(queue);
        }
    }

    /**
     * Distance in tiles for reflection passes. A non-positive setting disables the limit.
     */
    static float reflectionRangeTiles() {
        return SkloGraphics.distantTreeReflectionDistance > 0
                ? SkloGraphics.distantTreeReflectionDistance
                : Float.MAX_VALUE;
    }

    /**
     * Shared with group drawing. It queues `vertexCount` vertices from `offset` as triangles with
     * the material chosen for the queue type.
     */
    static void queueTrees(Queue queue, VertexBuffer vbo, int offset, int vertexCount,
                           Matrix model, boolean gpu, boolean baked, RenderState fallback,
                           World world) {
        boolean reflection = queue.isReflection();
        boolean deferred = queue.isDeferred();
        // Baked textures are used only for GPU-built baked cards when both the material and the
        // baker are ready.
        boolean useBaked = gpu && baked && materialDistantTreeBaked != null
                && DistantTreeImpostorBaker.isReady();

        boolean shadow = SunShadows.isShadowQueue(queue);
        MaterialInstance material;
        if (shadow) {
            // Only CPU-built cards cast shadows, and only when the shadow material loaded.
            if (gpu || materialShadow == null) {
                return;
            }
            material = materialShadow;
        } else if (reflection) {
            material = gpu ? BillboardFacing.getReflectMaterial() : materialReflection;
        } else if (deferred) {
            material = useBaked ? materialDistantTreeBaked : materialTreeDeferred;
        } else {
            // Forward passes queue with no material and rely on the fallback render state alone.
            material = null;
        }
        // Reflection and deferred passes require a material; without one nothing is queued.
        if ((reflection || deferred) && material == null) {
            return;
        }

        Primitive prim = queue.reservePrimitive();
        prim.type = Primitive.Type.TRIANGLES;
        prim.vertex = vbo;
        prim.index = null;
        prim.offset = offset;
        // The primitive count is in triangles: every three vertices form one triangle.
        prim.num = vertexCount / 3;
        // Baked cards take albedo, normal and light textures for the current season; others use
        // the shared tree atlas alone.
        if (useBaked) {
            SeasonManager.Season season = world.getSeasonManager().getSeason();
            prim.texture[0] = DistantTreeImpostorBaker.getAlbedoTexture(season);
            prim.texture[1] = DistantTreeImpostorBaker.getNormalTexture(season);
            prim.texture[2] = DistantTreeImpostorBaker.getLightTexture(season);
        } else {
            prim.texture[0] = DistantTrees.treeTexture;
            prim.texture[1] = null;
            prim.texture[2] = null;
        }
        prim.texenv[0] = Primitive.TexEnv.MODULATE;
        prim.texturematrix = null;
        prim.setColor(null);
        if (material != null) {
            prim.materialInstance = material;
            prim.program = material.getProgram();
            prim.bindings = material.getProgramBindings();
            if (gpu) {
                TreeWind.bindWindUniform(prim.program, prim.bindings);
            }
        }
        prim.lightManager = null;
        // The render state comes from the caller, here the cell's billboard state with its alpha
        // test and depth settings.
        prim.copyStateFrom(fallback);
        queue.queue(prim, model);
    }

    /**
     * Same selection as `queueTrees`, but never baked, always the bush atlas and the deferred
     * billboard material.
     */
    private void queueBushes(Queue queue) {
        boolean reflection = queue.isReflection();
        boolean deferred = queue.isDeferred();
        MaterialInstance material;
        if (SunShadows.isShadowQueue(queue)) {
            if (this.builtGpu || materialShadow == null) {
                return;
            }
            material = materialShadow;
        } else if (reflection) {
            material = this.builtGpu ? BillboardFacing.getReflectMaterial()
                    : materialReflection;
        } else if (deferred) {
            material = materialTreeDeferred;
        } else {
            material = null;
        }
        if ((reflection || deferred) && material == null) {
            return;
        }

        Primitive prim = queue.reservePrimitive();
        prim.type = Primitive.Type.TRIANGLES;
        prim.vertex = this.vbo;
        prim.index = null;
        // Bushes follow the trees in the buffer, so they start at vertex `treeVertex`.
        prim.offset = this.treeVertex;
        prim.num = this.bushVertex / 3;
        prim.texture[0] = DistantTrees.bushTexture;
        prim.texture[1] = null;
        prim.texture[2] = null;
        prim.texenv[0] = Primitive.TexEnv.MODULATE;
        prim.texturematrix = null;
        prim.setColor(null);
        if (material != null) {
            prim.materialInstance = material;
            prim.program = material.getProgram();
            prim.bindings = material.getProgramBindings();
            if (this.builtGpu) {
                TreeWind.bindWindUniform(prim.program, prim.bindings);
            }
        }
        prim.copyStateFrom(this.billboardState);
        queue.queue(prim, this.model);
    }

    /**
     * Only flags the data; the rebuild happens in a later `tick`.
     */
    public void setOutdated() {
        this.treeDataOutdated = true;
    }

    /**
     * Drops records, arrays and the GPU buffer and bumps `dataVersion` so that consumers notice.
     */
    public void cleanup() {
        // Returns early when nothing is held, so repeated calls on an idle cell do not keep
        // bumping `dataVersion`.
        if (this.records == null && this.treeVertices == null && this.bushVertices == null
                && this.vbo == null && !this.uploadPending
                && this.builtGeneration == Integer.MIN_VALUE) {
            return;
        }
        this.records = null;
        this.treeVertices = null;
        this.bushVertices = null;
        this.uploadPending = false;
        this.builtGeneration = Integer.MIN_VALUE;
        // A pending job is not cancelled: the next `tick` applies its result, or drops it when
        // the cell has moved meanwhile.
        this.dataVersion++;
        clearBuffers();
    }

    /**
     * Resets the counts even when no buffer exists, so `renderTrees` sees an empty cell.
     */
    private void clearBuffers() {
        this.allocatedVertex = 0;
        this.treeVertex = 0;
        this.bushVertex = 0;
        if (this.vbo != null) {
            this.vbo.delete();
            this.vbo = null;
        }
    }

    /**
     * True only when records exist and no upload, result or rebuild is outstanding, so the cell's
     * own draw matches its latest data.
     */
    boolean ownDrawReady() {
        return this.records != null && !this.uploadPending && this.pendingResult == null && !this.rebuildScheduled;
    }

    private boolean computeInRing(int playerTileX, int playerTileY) {
        return inRingFor(this.xCellPos, this.yCellPos, playerTileX, playerTileY,
                this.world.getWorldSize());
    }

    /**
     * True when the cell is outside the ±128-tile vanilla window on at least one axis and within
     * `MAX_RENDER_DISTANCE` on both. Both limits are clamped to the world bounds.
     */
    public static boolean inRingFor(int xCellPos, int yCellPos, int playerTileX,
                                    int playerTileY, int worldSize) {
        // Tests use the cell's far edge in tiles. For example, cell 10 gives 176.
        int xTileCell = (xCellPos + 1) * CELL_SIZE_TILES;
        int yTileCell = (yCellPos + 1) * CELL_SIZE_TILES;
        // For example, with the player at tile 40, min(worldSize, 168) < 176 holds, so cell 10 is
        // outside the vanilla window on that axis.
        boolean outsideVanilla =
                Math.min(worldSize, playerTileX + 128) < xTileCell
                        || Math.max(0, playerTileX - 128) >= xTileCell
                        || Math.min(worldSize, playerTileY + 128) < yTileCell
                        || Math.max(0, playerTileY - 128) >= yTileCell;
        // Both the distance check and the bounding-box checks against the far edge must pass.
        return outsideVanilla
                && TreeThinning.withinRange(xCellPos * CELL_SIZE_TILES,
                yCellPos * CELL_SIZE_TILES, CELL_SIZE_TILES,
                playerTileX, playerTileY, DistantTrees.MAX_RENDER_DISTANCE)
                && Math.min(worldSize, playerTileX + DistantTrees.MAX_RENDER_DISTANCE) > xTileCell
                && Math.max(0, playerTileX - DistantTrees.MAX_RENDER_DISTANCE) < xTileCell
                && Math.min(worldSize, playerTileY + DistantTrees.MAX_RENDER_DISTANCE) > yTileCell
                && Math.max(0, playerTileY - DistantTrees.MAX_RENDER_DISTANCE) < yTileCell;
    }

    /**
     * Samples the terrain height at the cell's corner, converting tiles to world units by 16 × 4
     * per cell.
     */
    private boolean isTerrainDataForCellLoaded() {
        DistantTerrainDataBuffer distantTerrainBuffer = this.world.getDistantTerrainBuffer();
        // A height of exactly -1 is taken as unloaded terrain for the cell.
        return distantTerrainBuffer.getInterpolatedHeight(
                this.xCellPos * CELL_SIZE_TILES * 4,
                this.yCellPos * CELL_SIZE_TILES * 4) != -1.0f;
    }
}
