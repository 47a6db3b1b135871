/*
 * Keeps a square of tree cells around the player for far-off vegetation and, once per batch of
 * frame ticks, advances, uploads, groups and evicts them. setupDistantVegetationCells must run
 * first: it loads the tree and bush textures and builds the first cell set through
 * recomputeActiveCells. That set is rebuilt whenever the player drifts RECENTER_TILES or the
 * render distance changes. tickAllVegetationCells then ticks every cell with a placement stamp,
 * uploads waiting cells within a time budget, merges far cells into 4x4-cell groups and cleans up
 * dropped cells from the eviction queue. renderDistantTrees only reads the published cell and
 * group arrays.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.core.FrameTicks;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Logger;

public class DistantTrees {
    private static final Logger logger = Logger.getLogger(DistantTrees.class.getName());

    /**
     * Cells are 16x16 tiles; tile coordinates are divided by this to get the cell coordinates used
     * by cellKey.
     */
    private static final int CELL_SIZE_TILES = 16;
    /**
     * Multiplied by the elapsed tick count in drainEvictionQueue, so 3 ticks allow up to 36
     * cleanups in one call.
     */
    private static final int MAX_EVICTIONS_PER_TICK = 12;

    // Time budget for cell uploads per elapsed tick
    private static final long UPLOAD_NANOS_PER_TICK = 3_000_000L;

    /**
     * Time slice for group rebuilds per elapsed tick, used in updateGroups the same way the upload
     * budget is used in uploadCells.
     */
    private static final long GROUP_NANOS_PER_TICK = 3_000_000L;
    /**
     * Caps the tick multiplier of both budgets, so after a long stall of 10 ticks a call still
     * gets at most 4 * 3 ms = 12 ms.
     */
    private static final int MAX_BUDGET_TICKS = 4;

    /**
     * Entering needs a greater distance than staying: a grouped cell at 250 tiles stays grouped,
     * while an ungrouped cell at 250 stays alone.
     */
    private static final float GROUP_ENTER_TILES = 260f;
    private static final float GROUP_LEAVE_TILES = 240f;

    /**
     * Set whenever membership or group contents change; updateGroups re-buckets only while it is
     * true and leaves it set when the budget runs out with rebuilds left.
     */
    private static boolean groupWorkPending = false;

    private static int stamp = 0;

    /**
     * Starting at Integer.MIN_VALUE makes the first placementStamp call see a change and bump the
     * stamp.
     */
    private static int stampX = Integer.MIN_VALUE;
    private static int stampY;
    private static int stampDistance;
    private static int stampTable;

    /**
     * In tiles; read by recomputeActiveCells and placementStamp, so a change both resizes the cell
     * square and bumps the stamp on the next tick.
     */
    public static volatile int MAX_RENDER_DISTANCE = 500;

    static ResourceTexture treeTexture;
    static ResourceTexture bushTexture;

    public static HeadsUpDisplay headsUpDisplay;

    // Snapshot of the active cells, replaced as a whole in recomputeActiveCells()
    private static volatile Map<Long, DistantTreeCell> activeCells = Collections.emptyMap();
    /**
     * Array copy of activeCells' values for iteration; both are replaced together, so renderers
     * and ticks never see a half-built set.
     */
    private static volatile DistantTreeCell[] activeArray = new DistantTreeCell[0];

    /**
     * Keyed by groupKey; groupArray is the rendered copy of its values and is rebuilt only when a
     * group is created or released.
     */
    private static final Map<Long, DistantTreeGroup> groups = new HashMap<>();
    private static volatile DistantTreeGroup[] groupArray = new DistantTreeGroup[0];

    /**
     * Cells that no longer want a group but are still drawn by it, kept until they can draw on
     * their own; identity-based so cells are matched by instance.
     */
    private static final Set<DistantTreeCell> leavingGroup = Collections.newSetFromMap(new IdentityHashMap<>());

    // Cells dropped from the active set, cleaned up under a per-tick cap
    private static final ConcurrentLinkedDeque<DistantTreeCell> evictionQueue = new ConcurrentLinkedDeque<>();

    private static boolean initialized = false;
    private static World world;

    // Tile position at which the cells were last computed; recompute triggers
    // when the player has moved at least RECENTER_TILES from here
    private static final int RECENTER_TILES = 64;
    private static final long KEY_MIX = 0x9E3779B97F4A7C15L;
    private static int centerTileX;
    private static int centerTileY;

    private DistantTrees() {

    }

    /**
     * Returns true for any render_distance command, even when the argument count or number is
     * wrong, and false for other commands; it expects exactly two entries and parses the second.
     */
    public static boolean changeRenderDistance(String command, String[] parameters) {
        if (command.equalsIgnoreCase("render_distance")) {
            try {
                if (parameters.length == 2) {
                    MAX_RENDER_DISTANCE = Integer.parseInt(parameters[1]);
                    printToConsole("Render distance for distant trees: " + MAX_RENDER_DISTANCE);
                    if (initialized)
                        recomputeActiveCells();
                } else {
                    printToConsole("Incorrect number of arguments supplied: render_distance <Number of tiles>");
                }
            } catch (NumberFormatException e) {
                printToConsole("Only numbers are possible for the render distance.");
            }
            return true;
        }
        return false;
    }

    public static void refreshDistantTreeCells() {
        if (initialized)
            recomputeActiveCells();
    }

    // Draws the active cells and groups; preparation and uploads happen in
    // tickAllVegetationCells.
    public static void renderDistantTrees(Queue queue) {
        for (DistantTreeCell cell : activeArray)
            cell.renderTrees(queue);
        for (DistantTreeGroup group : groupArray)
            group.render(queue);
    }

    // Uploads waiting cells, on-screen and nearest first, until the time
    // budget for the elapsed ticks is used up.
    private static void uploadCells(DistantTreeCell[] cells, int ticks) {
        List<DistantTreeCell> candidates = new ArrayList<>();
        for (DistantTreeCell cell : cells)
            if (cell.wantsUpload())
                candidates.add(cell);
        if (candidates.isEmpty())
            return;
        // On-screen cells sort before off-screen ones, and within each side the nearer cell comes
        // first.
        candidates.sort((a, b) -> a.isOnScreen() != b.isOnScreen()
                ? (a.isOnScreen() ? -1 : 1)
                : Float.compare(a.getDistanceTiles(), b.getDistanceTiles()));
        // With 2 elapsed ticks the deadline is 6 ms ahead; the check follows each upload, so at
        // least one cell always uploads.
        long end = System.nanoTime() + UPLOAD_NANOS_PER_TICK * Math.min(ticks, MAX_BUDGET_TICKS);
        for (DistantTreeCell cell : candidates) {
            cell.upload();
            if (System.nanoTime() >= end)
                break;
        }
    }

    public static void setAllOutdated() {
        for (DistantTreeCell cell : activeArray)
            cell.setOutdated();
    }

    /**
     * Outdates only the cells that overlap the outer rectangle but do not lie fully inside the
     * inner one, i.e. those touching the band between them.
     */
    public static void setOutdatedWhereChanged(int outerMinX, int outerMinY, int outerMaxX, int outerMaxY, int innerMinX, int innerMinY, int innerMaxX, int innerMaxY) {
        for (DistantTreeCell cell : activeArray) {
            // Cell (2, 3) covers tiles 32..48 in x and 48..64 in y; the edges are inclusive in
            // both overlap tests.
            int minX = cell.getCellX() * CELL_SIZE_TILES;
            int minY = cell.getCellY() * CELL_SIZE_TILES;
            int maxX = minX + CELL_SIZE_TILES;
            int maxY = minY + CELL_SIZE_TILES;
            if (maxX < outerMinX || minX > outerMaxX || maxY < outerMinY || minY > outerMaxY)
                continue;
            // An inner rectangle with min above max excludes nothing, so every overlapping cell is
            // outdated.
            if (innerMinX <= innerMaxX && innerMinY <= innerMaxY && minX >= innerMinX && maxX <= innerMaxX && minY >= innerMinY && maxY <= innerMaxY)
                continue;
            cell.setOutdated();
        }
    }

    public static World getWorld() {
        return world;
    }

    public static void setupDistantVegetationCells(World world) {
        if (!initialized) {
            // Set before any loading, so later calls do nothing even with a different world.
            initialized = true;

            // TODO: Check different solution for Static usage?
            DistantTrees.world = world;

            // Prepare texture atlases
            treeTexture = ResourceTextureLoader.getTexture("img.terrain.treemap" + world.getSeasonManager().getSeasonAppendix());
            // The season appendix is added to both texture names so the season variant of each map
            // is loaded.
            bushTexture = ResourceTextureLoader.getTexture("img.terrain.bushmap" + world.getSeasonManager().getSeasonAppendix());

            recomputeActiveCells();
        }
    }

    // Notifies the active cell at the given position that the vanilla cell
    // there has been built.
    public static void vanillaCellBuilt(int cellX, int cellY) {
        DistantTreeCell cell = activeCells.get(cellKey(cellX, cellY));
        if (cell != null)
            cell.markVanillaBuilt();
    }

    // Runs on the last frame tick only, using the elapsed tick count for the budgets
    public static void tickAllVegetationCells() {
        // Earlier frame ticks return at once; the last one does all the work with the full tick
        // count.
        if (!initialized || !FrameTicks.last())
            return;
        int ticks = FrameTicks.count();

        // Recenter the cell grid once the player has moved RECENTER_TILES from the last center
        if (initialized &&
                (Math.abs(world.getPlayerCurrentTileX() - centerTileX) >= RECENTER_TILES ||
                        Math.abs(world.getPlayerCurrentTileY() - centerTileY) >= RECENTER_TILES))
            recomputeActiveCells();

        // Calls to cell.tick see the same stamp until the player tile, render distance or thinning
        // table changes.
        int stamp = placementStamp();
        DistantTreeCell[] cells = activeArray;
        for (DistantTreeCell cell : cells)
            cell.tick(ticks, stamp);
        // Runs after the ticks, and groups update before evictions, so a cell evicted this call is
        // cleared from its group before being cleaned up.
        uploadCells(cells, ticks);
        updateGroups(cells, ticks);
        drainEvictionQueue(ticks);
    }

    // Distance-bucketed merging: cells past GROUP_ENTER_TILES render as one
    // batch per 64x64-tile square, with hysteresis so cells under the moving
    // player do not flip every few tiles. A leaving cell stays in the group
    // until it can draw on its own or the group no longer draws it.
    private static void updateGroups(DistantTreeCell[] cells, int ticks) {
        // Group only when GPU billboard facing is active
        boolean gpu = BillboardFacing.gpuActive();
        for (DistantTreeCell cell : cells) {
            boolean was = cell.isGrouped();
            float distance = cell.getDistanceTiles();
            // A cell can only be grouped when GPU facing is active and it is in the ring; the
            // threshold used depends on whether it is grouped now.
            boolean want = gpu && cell.isInRing()
                    && (was ? distance > GROUP_LEAVE_TILES : distance > GROUP_ENTER_TILES);
            if (want != was) {
                cell.setGrouped(want);
                if (want) {
                    leavingGroup.remove(cell);
                    markGroupDirty(cell);
                    groupWorkPending = true;
                    cell.seeDataVersion(); // the baked lump supersedes outdates
                } else {
                    leavingGroup.add(cell); // straggler until the release is approved
                    cell.forgetDataVersion(); // a re-group must rebake the lump
                }
            } else if (want && !cell.dataVersionSeen()) {
                // Outdates that arrived while grouped changed no state - without
                // a rebake the lump shows data that no longer exists
                cell.seeDataVersion();
                markGroupDirty(cell);
                groupWorkPending = true;
            }
        }
        // A leaving cell is kept while it is still ungrouped, cannot draw itself and its group
        // still draws it; otherwise it is dropped and its group dirtied.
        if (!leavingGroup.isEmpty()) {
            Iterator<DistantTreeCell> it = leavingGroup.iterator();
            while (it.hasNext()) {
                DistantTreeCell cell = it.next();
                if (!cell.isGrouped() && !cell.ownDrawReady() && groupDraws(cell))
                    continue;
                it.remove();
                markGroupDirty(cell); // the cohort shrinks: republish the lump
                groupWorkPending = true;
            }
        }
        // Re-bucketing runs only when pending work was flagged
        if (!groupWorkPending)
            return;
        // Cleared before rebuilding; the budget loop sets it again when rebuilds are left over.
        groupWorkPending = false;
        boolean structural = false;
        // Leaving cells are bucketed too, so their group keeps drawing them until the release.
        Map<Long, List<DistantTreeCell>> buckets = new HashMap<>();
        for (DistantTreeCell cell : cells)
            if (cell.isGrouped() || leavingGroup.contains(cell))
                buckets.computeIfAbsent(groupKey(cell), k -> new ArrayList<>()).add(cell);
        // Groups with no members are released
        for (Map.Entry<Long, DistantTreeGroup> entry : new ArrayList<>(groups.entrySet()))
            if (!buckets.containsKey(entry.getKey())) {
                entry.getValue().release();
                groups.remove(entry.getKey());
                structural = true;
            }
        // Create groups for new buckets and hand dirty groups their current members
        List<DistantTreeGroup> pending = new ArrayList<>();
        for (Map.Entry<Long, List<DistantTreeCell>> entry : buckets.entrySet()) {
            DistantTreeGroup group = groups.get(entry.getKey());
            if (group == null) {
                // Group coordinates come from the first member's cell floor-divided by 4, e.g.
                // cell (-1, 5) gives group (-1, 1), matching groupKey.
                DistantTreeCell first = entry.getValue().get(0);
                group = new DistantTreeGroup(world,
                        Math.floorDiv(first.getCellX(), 4),
                        Math.floorDiv(first.getCellY(), 4));
                groups.put(entry.getKey(), group);
                structural = true;
            }
            if (group.isDirty()) {
                group.setPendingMembers(entry.getValue());
                pending.add(group);
            }
        }
        // Rebuild dirty groups nearest first, on-screen before off-screen
        Map<DistantTreeGroup, Float> priority = new IdentityHashMap<>();
        for (DistantTreeGroup group : pending)
            priority.put(group, group.nearestDistanceTiles() + (group.isOnScreen() ? 0f : 1_000_000f));
        pending.sort((a, b) -> Float.compare(priority.get(a), priority.get(b)));

        long end = System.nanoTime() + GROUP_NANOS_PER_TICK * Math.min(ticks, MAX_BUDGET_TICKS);
        for (int i = 0; i < pending.size(); i++) {
            pending.get(i).rebuildPending();
            if (System.nanoTime() >= end) {
                // Groups past the break stay dirty and get their members again on the next call
                // with pending work.
                groupWorkPending = i + 1 < pending.size();
                break;
            }
        }
        // Member changes inside an existing group do not need a new array; only added or released
        // groups do.
        if (structural)
            groupArray = groups.values().toArray(new DistantTreeGroup[0]);
    }

    // Whether the cell's group currently draws it
    static boolean groupDraws(DistantTreeCell cell) {
        DistantTreeGroup group = groups.get(groupKey(cell));
        return group != null && group.draws(cell);
    }

    private static void markGroupDirty(DistantTreeCell cell) {
        DistantTreeGroup group = groups.get(groupKey(cell));
        if (group != null)
            group.markDirty();
    }

    // Groups span 4x4 cells
    private static long groupKey(DistantTreeCell cell) {
        // floorDiv puts cells -4..-1 into group -1 rather than 0, as plain division would.
        return cellKey(Math.floorDiv(cell.getCellX(), 4),
                Math.floorDiv(cell.getCellY(), 4));
    }

    private static void drainEvictionQueue(int ticks) {
        // The cap grows with the elapsed ticks; the loop also stops early once the queue is empty.
        for (int processed = 0; processed < MAX_EVICTIONS_PER_TICK * ticks; processed++) {
            DistantTreeCell cell = evictionQueue.poll();
            if (cell == null)
                break;

            // Evicted cells must leave every group they entered: a group
            // holding a dead cell would never release
            if (cell.isGrouped() || leavingGroup.remove(cell)) {
                markGroupDirty(cell);
                cell.setGrouped(false);
                groupWorkPending = true;
            }
            cell.forgetDataVersion();

            cell.cleanup();
        }
    }

    /**
     * Synchronized so calls from the tick and from the render distance command cannot build sets
     * at once.
     */
    private static synchronized void recomputeActiveCells() {
        int playerTileX = world.getPlayerCurrentTileX();
        int playerTileY = world.getPlayerCurrentTileY();
        int worldSize = world.getWorldSize();

        centerTileX = playerTileX;
        centerTileY = playerTileY;

        // Cover a square of (2 * (MAX_RENDER_DISTANCE + RECENTER_TILES)) tiles
        // around the player, so a recenter every RECENTER_TILES of movement
        // never shows the horizon before the next recenter fires
        int reach = MAX_RENDER_DISTANCE + RECENTER_TILES;
        int minTileX = Math.max(0, playerTileX - reach);
        int maxTileX = Math.min(worldSize - 1, playerTileX + reach);
        int minTileY = Math.max(0, playerTileY - reach);
        int maxTileY = Math.min(worldSize - 1, playerTileY + reach);
        // When the clamped range is empty the old cell set stays, although the center has already
        // moved.
        if (minTileX > maxTileX || minTileY > maxTileY)
            return;

        // Both bounds are inclusive cell indices: tile 664 gives cell 41.
        int minCellX = minTileX / CELL_SIZE_TILES;
        int maxCellX = maxTileX / CELL_SIZE_TILES;
        int minCellY = minTileY / CELL_SIZE_TILES;
        int maxCellY = maxTileY / CELL_SIZE_TILES;

        Map<Long, DistantTreeCell> oldActive = activeCells;
        Map<Long, DistantTreeCell> newActive = new HashMap<>();

        for (int cellX = minCellX; cellX <= maxCellX; cellX++)
            for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
                long key = cellKey(cellX, cellY);
                // Cells already active are reused so their state survives the recenter.
                DistantTreeCell cell = oldActive.get(key);
                if (cell == null) {
                    cell = new DistantTreeCell(world);
                    cell.setCellPosition(cellX, cellY);
                }
                newActive.put(key, cell);
            }

        // Dropped cells are only queued here; drainEvictionQueue cleans them up a few at a time
        // during ticks.
        for (Map.Entry<Long, DistantTreeCell> entry : oldActive.entrySet())
            if (!newActive.containsKey(entry.getKey()))
                evictionQueue.add(entry.getValue());

        // Publish the new set; readers see either the old or the new array
        activeCells = newActive;
        activeArray = newActive.values().toArray(new DistantTreeCell[0]);
    }

    private static long cellKey(int cellX, int cellY) {
        // x goes in the high 32 bits and y in the low 32, masked so a negative y does not
        // overwrite x; KEY_MIX is odd, so the multiply keeps distinct coordinates distinct.
        return ((((long) cellX) << 32) | (cellY & 0xFFFFFFFFL)) * KEY_MIX;
    }

    // Changes whenever the player tile, the render distance or the thinning table changes
    private static int placementStamp() {
        int x = world.getPlayerCurrentTileX();
        int y = world.getPlayerCurrentTileY();
        int distance = MAX_RENDER_DISTANCE;
        int table = TreeThinning.tableVersion();
        // Any of the four values changing bumps the counter once, e.g. one step of the player from
        // tile 10 to 11 gives a new stamp.
        if (x != stampX || y != stampY || distance != stampDistance || table != stampTable) {
            stampX = x;
            stampY = y;
            stampDistance = distance;
            stampTable = table;
            stamp++;
        }
        return stamp;
    }

    private static void printToConsole(String msg) {
        // Does nothing before a display is set or for empty messages.
        if (headsUpDisplay != null && msg != null && !msg.isEmpty())
            headsUpDisplay.consoleOutput(msg);
    }
}
