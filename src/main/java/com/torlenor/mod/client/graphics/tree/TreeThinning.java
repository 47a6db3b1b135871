/*
 * Decides which distant trees survive at a distance: rank gives each tile a fixed value in [0,1),
 * keepAt turns a distance into the fraction to keep, and visible compares the two with a soft
 * band. Cells are built ahead of time, so bucketFor gives each cell a coarser keep level from a
 * small BucketTable, and built keeps every tree that the cell might show at that level. The table
 * is rebuilt whenever the three settings change, and tableVersion exposes that change.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.Arrays;

/**
 * Distance thinning for distant trees. Beyond a configured start distance fewer candidates are kept,
 * falling off with a configurable exponent down to a floor; nearby trees are untouched.
 *
 * <p>Each tile has a stable rank, and a tree is kept while its rank is below the kept fraction. Built
 * cells are rebuilt in discrete buckets, each a square root of two below the previous, rather than
 * continuously with distance.
 */
public final class TreeThinning {
    /** Width of the fade band, relative to the kept fraction. */
    public static final float FADE = 0.3f;

    /** Extra tiles added to each bucket's reach. */
    private static final int BUCKET_MARGIN_TILES = 16;

    private static final float BUCKET_STEP = (float) Math.sqrt(2.0);

    private static volatile BucketTable currentTable;

    private TreeThinning() {
    }

    /** Stable per-tile rank in [0,1); integer hashing has no precision-mode dependence. */
    public static float rank(int tileX, int tileY) {
        int h = tileX * 0x27d4eb2d;
        h ^= tileY * 0x165667b1;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;

        // Keeps the top 24 bits, which a float holds exactly, so dividing by 2^24 gives a value in
        // [0,1) that never rounds up to 1.
        return (h >>> 8) / (float) 0x1000000;
    }

    /** Distance at which thinning begins, in world units. */
    public static float startUnits() {
        return Math.max(0.0f, SkloGraphics.distantTreeThinStart) * 4.0f;
    }

    /** The smallest fraction of candidates kept. */
    public static float floorKeep() {
        return Math.max(0.02f, Math.min(1.0f, SkloGraphics.distantTreeFarDensity));
    }

    /** The power of the falloff. */
    public static float exponent() {
        return Math.max(1.0f, Math.min(6.0f, SkloGraphics.distantTreeThinExponent));
    }

    /** Fraction of candidates kept at {@code distanceUnits}, 1 before the start. */
    public static float keepAt(float distanceUnits) {
        float start = startUnits();
        if (start <= 0.0f || distanceUnits <= start) {
            return 1.0f;
        }

        // Example: start 400, distance 800 and exponent 2 give (0.5)^2 = 0.25, raised to the floor
        // if the floor is higher.
        return Math.max(floorKeep(), (float) Math.pow(start / distanceUnits, exponent()));
    }

    /** Whether a tree of {@code rank} is still inside the kept fraction, including its fade band. */
    public static boolean visible(float rank, float keep) {
        // With keep 0.25 the band is 0.075 wide, so ranks below 0.325 pass; the 0.002 minimum
        // keeps the divisor above zero.
        return (keep - rank) / Math.max(keep * FADE, 0.002f) + 1.0f > 0.0f;
    }

    /** Whether a tree of {@code rank} is built into a cell of {@code bucket}, with room for the fade. */
    public static boolean built(float rank, float bucket) {
        // The factor 1.3 is 1 plus FADE, so a cell built at bucket b holds every rank that visible
        // passes for any keep from floorKeep up to b; bucket 1 builds every tree.
        return bucket >= 1.0f || rank <= bucket * 1.3f;
    }

