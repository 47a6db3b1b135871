/*
 * Answers how high a bird must stay at a point by taking the larger of two values: terrain height
 * plus a canopy allowance for tree and bush tiles, and the tallest structure part on that tile.
 * Structure heights come from a 128-tile grid centred on the player. refresh rebuilds that grid
 * lazily from inside height, so callers never manage it. A build pass fills the scratch array from
 * server-sent structure owners and from nearby render cells. A 3x3 max pass then produces a new
 * live array, which is swapped in together with its origin. All state is static and shared by
 * every caller.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.weather.RainShelter;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.structures.BridgeData;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.renderer.structures.FloorData;
import com.torrodex.client.renderer.structures.HouseData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.mesh.Tiles;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Obstacle heights for bird flight: terrain, tree and bush canopies, and player-built structures. Structures are read
 * from the structure data the client already holds (house parts, bridge parts, other owners, and the structure lists of
 * the cells around the player) and folded into a per-tile top height on a grid centred on the player.
 *
 * <p>The build is best effort: a reflection failure logs once and stops further rebuilds, after which birds only avoid
 * terrain and trees.
 */
final class BirdObstacles {
    private static final Logger logger = Logger.getLogger(BirdObstacles.class.getName());

    /** Extra height above the terrain for a tree tile and a bush tile. */
    static final float TREE_TOP = 18.0f;
    static final float BUSH_TOP = 5.0f;
    /** Height added above a structure part's hpos: walls and other parts, and flat floors or bridge parts. */
    private static final float WALL_TOP = 3.5f;
    private static final float DECK_TOP = 1.5f;
    /** Grid edge in tiles, centred on the player. */
    private static final int SIZE = 128;
    /** Cell scan step in tiles and the scan radius around the player. */
    private static final int CELL_TILES = 16;
    private static final int CELL_RADIUS_TILES = CELL_TILES * 3;
    /** The grid is rebuilt after this long, or once the player has moved this many tiles from the last build. */
    private static final long REFRESH_NANOS = 2_000_000_000L;
    private static final int MOVE_TILES = 12;

    /** Grid being rebuilt: top height per tile, -inf where nothing stands. */
    private static final float[] build = new float[SIZE * SIZE];
    /** Live grid with a one-tile max dilation applied, so neighbouring tiles also see a structure. */
    private static float[] top = new float[SIZE * SIZE];
    /**
     * Integer.MIN_VALUE means no grid has been built yet; structureTop and refresh both test it
     * before trusting originY or the grid.
     */
    private static int originX = Integer.MIN_VALUE;
    private static int originY;
    private static long builtNanos;
    private static int builtTileX;
    private static int builtTileY;
    /**
     * Set only when the house field reflection fails; once set, refresh returns at once and the
     * last live grid stays in use.
     */
    private static boolean failed;

    /** HouseData's private part maps, looked up on first use. */
    private static Field houseRoofs;
    private static Field houseFloors;
    private static Field houseWalls;

    /** Reused cell accumulator, compared by identity. */
    private static final Set<Cell> cells = Collections.newSetFromMap(new IdentityHashMap<Cell, Boolean>());

    private BirdObstacles() {}

    /**
     * Ground height plus a tree's or bush's canopy on nearby tiles, or the top of a structure on the tile, whichever is
     * higher.
     */
    static float height(World world, float x, float y) {
        float h = Birds.groundHeight(world, x, y);
        // World coordinates are divided by 4 to get tile indices, and floor keeps negative
        // coordinates on the correct tile: x = -1 gives tile -1 rather than 0.
        final int tx = (int)Math.floor(x / 4.0f);
        final int ty = (int)Math.floor(y / 4.0f);
        final float dx = tx - world.getPlayerCurrentTileX(), dy = ty - world.getPlayerCurrentTileY();
        // Only tiles within 200 tiles of the player read the near terrain buffer for a tree or
        // bush; farther tiles get bare ground plus any structure.
        if (dx * dx + dy * dy < 200 * 200) {
            Tiles.Tile t = world.getNearTerrainBuffer().getTileType(tx, ty);
            if (t != null) {
                if (t.isTree()) h += TREE_TOP;
                else if (t.isBush()) h += BUSH_TOP;
            }
        }
        return Math.max(h, structureTop(world, tx, ty));
    }

    /** The structure top above a tile, -inf when nothing was built there or the tile is outside the grid. */
    private static float structureTop(World world, int tx, int ty) {
        refresh(world);
        // Example: with the grid origin at (936, 1936), tile (1000, 2000) maps to column 64 and
        // row 64, which is cell 64 * 128 + 64.
        int c = tx - originX, r = ty - originY;
        if (originX == Integer.MIN_VALUE || c < 0 || r < 0 || c >= SIZE || r >= SIZE) return Float.NEGATIVE_INFINITY;
        return top[r * SIZE + c];
    }

