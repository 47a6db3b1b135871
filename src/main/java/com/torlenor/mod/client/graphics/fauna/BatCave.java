/*
 * Builds a square grid of half-metre cells around the player that records where a flier may hover
 * in a cave, and how many steps each cell is from the player. build reads raw floor and ceiling
 * corner heights from the cave buffer and marks tiles as air. It then drops tiles near underground
 * structures and turns the rest into per-cell height bands. Next it raises those bands over floor
 * items, narrows each band to what its neighbours share, and runs a distance transform to rock and
 * a breadth-first flood from the open cell nearest the player. Callers read the arrays through
 * index, open, reached, cellX, cellY and clearAt, while reflection handles and failure flags are
 * static and shared by every build.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.weather.RainShelter;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.structures.BridgeData;
import com.torrodex.client.renderer.structures.HouseData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.mesh.Tiles;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * A clearance map of the cave around the player, in half-metre cells: per cell the lowest and highest flight height, the distance to rock,
 * and step counts from the player's cell. It is built from the cave heightmap, with floor items and underground structures taken into
 * account.
 */
final class BatCave {

    private static final Logger logger = Logger.getLogger(BatCave.class.getName());

    /** Cell size in world metres, finer than a tile so a narrow tunnel still has a band inside it. */
    static final float CELL = 0.5f;

    /**
     * Cells per side, so the map spans 160 × 0.5 = 80 m each way, and every per-cell array holds N
     * * N entries indexed as j * N + i.
     */
    static final int N = 160;

    /** Minimum distance to rock, in metres, for a cell to count as open. */
    static final float WALL_CLEAR = 1.25f;
    /** Clearance kept above the floor. */
    static final float FLOOR_CLEAR = 1.3f;
    /** Clearance kept below the ceiling. */
    static final float CEIL_CLEAR = 0.9f;
    /** Narrowest flight band a cell may keep. */
    static final float MIN_BAND = 0.25f;

    /** Minimum floor-to-ceiling height, in decimetres, for a cave tile to count as air. */
    private static final int MIN_CAVE_DM = 25;
    /** Minimum floor height in decimetres. */
    private static final int DRY_DM = 5;
    /**
     * Raw floor or ceiling value that tileIsAir treats as missing data, which keeps the tile out
     * of the air set.
     */
    private static final short NO_DATA = -100;

    /**
     * Step count that marks a cell as unreached; flood caps real counts at FAR - 1, so the two
     * never collide.
     */
    static final short FAR = Short.MAX_VALUE;

    /** Extra clearance kept around floor items. */
    private static final float ITEM_CLEAR = 0.7f;

    /** Minimum distance to rock for a spawn cell. */
    static final float SPAWN_CLEAR = 1.8f;
    /** Minimum flight band for a spawn cell. */
    static final float SPAWN_BAND = 0.45f;
    /** Minimum distance from the player, in metres, turned into a step count for spawn cells. */
    static final float SPAWN_MIN_DIST = 9.0f;

    /**
     * World position of the map's low corner, a multiple of 4 m set by build, so cell (i, j)
     * covers ox + i * CELL up to ox + (i + 1) * CELL.
     */
    final float ox;
    final float oy;
    /** Lowest flight height per cell, positive infinity where closed. */
    final float[] lo = new float[N * N];
    /** Highest flight height per cell, negative infinity where closed. */
    final float[] hi = new float[N * N];
    /** Distance to rock in metres, -1 inside rock. */
    final float[] clear = new float[N * N];
    /** Steps from the player's cell, FAR where unreached. */
    final short[] geo = new short[N * N];
    /**
     * Indices chosen by spawnCandidates; stays empty when build finds no open cell near the
     * player.
     */
    int[] spawnCells = new int[0];
    /**
     * Number of cells the flood reached, start included; zero when no start cell was found.
     */
    int reachable;
    /**
     * Record when the map was built and where the player stood at that moment.
     */
    final long builtNanos = System.nanoTime();
    final float builtX;
    final float builtY;

    private BatCave(float ox, float oy, float builtX, float builtY) {
        this.ox = ox;
        this.oy = oy;
        this.builtX = builtX;
        this.builtY = builtY;
    }

