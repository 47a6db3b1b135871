/*
 * Decides whether texture blending between a terrain block and a neighbour should be dropped.
 * resolve tests the given neighbour through excluded and, for diagonals, falls back to the
 * neighbour along X, then along Y. excluded rejects cave-opening neighbours and otherwise defers
 * to folded. folded compares the plane normals built from the average slopes of the two blocks
 * against SkloGraphics.tileBlendMaxFoldAngle.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.mesh.Tiles;

/**
 * Decides when blending between a tile and a neighbour is dropped: when the neighbour is a
 * cave opening, or when the two tiles meet at a terrain fold sharper than
 * {@code SkloGraphics.tileBlendMaxFoldAngle}.
 */
public class TileBlendExclusion {

    /** The neighbour is not excluded. */
    public static final int KEEP = 0;
    /** The neighbour is excluded and no axis-aligned alternative is usable. */
    public static final int VIEWER = 1;
    /** A diagonal neighbour is excluded, but the neighbour along X is not. */
    public static final int ALONG_X = 2;
    /** A diagonal neighbour is excluded, but the neighbour along Y is not. */
    public static final int ALONG_Y = 3;

    /**
     * Returns KEEP when the neighbour at (nx, ny) is not excluded; otherwise one of the
     * other class constants.
     */
    public static int resolve(final TerrainDataBuffer buffer, final int block,
                              final int baseX, final int baseY,
                              final int nx, final int ny, final Tiles.Tile nbr,
                              final Tiles.Tile vertX, final Tiles.Tile vertY) {
        if (excluded(buffer, block, baseX, baseY, nx, ny, nbr) == false)
            return KEEP;
        // For a diagonal neighbour, try the axis-aligned neighbours first.
        if (nx != baseX && ny != baseY) {
            // The X neighbour is tested at (nx, baseY) using the tile vertX.
            if (excluded(buffer, block, baseX, baseY, nx, baseY, vertX) == false)
                return ALONG_X;
            // Tested only when the X neighbour is also excluded.
            if (excluded(buffer, block, baseX, baseY, baseX, ny, vertY) == false)
                return ALONG_Y;
            return VIEWER;
        }
        return VIEWER;
    }

    /** True when the neighbour is a cave opening or the pair meets at a fold. */
    public static boolean excluded(final TerrainDataBuffer buffer, final int block,
                                   final int baseX, final int baseY,
                                   final int nx, final int ny, final Tiles.Tile nbr) {
        // A cave opening is excluded whatever the terrain shape.
        if (TileHardnessRegistry.isCaveOpening(nbr))
            return true;
        return folded(buffer, block, baseX, baseY, nx, ny);
    }

    /**
     * True when the surface normals of the two blocks differ by more than the configured
     * fold angle. An angle of 180 or more disables the check.
     */
    public static boolean folded(final TerrainDataBuffer buffer, final int block,
                                 final int baseX, final int baseY,
                                 final int nx, final int ny) {
        final float maxFoldAngle = SkloGraphics.tileBlendMaxFoldAngle;
        if (maxFoldAngle >= 180f)
            return false;
        final float tile = TerrainPOM.TILE_UNIT;
        // Block span in metres, passed to the slope helpers as their divisor.
        final float ex = block * tile;
        final float ax = slopeX(buffer, block, baseX, baseY, ex);
        final float ay = slopeY(buffer, block, baseX, baseY, ex);
        final float bx = slopeX(buffer, block, nx, ny, ex);
        final float by = slopeY(buffer, block, nx, ny, ex);
        // Cosine between the normals (-ax, -ay, 1) and (-bx, -by, 1). For example, a flat block
        // against one rising 1 per unit along X gives 1 / sqrt(2), about 0.707, which is 45
        // degrees.
        final double cosAngle = (ax * bx + ay * by + 1.0)
                / Math.sqrt((ax * ax + ay * ay + 1.0) * (bx * bx + by * by + 1.0));
        // A smaller cosine means a larger angle. With a 30-degree limit, cos 30 is about 0.866, so
        // the 45-degree pair above counts as folded.
        return cosAngle < Math.cos(Math.toRadians(maxFoldAngle));
    }

    // Average slope along +X / +Y of the block whose corner is (cx, cy).
    private static float slopeX(final TerrainDataBuffer buffer, final int block,
                                final int cx, final int cy, final float tile) {
        final float c00 = buffer.getHeight(cx, cy);
        final float c10 = buffer.getHeight(cx + block, cy);
        final float c01 = buffer.getHeight(cx, cy + block);
        final float c11 = buffer.getHeight(cx + block, cy + block);
        // The two height differences along X, from the edges at cy and at cy + block, are averaged
        // and divided by the span.
        return (c10 - c00 + c11 - c01) / (2f * tile);
    }

    private static float slopeY(final TerrainDataBuffer buffer, final int block,
                                final int cx, final int cy, final float tile) {
        final float c00 = buffer.getHeight(cx, cy);
        final float c10 = buffer.getHeight(cx + block, cy);
        final float c01 = buffer.getHeight(cx, cy + block);
        final float c11 = buffer.getHeight(cx + block, cy + block);
        // The same average as slopeX, but taken along Y.
        return (c01 - c00 + c11 - c10) / (2f * tile);
    }
}