    private static void refresh(World world) {
        if (failed) return;
        final int px = world.getPlayerCurrentTileX(), py = world.getPlayerCurrentTileY();
        final long now = System.nanoTime();
        // A rebuild happens only when there is no grid, when 2 seconds have passed, or when the
        // player has moved 12 or more tiles on either axis since the last build; otherwise the
        // cached grid answers.
        if (originX != Integer.MIN_VALUE && now - builtNanos < REFRESH_NANOS
            && Math.abs(px - builtTileX) < MOVE_TILES && Math.abs(py - builtTileY) < MOVE_TILES) return;
        // The timestamp is taken before the build, so a build that throws still waits a full
        // refresh interval before the next attempt.
        builtNanos = now;
        // Centres the grid: a player at tile (1000, 2000) gets origin (936, 1936), covering tiles
        // 936 to 1063 and 1936 to 2063.
        final int ox = px - SIZE / 2, oy = py - SIZE / 2;
        try {
            Arrays.fill(build, Float.NEGATIVE_INFINITY);
            // Below ground the build stays all -inf, so only terrain and trees count there.
            if (world.getPlayerLayer() >= 0) {
                addOwners(world, ox, oy);
                addCells(world, px, py, ox, oy);
            }
        } catch (RuntimeException e) {
            // Keep the previous grid and try again on the next rebuild.
            return;
        }
        // A fresh array is filled and then assigned, so top is never seen half dilated. Each cell
        // takes the max of its 3x3 neighbourhood, clipped at the grid edge, so a wall top of 10 on
        // one tile also raises its eight neighbours to 10.
        final float[] grown = new float[SIZE * SIZE];
        for (int r = 0; r < SIZE; r++)
            for (int c = 0; c < SIZE; c++) {
                float m = Float.NEGATIVE_INFINITY;
                for (int dr = -1; dr <= 1; dr++)
                    for (int dc = -1; dc <= 1; dc++) {
                        int rr = r + dr, cc = c + dc;
                        if (rr >= 0 && cc >= 0 && rr < SIZE && cc < SIZE) m = Math.max(m, build[rr * SIZE + cc]);
                    }
                grown[r * SIZE + c] = m;
            }
        // The origin and player position are published only after the new grid exists, so they
        // always describe the grid in use.
        top = grown;
        originX = ox;
        originY = oy;
        builtTileX = px;
        builtTileY = py;
    }

    /**
     * Structures the server has sent to the client. House parts sit in private maps reached by reflection; every map is
     * copied to a list before reading.
     */
    private static void addOwners(World world, int ox, int oy) {
        if (world.getClient() == null || world.getClient().getConnectionListener() == null) return;
        Map<Long, StructureData> owners = world.getClient().getConnectionListener().getStructures();
        if (owners == null || owners.isEmpty()) return;
        try {
            // The field lookups happen once; all three are set together, so checking roofs alone
            // is enough.
            if (houseRoofs == null) {
                houseRoofs = ReflectionUtil.getField(HouseData.class, "roofs");
                houseFloors = ReflectionUtil.getField(HouseData.class, "floors");
                houseWalls = ReflectionUtil.getField(HouseData.class, "walls");
            }
            // Owners on negative layers are skipped. The values are copied first, so changes to
            // the client's map during the loop do not disturb iteration.
            for (StructureData owner : new ArrayList<StructureData>(owners.values())) {
                if (owner == null || owner.getLayer() < 0) continue;
                if (owner instanceof HouseData) {
                    // The unchecked casts take the private fields to be maps of structure parts
                    // keyed by id.
                    markAll((Map<Long, ? extends StructureData>)ReflectionUtil.getPrivateField(owner, houseRoofs), ox, oy);
                    markAll((Map<Long, ? extends StructureData>)ReflectionUtil.getPrivateField(owner, houseFloors), ox, oy);
                    markAll((Map<Long, ? extends StructureData>)ReflectionUtil.getPrivateField(owner, houseWalls), ox, oy);
                } else if (owner instanceof BridgeData) {
                    markAll(((BridgeData)owner).getBridgeParts(), ox, oy);
                } else {
                    // Any other owner is marked at its own tile.
                    mark(owner, ox, oy);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Setting this stops all later rebuilds, but the cell pass of the current build still
            // runs.
            failed = true;
            logger.severe("BirdObstacles: house part reflection failed, birds only avoid terrain and trees: " + e);
        }
    }

    private static void markAll(Map<Long, ? extends StructureData> parts, int ox, int oy) {
        if (parts == null || parts.isEmpty()) return;
        for (StructureData s : new ArrayList<StructureData>(parts.values())) mark(s, ox, oy);
    }

    private static void addCells(World world, int px, int py, int ox, int oy) {
        cells.clear();
        try {
            // Samples every 16 tiles from 48 tiles before to 48 tiles after the player on both
            // axes, 7 by 7 = 49 points. Several points can fall in the same cell, and the identity
            // set keeps each cell once.
            for (int ty = py - CELL_RADIUS_TILES; ty <= py + CELL_RADIUS_TILES; ty += CELL_TILES)
                for (int tx = px - CELL_RADIUS_TILES; tx <= px + CELL_RADIUS_TILES; tx += CELL_TILES) {
                    // findCell takes world coordinates, hence the tile index times 4.
                    Cell cell = world.getCellRenderer().findCell(tx * 4, ty * 4, 0);
                    if (cell != null) cells.add(cell);
                }
            for (Cell cell : cells)
                for (int list = 0; list < RainShelter.CELL_LISTS.length; list++) {
                    List<StructureData> structures = RainShelter.cellList(cell, list);
                    if (structures == null) continue;
                    for (int i = 0; i < structures.size(); i++)
                        mark(structures.get(i), ox, oy);
                }
        } finally {
            // Clearing in finally empties the shared set even when a lookup throws.
            cells.clear();
        }
    }

    private static void mark(StructureData s, int ox, int oy) {
        if (s == null || s.getLayer() < 0) return;
        int c = s.getTileX() - ox, r = s.getTileY() - oy;
        // Parts on negative layers or outside the grid leave it unchanged.
        if (c < 0 || r < 0 || c >= SIZE || r >= SIZE) return;
        // Floors and bridge parts are flat decks; everything else counts as standing wall height.
        float extra = (s instanceof FloorData) || (s instanceof BridgePartData) ? DECK_TOP : WALL_TOP;
        int k = r * SIZE + c;
        // Keeps the highest part per tile: a floor with hpos 6 gives 7.5 and a wall with hpos 3
        // gives 6.5, so the tile stores 7.5.
        build[k] = Math.max(build[k], s.getHPos() + extra);
    }
}