    /** The bucket a cell is built with, from its distance to the player in tiles. */
    public static float bucketFor(int xCellStartTile, int yCellStartTile, int cellSizeTiles, int playerTileX,
            int playerTileY) {
        // dx and dy are the gaps from the player's tile to the cell's nearest edge, and 0 when the
        // player is within that span; long keeps their squares from overflowing.
        long dx = Math.max(0, Math.max(xCellStartTile - playerTileX, playerTileX - (xCellStartTile + cellSizeTiles)));
        long dy = Math.max(0, Math.max(yCellStartTile - playerTileY, playerTileY - (yCellStartTile + cellSizeTiles)));
        double squared = dx * dx + dy * dy;

        BucketTable table = bucketTable();
        int level = 0;
        // Counts the reaches the cell lies at or beyond; bucket has one more entry than
        // reachSquared, so a cell past every reach gets the last, lowest bucket.
        while (level < table.reachSquared.length && squared >= table.reachSquared[level]) {
            level++;
        }

        return table.bucket[level];
    }

    /** Bumps whenever the settings change and the bucket table is rebuilt. */
    public static int tableVersion() {
        return bucketTable().version;
    }

    /** The table is small and rebuilt only when settings change. */
    private static BucketTable bucketTable() {
        BucketTable table = currentTable;
        float start = startUnits();
        float floor = floorKeep();
        float exponent = exponent();
        // Settings are reread on every call, so a change takes effect on the next lookup, and the
        // new table carries the old version plus one.
        if (table == null || table.start != start || table.floor != floor || table.exponent != exponent) {
            table = new BucketTable(start, floor, exponent, table == null ? 1 : table.version + 1);
            currentTable = table;
        }

        return table;
    }

    /** Each bucket with the squared reach in tiles beyond which cells use the next, coarser bucket. */
    private static final class BucketTable {
        final float start;
        final float floor;
        final float exponent;
        final int version;
        final float[] bucket;
        final double[] reachSquared;

        BucketTable(float start, float floor, float exponent, int version) {
            this.start = start;
            this.floor = floor;
            this.exponent = exponent;
            this.version = version;

            float[] ranks = new float[32];
            double[] reach = new double[32];
            int steps = 0;
            float rank = 1.0f;
            ranks[0] = rank;
            // Each step divides by the square root of two and stops at 1/64 or before dropping
            // under the floor, so at most twelve steps run; e.g. floor 0.3 yields buckets 1,
            // 0.707, 0.5 and 0.354, and a start of 0 yields bucket 1 alone with no reaches.
            while (start > 0.0f && rank > 1 / 64.0f && rank / BUCKET_STEP >= floor) {
                rank /= BUCKET_STEP;
                // Solves keepAt for the distance where keep equals rank; e.g. start 400, exponent
                // 2 and rank 0.707 give about 476 units, or 119 tiles, and about 135 tiles with
                // the margin. A cell given this bucket therefore starts at least 16 tiles beyond
                // the point where keep has fallen to the bucket.
                double distance = start * Math.pow(rank, -1.0 / exponent);
                double tiles = distance / 4.0 + BUCKET_MARGIN_TILES;
                reach[steps++] = tiles * tiles;
                ranks[steps] = rank;
            }

            bucket = Arrays.copyOf(ranks, steps + 1);
            reachSquared = Arrays.copyOf(reach, steps);
        }
    }

    /** Whether the cell's nearest point lies within {@code rangeTiles} of the player. */
    public static boolean withinRange(int xCellStartTile, int yCellStartTile, int cellSizeTiles, int playerTileX, int playerTileY,
            int rangeTiles) {
        int dx = Math.max(0, Math.max(xCellStartTile - playerTileX, playerTileX - (xCellStartTile + cellSizeTiles)));
        int dy = Math.max(0, Math.max(yCellStartTile - playerTileY, playerTileY - (yCellStartTile + cellSizeTiles)));
        // Uses the same nearest-edge distance as bucketFor, squared in long so that large offsets
        // or ranges cannot overflow int.
        return (long) dx * dx + (long) dy * dy <= (long) rangeTiles * rangeTiles;
    }
}
