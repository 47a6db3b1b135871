/*
 * Splits a road tile into a road side and two other parts, using two diagonal seam functions
 * picked by a direction stored in the tile data. direction turns the data into 1..4, or ROAD for
 * plain tiles. s1 and s2 give signed seam values at tile-local u,v. part, facePart and the corner
 * tests read the signs of those values. quarterDx, quarterDy and quarterType then name the
 * neighbour tile whose secondary type fills each non-road part.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.mesh.Tiles;

/**
 * Diagonal split of road tiles: the tile data picks one of four diagonal
 * directions, the road keeps one side of the first diagonal and the rest is
 * split by the second diagonal into two parts that take the secondary type of
 * a neighbouring tile.
 */
public final class DiagonalTiles {
    private DiagonalTiles() {}

    /** The road side of the diagonal, also returned for tiles without a diagonal. */
    public static final int ROAD = 0;
    /** The part whose neighbour offset comes from A_DX / A_DY. */
    public static final int PART_A = 1;
    /** The part whose neighbour offset comes from B_DX / B_DY. */
    public static final int PART_B = 2;

    /**
     * Equals 1/√2. Every partial derivative below is ±1, so each seam function has a gradient of
     * length √2, and multiplying s1 or s2 by this constant gives the true distance from that seam
     * in tile units.
     */
    static final float INV_SQRT2 = 0.70710677f;

    /**
     * The offset tables are indexed by direction, and slot 0 holds a zero offset for ROAD. For
     * example, dir 1 takes part A from the tile at y+1 and part B from the tile at x+1.
     */
    private static final int[] A_DX = {0, 0, 0, 0, 0};
    private static final int[] A_DY = {0, 1, 1, -1, -1};
    private static final int[] B_DX = {0, 1, -1, -1, 1};
    private static final int[] B_DY = {0, 0, 0, 0, 0};

    /** Diagonal direction 1..4 from the low data bits of a road tile, otherwise 0. */
    public static int direction(final Tiles.Tile base, final byte baseTileData) {
        if (base == null || !base.isRoad()) {
            return ROAD;
        }
        // Only the low three bits are read, so data 11 gives dir 3, while 0, 5, 6 and 7 give ROAD.
        final int dir = baseTileData & 0x7;
        return (dir >= 1 && dir <= 4) ? dir : ROAD;
    }

    /**
     * The two diagonal boundaries, zero on their seams, sign picking the side.
     * <pre>
     *         dir 1      dir 2      dir 3      dir 4
     *     s1  u+v-1      v-u        1-u-v      u-v
     *     s2  v-u        u+v-1      u-v        1-u-v
     * </pre>
     */
    public static float s1(final int dir, final float u, final float v) {
        switch (dir) {
            case 1:
                return u + v - 1f;
            case 2:
                return v - u;
            case 3:
                return 1f - u - v;
            default:
                return u - v;
        }
    }

    public static float s2(final int dir, final float u, final float v) {
        switch (dir) {
            case 1:
                return v - u;
            case 2:
                return u + v - 1f;
            case 3:
                return u - v;
            default:
                return 1f - u - v;
        }
    }

    // Partial derivatives of s1 and s2 by u and v.
    static float s1du(final int dir) {
        // These follow the s1/s2 table. For example, dir 2 has s1 = v-u, so the derivative by u is
        // -1. Any dir outside 1..3 is treated as 4, matching the default branch of s1 and s2.
        return dir == 1 ? 1f : dir == 2 ? -1f : dir == 3 ? -1f : 1f;
    }

    static float s1dv(final int dir) {
        return dir == 1 ? 1f : dir == 2 ? 1f : dir == 3 ? -1f : -1f;
    }

    static float s2du(final int dir) {
        return dir == 1 ? -1f : dir == 2 ? 1f : dir == 3 ? 1f : -1f;
    }

    static float s2dv(final int dir) {
        return dir == 1 ? 1f : dir == 2 ? 1f : dir == 3 ? -1f : -1f;
    }

    /** ROAD on the negative side of s1, otherwise PART_A or PART_B by the sign of s2. */
    public static int part(final int dir, final float u, final float v) {
        // For dir 1 at (0.2,0.2), s1 = -0.6, so the point is ROAD. At (0.8,0.6), s1 = 0.4 and s2 =
        // -0.2, giving PART_B. At (0.6,0.8), s2 = 0.2, giving PART_A. A point exactly on a seam
        // counts as non-road, and as PART_B.
        if (s1(dir, u, v) < 0f) {
            return ROAD;
        }
        return s2(dir, u, v) > 0f ? PART_A : PART_B;
    }

    public static int facePart(final int dir, final int sx, final int sy) {
        // sx and sy are scaled by 0.49 so the sample stays just inside the tile. For example, sx =
        // sy = 1 samples (0.99,0.99). For dir 1 that point lies on the s2 seam, so it falls to
        // PART_B.
        return part(dir, 0.5f + 0.49f * sx, 0.5f + 0.49f * sy);
    }

    public static int quarterDx(final int dir, final int part) {
        // Any part other than PART_A reads the B tables, and that includes ROAD.
        return part == PART_A ? A_DX[dir] : B_DX[dir];
    }

    public static int quarterDy(final int dir, final int part) {
        return part == PART_A ? A_DY[dir] : B_DY[dir];
    }

    /** The secondary type of the neighbour tile that supplies the given part. */
    public static Tiles.Tile quarterType(
        final TerrainDataBuffer tiles,
        final int x, final int y, final int dir, final int part
    ) {
        return tiles.getSecondaryType(x + quarterDx(dir, part), y + quarterDy(dir, part));
    }

    /** True for a corner lying on the road seam. */
    public static boolean isRoadEnd(final int dir, final int cu, final int cv) {
        // Corners are integer u,v. For dir 1, corner (1,0) gives s1 = 0 and is a road end, (1,1)
        // gives 1 and is a quarter corner, and (0,0) gives -1 and is neither.
        return s1(dir, cu, cv) == 0f;
    }

    /** True for a corner on the non-road side of the road seam. */
    public static boolean isQuarterCorner(final int dir, final int cu, final int cv) {
        return s1(dir, cu, cv) > 0f;
    }

    static boolean sameTexture(final Tiles.Tile a, final Tiles.Tile b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Tiles count as the same texture when they are the same reference, or when their
        // textureResource values are both null or equal.
        return a.textureResource == null ? b.textureResource == null : a.textureResource.equals(b.textureResource);
    }
}
