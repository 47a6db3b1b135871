/*
 * Keeps three camera-centred ground type windows up to date on a daemon thread, which setView
 * starts and stop ends. Each cycle, every level whose previous window has been taken either
 * refills completely (when unplaced or far off) after a hold handshake, or shifts by at most 15
 * texels and fills only the exposed strips. It then publishes the window bounds in pendingWindow.
 * Level 0 reads the near terrain buffer within 96 tiles of the player and exact tiles beyond that;
 * levels 1 and 2 read coarse refinement cells. pendingWindow and the hold flags are read and
 * written under this object's monitor, while texels and dirty are written by the worker without
 * locking.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.mesh.Tiles;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.Logger;

/**
 * The fine ground type field: for each of three levels a 1024 x 1024 toroidal
 * window of packed texels centred on the camera, filled by a background thread.
 * Changed texels are flagged per 64 x 64 block, and a freshly placed or shifted
 * window is handed over through pendingWindow.
 *
 * Each texel packs the base type in bits 0-7, 0x80 | diagonal direction in bits
 * 8-15, HARD in bit 14, the two secondary types of a diagonal in bits 16-23 and
 * 24-31, and the derived flags NEAR_HARD (bit 12) and UNIFORM (bit 13), which
 * are computed from the texel's neighbours.
 */
public final class GroundTypeField
{
    private static final Logger logger = Logger.getLogger(GroundTypeField.class.getName());

    public static final int LEVELS = 3;
    public static final int SIZE = 1024;
    /**
     * Because SIZE is a power of two, coordinate & MASK wraps negatives too: -1 & 1023 = 1023.
     */
    public static final int MASK = SIZE - 1;
    /** Tile units per texel of each level. */
    public static final int[] CELL = { 1, 2, 8 };
    /** Half side of each level's window, in texels. */
    static final int RADIUS = 504;
    /** Largest window shift per cycle, in texels. */
    static final int MAX_SHIFT = 15;
    /** Side of one dirty block, in texels. */
    static final int BLOCK = 64;
    /**
     * 16 x 16 = 256 dirty flags per level.
     */
    static final int BLOCKS = SIZE / BLOCK;
    /** Texels around the player read from the near terrain buffer. */
    static final int NEAR_RADIUS = 96;

    /** Centre distance beyond which a level is refilled from scratch instead of shifted. */
    private static final int RESET_DISTANCE = 126;
    /**
     * Interval in milliseconds for refreshing the level-0 area around the player.
     */
    private static final long NEAR_REFRESH_MS = 1000L;
    /**
     * Interval in milliseconds after which every placed level is refilled in full.
     */
    private static final long FULL_REFRESH_MS = 4000L;

    // Texel flags beside the base type in the low byte.
    /** The texel and its eight neighbours hold the same type with no diagonal. */
    static final int UNIFORM = 0x2000;
    /** The texel's type is a road, a hole or a visible mine door. */
    static final int HARD = 0x4000;
    /** A HARD texel lies within one texel of this one. */
    static final int NEAR_HARD = 0x1000;

    /** The flags derived from neighbours. */
    private static final int DERIVED = UNIFORM | NEAR_HARD;

    /** The packed texels of each level, indexed toroidally. */
    final int[][] texels = new int[LEVELS][SIZE * SIZE];
    /** One flag per 64 x 64 texel block: set when the block changed. */
    final AtomicIntegerArray[] dirty = new AtomicIntegerArray[LEVELS];
    /** The window handed over for upload, per level. */
    final int[][] pendingWindow = new int[LEVELS][];
    /** The handshake before a level is refilled from scratch. */
    final boolean[] holdRequested = new boolean[LEVELS];
    /**
     * Cleared when a hold is requested; hold returns once another thread sets it.
     */
    final boolean[] holdAcknowledged = new boolean[LEVELS];

    /**
     * Centre of each level's window, in that level's texels.
     */
    private final int[] centreX = new int[LEVELS];
    private final int[] centreY = new int[LEVELS];
    /**
     * False until the first full fill; cycle treats an unplaced level like a reset.
     */
    private final boolean[] placed = new boolean[LEVELS];

    /**
     * The view fields are volatile because setView's caller writes them and the worker reads them.
     */
    private volatile World world;
    private volatile float cameraX;
    private volatile float cameraZ;
    private volatile boolean running;
    private volatile Thread thread;
    /**
     * lastFullRefresh starts at 0, so the first cycle always takes the full refill branch whatever
     * this value is.
     */
    private int seenVersion = Integer.MIN_VALUE;
    private long lastNearRefresh;
    private long lastFullRefresh;