    /** The cell holding a world position, or -1 outside the map. */
    int index(float x, float y) {
        // Floors rather than truncates, so positions just below the origin give -1 instead of cell
        // 0; e.g. x = ox + 1.3 gives i = floor(2.6) = 2.
        int i = (int) Math.floor((x - ox) / CELL);
        int j = (int) Math.floor((y - oy) / CELL);
        if (i < 0 || j < 0 || i >= N || j >= N) return -1;
        return j * N + i;
    }

    boolean open(int k) {
        // Closed cells carry lo = +inf and hi = -inf, so the band test fails for them; an open
        // cell also needs WALL_CLEAR metres to rock.
        return k >= 0 && clear[k] >= WALL_CLEAR && hi[k] >= lo[k];
    }

    /**
     * A -1 from index counts as not reached.
     */
    boolean reached(int k) {
        return k >= 0 && geo[k] != FAR;
    }

    /**
     * Centre of cell k, the inverse of index: the column is k % N and the row is k / N.
     */
    float cellX(int k) {
        return ox + (k % N + 0.5f) * CELL;
    }

    float cellY(int k) {
        return oy + (k / N + 0.5f) * CELL;
    }

    /** Bilinear distance to rock, zero outside the map. */
    float clearAt(float x, float y) {
        // Samples sit at cell centres, hence the half-cell shift before splitting the position
        // into a whole cell and a fraction.
        float fx = (x - ox) / CELL - 0.5f;
        float fy = (y - oy) / CELL - 0.5f;
        int i = (int) Math.floor(fx);
        int j = (int) Math.floor(fy);
        // The blend needs i + 1 and j + 1, so positions in the last row or column also read as
        // zero clearance.
        if (i < 0 || j < 0 || i + 1 >= N || j + 1 >= N) return 0f;
        float dx = fx - i;
        float dy = fy - j;
        int k = j * N + i;
        // Rock cells hold -1; clamping to zero keeps them from pulling the blend below zero.
        float a = Math.max(clear[k], 0f);
        float b = Math.max(clear[k + 1], 0f);
        float c = Math.max(clear[k + N], 0f);
        float d = Math.max(clear[k + N + 1], 0f);
        return (a * (1 - dx) + b * dx) * (1 - dy) + (c * (1 - dx) + d * dx) * dy;
    }

    // ================================================================ building