    GroundTypeField()
    {
        for (int l = 0; l < LEVELS; l++) dirty[l] = new AtomicIntegerArray(BLOCKS * BLOCKS);
    }

    void setView(World world, float cameraX, float cameraZ)
    {
        this.world = world;
        this.cameraX = cameraX;
        this.cameraZ = cameraZ;
        // A thread starts only while running is false, so further calls just update the view;
        // after stop, a call with a non-null world starts a new thread.
        if (!running && world != null)
        {
            running = true;
            thread = new Thread(new Runnable()
            {
                public void run() { loop(); }
            }, "SharpGround type field");
            // Daemon, so this thread never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    void stop() { running = false; }

    private void loop()
    {
        // stop takes effect between cycles; the hold wait also checks running.
        while (running && thread == Thread.currentThread())
        {
            try
            {
                cycle();
                Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (Throwable t)
            {
                // Any other failure is logged and the loop pauses one second before the next
                // cycle.
                logger.warning("SharpGround: type field update failed: " + t);
                try { Thread.sleep(1000L); } catch (InterruptedException e) { return; }
            }
        }
    }

    private void cycle() throws InterruptedException
    {
        // Read once, so the whole cycle uses a single World even if setView changes it.
        World w = this.world;
        if (w == null) return;
        // Camera position in tiles.
        int px = (int)Math.floor(cameraX / 4.0f);
        // Dividing by 4 turns camera coordinates into tiles; floor rounds negatives down.
        int py = (int)Math.floor(cameraZ / 4.0f);
        long now = System.currentTimeMillis();

        for (int l = 0; l < LEVELS; l++)
        {
            // A level whose window or hold request is still outstanding is skipped this cycle.
            if (hasPending(l)) continue; // the previous window has not been taken yet
            // floorDiv maps negative tiles down as well: tile -3 at CELL 2 is cell -2.
            final int cx = Math.floorDiv(px, CELL[l]);
            final int cy = Math.floorDiv(py, CELL[l]);
            if (!placed[l] || Math.abs(cx - centreX[l]) > RESET_DISTANCE || Math.abs(cy - centreY[l]) > RESET_DISTANCE)
            {
                // Blocks until the hold is acknowledged, then rewrites the whole window.
                hold(l);
                centreX[l] = cx;
                centreY[l] = cy;
                placed[l] = true;
                // The window is 2 * 504 + 1 = 1009 texels per side, under SIZE, so no two window
                // texels share a slot.
                fill(w, l, cx - RADIUS, cy - RADIUS, cx + RADIUS, cy + RADIUS, px, py, cx, cy);
                publish(l);
                continue;
            }
            // Example: a camera 20 cells to the right moves the window 15 now and the remaining 5
            // in a later cycle.
            int dx = clamp(cx - centreX[l], -MAX_SHIFT, MAX_SHIFT);
            int dy = clamp(cy - centreY[l], -MAX_SHIFT, MAX_SHIFT);
            // A move of under 4 texels on both axes is skipped, so the window may trail the camera
            // by up to 3 texels.
            if (Math.abs(dx) < 4 && Math.abs(dy) < 4) continue;
            // Shifting the window exposes a strip on each side it moved
            // towards: only those strips are filled.
            int ox = centreX[l], oy = centreY[l];
            int nx = ox + dx, ny = oy + dy;
            // Example: with ox=100 and dx=15, the right strip is x 605..619, the columns that just
            // entered, over the new y range.
            if (dx > 0) fill(w, l, ox + RADIUS + 1, ny - RADIUS, nx + RADIUS, ny + RADIUS, px, py, nx, ny);
            else if (dx < 0) fill(w, l, nx - RADIUS, ny - RADIUS, ox - RADIUS - 1, ny + RADIUS, px, py, nx, ny);
            // The y strip spans the new x range, so when both axes move, the corner is filled
            // twice; fill's comparisons make the repeat mark nothing.
            if (dy > 0) fill(w, l, nx - RADIUS, oy + RADIUS + 1, nx + RADIUS, ny + RADIUS, px, py, nx, ny);
            else if (dy < 0) fill(w, l, nx - RADIUS, ny - RADIUS, nx + RADIUS, oy - RADIUS - 1, px, py, nx, ny);
            centreX[l] = nx;
            centreY[l] = ny;
            // Bounds are published even after a shift that marked no block dirty.
            publish(l);
        }

        // Refill every level when the distant refinement data changes or every
        // few seconds; otherwise refresh the area around the player every second.
        int dv = DistantTerrainRefinement.dataVersion();
        // A new refinement data version, or 4 s since the last full refill, refills every placed
        // level and resets the near timer as well.
        if (dv != seenVersion || now - lastFullRefresh > FULL_REFRESH_MS)
        {
            seenVersion = dv;
            lastFullRefresh = now;
            lastNearRefresh = now;
            for (int l = 0; l < LEVELS; l++)
            {
                if (placed[l]) fill(w, l, centreX[l] - RADIUS, centreY[l] - RADIUS, centreX[l] + RADIUS, centreY[l] + RADIUS, px, py, centreX[l], centreY[l]);
            }
        }
        else if (now - lastNearRefresh > NEAR_REFRESH_MS && placed[0])
        {
            lastNearRefresh = now;
            // Reaches two texels past NEAR_RADIUS and is clipped to the level-0 window.
            int r = NEAR_RADIUS + 2;
            fill(w, 0, Math.max(px - r, centreX[0] - RADIUS), Math.max(py - r, centreY[0] - RADIUS),
                Math.min(px + r, centreX[0] + RADIUS), Math.min(py + r, centreY[0] + RADIUS), px, py, centreX[0], centreY[0]);
        }
    }

    private boolean hasPending(int l)
    {
        synchronized (this)
        {
            // A pending window or a hold request both count as outstanding.
            return pendingWindow[l] != null || holdRequested[l];
        }
    }

    /** Requests a hold on a level and waits for its acknowledgement before the level is refilled from scratch. */
    private void hold(int l) throws InterruptedException
    {
        // The flags are set under the monitor, but the poll sleeps 20 ms outside it so the
        // acknowledging thread can take the monitor.
        synchronized (this)
        {
            holdRequested[l] = true;
            holdAcknowledged[l] = false;
        }
        // If stop() is called while waiting, the loop ends, clears holdRequested and throws so
        // the level is not refilled.
        while (running && thread == Thread.currentThread())
        {
            synchronized (this)
            {
                if (holdAcknowledged[l])
                {
                    holdRequested[l] = false;
                    return;
                }
            }
            Thread.sleep(20L);
        }
        synchronized (this)
        {
            holdRequested[l] = false;
        }
        throw new InterruptedException();
    }

    private void publish(int l)
    {
        synchronized (this)
        {
            // Inclusive bounds minX, minY, maxX, maxY in level texels; a fresh array each time, so
            // one already handed out is never changed.
            pendingWindow[l] = new int[]{ centreX[l] - RADIUS, centreY[l] - RADIUS, centreX[l] + RADIUS, centreY[l] + RADIUS };
        }
    }

    private static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Recomputes the texels of a range, then the derived flags of that range and its one texel border, marking changed blocks dirty. */
    private void fill(World w, int l, int x0, int y0, int x1, int y1, int px, int py, int cx, int cy)
    {
        // Empty or inverted ranges return at once.
        if (x1 < x0 || y1 < y0) return;
        // Only level 0 reads the near buffer.
        NearTerrainDataBuffer near = l == 0 ? w.getNearTerrainBuffer() : null;
        int[] mirror = texels[l];
        AtomicIntegerArray marks = dirty[l];
        for (int y = y0; y <= y1; y++)
        {
            int row = (y & MASK) * SIZE;
            for (int x = x0; x <= x1; x++)
            {
                int v = texel(l, x, y, near, px, py);
                int i = row + (x & MASK);
                // The comparison ignores derived flags, so a texel whose base is unchanged keeps
                // its flags and does not dirty its block.
                if ((mirror[i] & ~DERIVED) != v)
                {
                    mirror[i] = v;
                    // Block index example: x=130, y=70 gives row 70/64=1 and column 130/64=2, so
                    // flag 1*16+2 = 18.
                    marks.set(((y & MASK) / BLOCK) * BLOCKS + (x & MASK) / BLOCK, 1);
                }
            }
        }
        // Derived flags, kept one texel inside the window edge so every
        // neighbour read lies in the window.
        int ix0 = Math.max(x0 - 1, cx - RADIUS + 1);
        int iy0 = Math.max(y0 - 1, cy - RADIUS + 1);
        int ix1 = Math.min(x1 + 1, cx + RADIUS - 1);
        int iy1 = Math.min(y1 + 1, cy + RADIUS - 1);
        for (int y = iy0; y <= iy1; y++)
        {
            for (int x = ix0; x <= ix1; x++)
            {
                int i = (y & MASK) * SIZE + (x & MASK);
                int base = mirror[i] & ~DERIVED;
                // 0x8000 marks a written texel, 0x700 holds the diagonal direction.
                boolean uniform = (base & 0x8000) != 0 && (base & 0x700) == 0;
                boolean nearHard = false;
                for (int dy = -1; dy <= 1; dy++)
                {
                    int row = ((y + dy) & MASK) * SIZE;
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        int n = mirror[row + ((x + dx) & MASK)] & ~DERIVED;
                        // The nine bases must match exactly, secondaries and HARD included, so any
                        // diagonal or different type nearby clears UNIFORM.
                        uniform &= n == base;
                        // The centre texel counts too, so every HARD texel also gets NEAR_HARD.
                        nearHard |= (n & HARD) != 0;
                    }
                }
                int v = base | (uniform ? UNIFORM : 0) | (nearHard ? NEAR_HARD : 0);
                if (mirror[i] != v)
                {
                    mirror[i] = v;
                    marks.set(((y & MASK) / BLOCK) * BLOCKS + (x & MASK) / BLOCK, 1);
                }
            }
        }
    }

    private int texel(int l, int x, int y, NearTerrainDataBuffer near, int px, int py)
    {
        if (l == 0)
        {
            // Within 96 tiles of the player on both axes the near buffer is used; at level 0 one
            // texel is one tile.
            boolean useNear = near != null && Math.abs(x - px) <= NEAR_RADIUS && Math.abs(y - py) <= NEAR_RADIUS;
            int tile = tileAt(x, y, near, useNear);
            // Negative coordinates give 0, which lacks the 0x8000 written marker.
            if (tile < 0) return 0;
            int type = tile & 0xff;
            Tiles.Tile t = Tiles.getTile((byte)type);
            // The direction comes from the tile type and its data byte.
            int dir = DiagonalTiles.direction(t, (byte)(tile >> 8));
            if (dir == 0) return pack(type, 0, 0, 0);
            // The two secondary types are the road secondaries of the neighbours at quarter
            // offsets 1 and 2; where no tile exists, the base type is used.
            int a = secondary(x + DiagonalTiles.quarterDx(dir, 1), y + DiagonalTiles.quarterDy(dir, 1), near, useNear, type);
            int b = secondary(x + DiagonalTiles.quarterDx(dir, 2), y + DiagonalTiles.quarterDy(dir, 2), near, useNear, type);
            return pack(type, dir, a, b);
        }
        // Level 1 reads textureCell2 and level 2 reads textureCell8, both at that level's texel
        // coordinates.
        int type = l == 1 ? DistantTerrainRefinement.textureCell2(x, y) : DistantTerrainRefinement.textureCell8(x, y);
        if (type < 0) return 0; // no refinement data for this cell
        return pack(type & 0xff, 0, 0, 0);
    }

    /** The tile type in the low byte and its data in the next, or -1 for negative coordinates. */
    private static int tileAt(int x, int y, NearTerrainDataBuffer near, boolean useNear)
    {
        if (x < 0 || y < 0) return -1;
        // Low byte is the raw type and the next byte is the tile data; the masks keep sign
        // extension out.
        if (useNear) return (near.getRawType(x, y) & 0xff) | ((near.getData(x, y) & 0xff) << 8);
        return DistantTerrainRefinement.exactTile(x, y);
    }

    /** The road secondary type of the tile at a position, or the fallback where there is no tile. */
    private static int secondary(int x, int y, NearTerrainDataBuffer near, boolean useNear, int fallback)
    {
        int tile = tileAt(x, y, near, useNear);
        if (tile < 0) return fallback;
        // The secondary is taken from the neighbour's type only, not its data byte.
        return Tiles.getSecondTypeforRoad((byte)(tile & 0xff)) & 0xff;
    }

    private static int pack(int type, int dir, int a, int b)
    {
        // Example: type 0x05 with no diagonal and not hard packs to 0x8005.
        return (type & 0xff)
            | ((0x80 | dir) << 8)
            | (hardType(type) ? HARD : 0)
            | ((a & 0xff) << 16)
            | ((b & 0xff) << 24);
    }

    /** Roads, holes and visible mine doors. */
    static boolean hardType(int type)
    {
        Tiles.Tile tile = Tiles.getTile((byte)type);
        // A type id with no Tile is never hard.
        return tile != null && (tile.isRoad() || tile == Tiles.Tile.TILE_HOLE || Tiles.isVisibleMineDoor(tile));
    }
}