    static BatCave build(World world) {
        CaveDataBuffer cave = world.getCaveBuffer();
        // Without cave data nothing is built and callers get null.
        if (cave == null) return null;
        float px = world.getPlayerPosX();
        float py = world.getPlayerPosY();
        // Snaps the player to a 4 m tile boundary and steps back half the map; e.g. px = 103 gives
        // floor(103 / 4) * 4 = 100, minus 40, so ox = 60.
        float ox = (float) Math.floor(px / 4) * 4 - (N * CELL) / 2f;
        float oy = (float) Math.floor(py / 4) * 4 - (N * CELL) / 2f;
        // The tile window starts one tile before the map: with ox = 60 that is tile 14, and 23
        // tiles reach tile 36, covering 56 m to 148 m around the 60 m to 140 m map.
        int tx0 = (int) Math.floor(ox / 4) - 1;
        int ty0 = (int) Math.floor(oy / 4) - 1;
        int tiles = 23;
        int corners = tiles + 1;
        // Corner heights are copied once into local row-major grids of corners columns, so later
        // lookups stay off the cave buffer.
        short[] floor = new short[corners * corners];
        short[] ceil = new short[corners * corners];
        for (int j = 0; j < corners; j++) {
            for (int i = 0; i < corners; i++) {
                floor[j * corners + i] = cave.getRawFloor(tx0 + i, ty0 + j);
                ceil[j * corners + i] = cave.getRawCeiling(tx0 + i, ty0 + j);
            }
        }
        // Cave tiles that are open, away from exits and tall enough.
        boolean[] air = new boolean[tiles * tiles];
        for (int j = 0; j < tiles; j++) {
            for (int i = 0; i < tiles; i++) {
                air[j * tiles + i] = tileIsAir(cave, floor, ceil, corners, tx0, ty0, i, j);
            }
        }
        // Tiles holding underground structures are dropped.
        blockStructures(world, air, tiles, tx0, ty0);
        float[] lo = new float[N * N];
        float[] hi = new float[N * N];
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                int k = j * N + i;
                float x0 = ox + i * CELL;
                float y0 = oy + j * CELL;
                // The cell's tile; the band runs from the highest floor to the lowest ceiling over the cell's corners and centre.
                int ti = (int) Math.floor((x0 + 0.25f) / 4) - tx0;
                int tj = (int) Math.floor((y0 + 0.25f) / 4) - ty0;
                if (ti < 0 || tj < 0 || ti >= tiles || tj >= tiles || !air[tj * tiles + ti]) {
                    lo[k] = Float.POSITIVE_INFINITY;
                    hi[k] = Float.NEGATIVE_INFINITY;
                    continue;
                }
                float fMax = Float.NEGATIVE_INFINITY;
                float cMin = Float.POSITIVE_INFINITY;
                for (int s = 0; s < 5; s++) {
                    // s = 0..3 picks the four corners through bits of s (s & 1 for x, s >> 1 for
                    // y) and s = 4 the centre, so a slope inside the cell cannot hide a raised
                    // floor or lowered ceiling.
                    float sx = s == 4 ? x0 + 0.25f : x0 + (s & 1) * CELL;
                    float sy = s == 4 ? y0 + 0.25f : y0 + (s >> 1) * CELL;
                    fMax = Math.max(fMax, corner(floor, corners, tx0, ty0, sx, sy));
                    cMin = Math.min(cMin, corner(ceil, corners, tx0, ty0, sx, sy));
                }
                // Example: highest floor 3.0 m and lowest ceiling 6.0 m give a band from 4.3 m to
                // 5.1 m; any floor-to-ceiling gap under 2.2 m leaves hi below lo, which closes the
                // cell.
                lo[k] = fMax + FLOOR_CLEAR;
                hi[k] = cMin - CEIL_CLEAR;
            }
        }
        // Items are applied before the neighbour pass, so a floor raised here also lifts the eight
        // cells around it in that pass.
        liftOverItems(world, lo, ox, oy);
        // A cell keeps only the band it shares with its open neighbours, and is closed when that band is too thin.
        BatCave out = new BatCave(ox, oy, px, py);
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                int k = j * N + i;
                if (hi[k] < lo[k]) {
                    out.lo[k] = Float.POSITIVE_INFINITY;
                    out.hi[k] = Float.NEGATIVE_INFINITY;
                    continue;
                }
                float l = lo[k];
                float h = hi[k];
                for (int dj = -1; dj <= 1; dj++) {
                    int jj = j + dj;
                    if (jj < 0 || jj >= N) continue;
                    for (int di = -1; di <= 1; di++) {
                        int ii = i + di;
                        if (ii < 0 || ii >= N) continue;
                        int kk = jj * N + ii;
                        // Closed neighbours are skipped rather than closing the cell, so cells at
                        // a rock edge keep their own band.
                        if (hi[kk] < lo[kk]) continue;
                        l = Math.max(l, lo[kk]);
                        h = Math.min(h, hi[kk]);
                    }
                }
                // Example: own band 2.0 to 3.0 and a neighbour at 2.6 to 3.4 leave 2.6 to 3.0, 0.4
                // m, which passes; reading lo and hi rather than out keeps the result independent
                // of scan order.
                if (h - l < MIN_BAND) {
                    out.lo[k] = Float.POSITIVE_INFINITY;
                    out.hi[k] = Float.NEGATIVE_INFINITY;
                } else {
                    out.lo[k] = l;
                    out.hi[k] = h;
                }
            }
        }
        // Reads the final bands, so it must follow the pass above and precede nearestOpen, which
        // tests clear.
        out.distanceField();
        // Step counts from the open cell nearest the player.
        int start = out.nearestOpen(px, py, 12);
        if (start >= 0) {
            out.reachable = out.flood(start, out.geo);
            out.spawnCells = out.spawnCandidates();
        } else Arrays.fill(out.geo, FAR);
        return out;
    }

    /**
     * A cave tile is air when it is not solid, has no cave exit in or around it, and every corner has data, a floor of at least
     * {@link #DRY_DM} and at least {@link #MIN_CAVE_DM} of headroom.
     */
    private static boolean tileIsAir(CaveDataBuffer cave, short[] floor, short[] ceil, int corners, int tx0, int ty0, int i, int j) {
        int tx = tx0 + i;
        int ty = ty0 + j;
        Tiles.Tile t = cave.getTileType(tx, ty);
        // A missing tile type counts as not air.
        if (t == null || Tiles.isSolidCave(t)) return false;
        // Any exit in the 3 × 3 block around the tile rules it out, keeping the map back from cave
        // mouths.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (cave.getTileType(tx + dx, ty + dy) == Tiles.Tile.TILE_CAVE_EXIT) return false;
            }
        }
        for (int c = 0; c < 4; c++) {
            // c picks the corner: c & 1 adds a column and c >> 1 a row, so c = 3 reads corner (i +
            // 1, j + 1).
            int k = (j + (c >> 1)) * corners + i + (c & 1);
            short f = floor[k];
            short h = ceil[k];
            if (f == NO_DATA || h == NO_DATA) return false;
            // Units are decimetres, so this rejects a floor under 0.5 m and the next test headroom
            // under 2.5 m.
            if (f < DRY_DM) return false;
            if (h - f < MIN_CAVE_DM) return false;
        }
        return true;
    }

    /** Bilinear height from the corner grid, decimetres turned into metres. */
    private static float corner(short[] grid, int corners, int tx0, int ty0, float x, float y) {
        // Converts world metres to tile units within the window; e.g. x = (tx0 + 2.5) * 4 gives fx
        // = 2.5, so i = 2 and dx = 0.5.
        float fx = x / 4 - tx0;
        float fy = y / 4 - ty0;
        // Clamping to corners - 2 keeps k + corners + 1 inside the grid; positions past the window
        // then extrapolate from the edge tile instead of failing.
        int i = Math.min(corners - 2, Math.max(0, (int) Math.floor(fx)));
        int j = Math.min(corners - 2, Math.max(0, (int) Math.floor(fy)));
        float dx = fx - i;
        float dy = fy - j;
        int k = j * corners + i;
        float a = grid[k];
        float b = grid[k + 1];
        float c = grid[k + corners];
        float d = grid[k + corners + 1];
        return ((a * (1 - dx) + b * dx) * (1 - dy) + (c * (1 - dx) + d * dx) * dy) / 10f;
    }

    /** Chamfer distance transform over the clearance map: walls are zero, 1 by the axes, about 1.4 by the diagonals. */
    private void distanceField() {
        // Writes straight into clear; cells with an empty band start at zero as rock, the rest at
        // 1e6, above any real distance in the map.
        float inf = 1e6f;
        float[] d = clear;
        for (int k = 0; k < N * N; k++) {
            d[k] = hi[k] < lo[k] ? 0f : inf;
        }
        float diag = 1.41421356f;
        // The forward pass takes the left, upper and two upper diagonal neighbours, the backward
        // pass the mirror set; together they give each cell its chamfer distance to the nearest
        // rock.
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                int k = j * N + i;
                if (d[k] == 0f) continue;
                float v = d[k];
                // Outside the map counts as rock right next door, distance 1, so the map edge acts
                // as a wall.
                v = Math.min(v, i > 0 ? d[k - 1] + 1 : 1);
                v = Math.min(v, j > 0 ? d[k - N] + 1 : 1);
                v = Math.min(v, i > 0 && j > 0 ? d[k - N - 1] + diag : 1);
                v = Math.min(v, i + 1 < N && j > 0 ? d[k - N + 1] + diag : 1);
                d[k] = v;
            }
        }
        for (int j = N - 1; j >= 0; j--) {
            for (int i = N - 1; i >= 0; i--) {
                int k = j * N + i;
                if (d[k] == 0f) continue;
                float v = d[k];
                v = Math.min(v, i + 1 < N ? d[k + 1] + 1 : 1);
                v = Math.min(v, j + 1 < N ? d[k + N] + 1 : 1);
                v = Math.min(v, i + 1 < N && j + 1 < N ? d[k + N + 1] + diag : 1);
                v = Math.min(v, i > 0 && j + 1 < N ? d[k + N - 1] + diag : 1);
                d[k] = v;
            }
        }
        // Rock becomes -1; open cells become metres to the rock edge, measured half a cell back.
        for (int k = 0; k < N * N; k++) {
            // Example: a cell beside rock has d = 1 and becomes 0.25 m; a WALL_CLEAR of 1.25 m
            // needs d of at least 3, so open cells sit three cell steps or more from rock.
            d[k] = d[k] == 0f ? -1f : (d[k] - 0.5f) * CELL;
        }
    }

    /**
     * Returns the open cell with the smallest squared cell offset within a square of the given
     * radius, or -1; strict comparison lets the first cell in row-major order win ties.
     */
    private int nearestOpen(float x, float y, int radius) {
        int ci = (int) Math.floor((x - ox) / CELL);
        int cj = (int) Math.floor((y - oy) / CELL);
        int best = -1;
        int bestD = Integer.MAX_VALUE;
        for (int dj = -radius; dj <= radius; dj++) {
            for (int di = -radius; di <= radius; di++) {
                int i = ci + di;
                int j = cj + dj;
                if (i < 0 || j < 0 || i >= N || j >= N) continue;
                int k = j * N + i;
                int dd = di * di + dj * dj;
                if (dd < bestD && open(k)) {
                    bestD = dd;
                    best = k;
                }
            }
        }
        return best;
    }

    /**
     * Breadth-first step counts from {@code start} over open cells whose flight bands overlap their neighbour's. Returns the number of
     * cells reached.
     */
    private int flood(int start, short[] out) {
        // Every cell starts at FAR, so a FAR value doubles as the not-yet-visited test below.
        Arrays.fill(out, FAR);
        // Each cell is queued at most once, so N * N slots always suffice.
        int[] queue = new int[N * N];
        int head = 0;
        int tail = 0;
        out[start] = 0;
        queue[tail++] = start;
        while (head < tail) {
            int k = queue[head++];
            int i = k % N;
            int j = k / N;
            // All eight neighbours cost one step, so a diagonal move of about 0.71 m counts the
            // same as a straight 0.5 m move.
            short next = (short) Math.min(FAR - 1, out[k] + 1);
            for (int dj = -1; dj <= 1; dj++) {
                int jj = j + dj;
                if (jj < 0 || jj >= N) continue;
                for (int di = -1; di <= 1; di++) {
                    int ii = i + di;
                    if (ii < 0 || ii >= N || di == 0 && dj == 0) continue;
                    int kk = jj * N + ii;
                    // The last two tests require the bands to overlap, so a neighbour whose band
                    // lies wholly above or below the current one is not joined.
                    if (out[kk] != FAR || !open(kk) || lo[kk] > hi[k] || lo[k] > hi[kk]) continue;
                    out[kk] = next;
                    queue[tail++] = kk;
                }
            }
        }
        // tail counts every cell ever queued, start included.
        return tail;
    }

    /** Reached cells far enough in steps from the start, with room to spawn a bat. */
    private int[] spawnCandidates() {
        // ceil(9.0 / 0.5) = 18 steps.
        int minSteps = (int) Math.ceil(SPAWN_MIN_DIST / CELL);
        int n = 0;
        int[] tmp = new int[N * N];
        for (int k = 0; k < N * N; k++) {
            // FAR would pass the step test, so unreached cells are dropped first.
            if (geo[k] == FAR || geo[k] < minSteps) continue;
            if (clear[k] < SPAWN_CLEAR || hi[k] - lo[k] < SPAWN_BAND) continue;
            tmp[n++] = k;
        }
        // Trims the scratch array to the n cells found.
        return Arrays.copyOf(tmp, n);
    }

    // ================================================================ structures

    private static Field groundItemsField;
    /**
     * Reflection handles cached on first use and shared by every build.
     */
    private static Field houseRoofs;
    private static Field houseFloors;
    private static Field houseWalls;
    /**
     * Once set, these flags stop every later build from trying the matching step again.
     */
    private static boolean itemsFailed;
    private static boolean structuresFailed;

    private static void liftOverItems(World world, float[] lo, float ox, float oy) {
        // Returns quietly without a connection or listener; only a reflection failure sets
        // itemsFailed.
        if (itemsFailed || world.getServerConnection() == null) return;
        ServerConnectionListenerClass listener = world.getServerConnection().getServerConnectionListener();
        if (listener == null) return;
        Map<Long, Object> items;
        try {
            if (groundItemsField == null) {
                // Reads the listener's private groundItems map by reflection and caches the Field.
                groundItemsField = ServerConnectionListenerClass.class.getDeclaredField("groundItems");
                groundItemsField.setAccessible(true);
            }
            //noinspection unchecked
            items = (Map<Long, Object>) groundItemsField.get(listener);
        } catch (Throwable t) {
            // Without the table the bats know nothing about floor items.
            itemsFailed = true;
            logger.warning("Bats: cave floor items unavailable, bats keep to tunnels without them in mind: " + t);
            return;
        }
        if (items == null) return;
        // Iterates an array copy of the values taken here rather than the live view.
        for (Object o : items.values().toArray()) {
            if (!(o instanceof GroundItemCellRenderable)) continue;
            GroundItemCellRenderable it = (GroundItemCellRenderable) o;
            // Only items with a negative layer are used.
            if (it.getLayer() >= 0) continue;
            float x = it.getXPos();
            float y = it.getYPos();
            // Items up to 10 m outside the map are still read, since their clearance circle may
            // reach into it.
            if (x < ox - 10 || y < oy - 10 || x > ox + N * CELL + 10 || y > oy + N * CELL + 10) continue;
            float[] size = itemSize(it);
            // With the default size of radius 1.0 m and height 2.5 m, r = 1.7 m and the floor goes
            // to the item's height plus 3.2 m.
            float r = size[0] + ITEM_CLEAR;
            float top = it.getHPos() + size[1] + ITEM_CLEAR;
            int i0 = (int) Math.floor((x - r - CELL - ox) / CELL);
            int i1 = (int) Math.floor((x + r + CELL - ox) / CELL);
            int j0 = (int) Math.floor((y - r - CELL - oy) / CELL);
            int j1 = (int) Math.floor((y + r + CELL - oy) / CELL);
            for (int j = Math.max(0, j0); j <= Math.min(N - 1, j1); j++) {
                for (int i = Math.max(0, i0); i <= Math.min(N - 1, i1); i++) {
                    float cx = ox + (i + 0.5f) * CELL - x;
                    float cy = oy + (j + 0.5f) * CELL - y;
                    // Only cells whose centre lies within r + CELL of the item are raised; the box
                    // above just bounds the loop.
                    if (cx * cx + cy * cy > (r + CELL) * (r + CELL)) continue;
                    int k = j * N + i;
                    // Raise the floor over the item.
                    lo[k] = Math.max(lo[k], top);
                }
            }
        }
    }

    /** Rough radius and height from the model bounds, with a default when the model is missing or its bounds are implausible. */
    private static float[] itemSize(GroundItemCellRenderable it) {
        try {
            ModelResourceWrapper w = it.getModelWrapper();
            ModelDataBounds b = w == null || !w.isLoaded() ? null : w.getBounds();
            if (b != null) {
                // The radius is the diagonal of the largest absolute x and y extents, so an
                // off-centre model counts as reaching its far side in every direction.
                float ex = Math.max(Math.abs(b.getX0()), Math.abs(b.getX1()));
                float ey = Math.max(Math.abs(b.getY0()), Math.abs(b.getY1()));
                float r = (float) Math.sqrt(ex * ex + ey * ey);
                float h = b.getH1();
                // Bounds outside these ranges fall back to the default; a slightly negative top is
                // clamped to zero.
                if (r > 0 && r < 30 && h > -1 && h < 30) {
                    return new float[] { r, Math.max(0, h) };
                }
            }
        } catch (Throwable ignored) {
        }
        return new float[] { 1.0f, 2.5f };
    }

    /**
     * Marks the tiles under and around underground structures as not air. A reflection failure turns this off for good; other runtime
     * errors only skip it for this build.
     */
    private static void blockStructures(World world, boolean[] air, int tiles, int tx0, int ty0) {
        // Skipped on every build after a reflection failure.
        if (structuresFailed) return;
        try {
            // Without a client or listener the air set is left as is.
            if (world.getClient() == null || world.getClient().getConnectionListener() == null) return;
            Map<Long, StructureData> owners = world.getClient().getConnectionListener().getStructures();
            if (owners != null) {
                // All three house fields are fetched together, so testing roofs alone tells
                // whether they are cached.
                if (houseRoofs == null) {
                    houseRoofs = ReflectionUtil.getField(HouseData.class, "roofs");
                    houseFloors = ReflectionUtil.getField(HouseData.class, "floors");
                    houseWalls = ReflectionUtil.getField(HouseData.class, "walls");
                }
                // Loops over a copy of the values rather than the structure map itself.
                for (StructureData owner : new ArrayList<>(owners.values())) {
                    // Houses are blocked through their roof, floor and wall parts, bridges through
                    // their parts, anything else by its own tile.
                    if (owner == null || owner.getLayer() >= 0) continue;
                    if (owner instanceof HouseData) {
                        blockAll((Map<?, ? extends StructureData>) ReflectionUtil.getPrivateField(owner, houseRoofs), air, tiles, tx0, ty0);
                        blockAll((Map<?, ? extends StructureData>) ReflectionUtil.getPrivateField(owner, houseFloors), air, tiles, tx0, ty0);
                        blockAll((Map<?, ? extends StructureData>) ReflectionUtil.getPrivateField(owner, houseWalls), air, tiles, tx0, ty0);
                    } else if (owner instanceof BridgeData) {
                        // Bridges keep their spans in a map of parts.
                        blockAll(((BridgeData) owner).getBridgeParts(), air, tiles, tx0, ty0);
                    } else {
                        block(owner, air, tiles, tx0, ty0);
                    }
                }
            }
            // Structures also listed in the render cells over the area.
            ArrayList<Cell> seen = new ArrayList<>();
            // Probes one render cell every 4 tiles (16 m) across the window; seen skips a cell an
            // earlier probe already read.
            for (int tj = 0; tj < tiles; tj += 4) {
                for (int ti = 0; ti < tiles; ti += 4) {
                    Cell cell = world.getCellRenderer().findCell((tx0 + ti) * 4, (ty0 + tj) * 4, 0);
                    if (cell == null || seen.contains(cell)) continue;
                    seen.add(cell);
                    for (int list = 0; list < RainShelter.CELL_LISTS.length; list++) {
                        List<StructureData> structures = RainShelter.cellList(cell, list);
                        if (structures == null) continue;
                        for (int i = 0; i < structures.size(); i++) {
                            // A structure found both ways is blocked twice, which only clears the
                            // same flags again.
                            block(structures.get(i), air, tiles, tx0, ty0);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            structuresFailed = true;
            logger.severe("Bats: underground structure reflection failed, bats only avoid rock and items: " + e);
        } catch (RuntimeException ignored) {
            // Skipped for this build only.
        }
    }

    private static void blockAll(Map<?, ? extends StructureData> parts, boolean[] air, int tiles, int tx0, int ty0) {
        // Null or empty part maps add nothing.
        if (parts == null || parts.isEmpty()) return;
        for (StructureData s : new ArrayList<>(parts.values())) {
            block(s, air, tiles, tx0, ty0);
        }
    }

    /** The structure's tile and the ring of tiles around it. */
    private static void block(StructureData s, boolean[] air, int tiles, int tx0, int ty0) {
        // Surface structures are ignored; each underground one clears its tile and the ring around
        // it.
        if (s == null || s.getLayer() >= 0) return;
        int ci = s.getTileX() - tx0;
        int cj = s.getTileY() - ty0;
        for (int dj = -1; dj <= 1; dj++) {
            for (int di = -1; di <= 1; di++) {
                int i = ci + di;
                int j = cj + dj;
                // Tiles outside the window are dropped one by one, so a structure just past the
                // edge still clears the window tiles beside it.
                if (i >= 0 && j >= 0 && i < tiles && j < tiles) air[j * tiles + i] = false;
            }
        }
    }

}
