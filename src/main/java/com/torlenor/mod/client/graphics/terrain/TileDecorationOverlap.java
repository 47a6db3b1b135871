/*
 * Decides whether a tile edge borders a different ground texture, and nudges decoration blades
 * near flagged edges across the seam by a random amount. differs gives one answer for one
 * neighbour direction. overlapBlade takes four edge flags from its caller and works only from the
 * blade's quad corners. The chance and distance are read from SkloGraphics on every call. The
 * caller supplies the Random, so the order of blade calls decides which draws each blade gets.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.mesh.Tiles;

import java.util.Random;

/**
 * Cross-tile decoration overlap: a decoration blade sitting near a tile boundary is
 * occasionally drawn shifted a random distance onto the ADJACENT tile, so decorations
 * appear to bleed across the seam between tiles with different ground textures.
 *
 * Only randomly selected blades near an edge cross, and each by a random distance of
 * up to the configured maximum.
 */
public class TileDecorationOverlap {

    /** Distance from a tile edge within which a blade's center counts as near that edge. */
    private static final float EDGE_MARGIN = 1.6f;

    /**
     * Does the face across the seam toward (dx, dy) differ from the tile's own face?
     * "Differ" is decided by the ground texture resource of each side, where each side
     * is re-sampled from the buffer so a diagonal tile contributes the part facing the
     * seam. Roads on the other side never count as different.
     */
    public static boolean differs(NearTerrainDataBuffer buf, int xTile, int yTile,
                           int dx, int dy) {
        // Each side is sampled facing the other: own toward (dx,dy), the neighbour back toward
        // (-dx,-dy). For dx=1, dy=0 the tile shows its east-facing part and the east neighbour its
        // west-facing part, so both ends of a diagonal seam describe the same boundary.
        Tiles.Tile own = faceType(buf, xTile, yTile, dx, dy);
        Tiles.Tile other = faceType(buf, xTile + dx, yTile + dy, -dx, -dy);
        // A neighbour with no resolvable type counts as matching, so that edge never gets overlap.
        if (other == null || other.isRoad()) {
            return false;
        }
        // Pairs excluded from blending never blend, so nothing may overlap there either.
        if (TileBlendExclusion.excluded(buf, 1, xTile, yTile, xTile + dx, yTile + dy, other)) {
            return false;
        }
        // Comparison is by texture resource with equals, so two different tile types sharing one
        // resource count as the same face.
        return !own.textureResource.equals(other.textureResource);
    }

    /** Tile type a tile shows toward the seam it faces (sx,sy) - the matching part of a
     *  diagonal tile - else the tile itself. */
    private static Tiles.Tile faceType(NearTerrainDataBuffer buf, int x, int y, int sx, int sy) {
        Tiles.Tile tile = buf.getTileType(x, y);
        int dir = DiagonalTiles.direction(tile, buf.getData(x, y));
        // A direction of 0 means the tile is not diagonal, and its own type is the face.
        if (dir == 0) {
            return tile;
        }
        int part = DiagonalTiles.facePart(dir, sx, sy);
        // A part of 0 means the seam does not select a diagonal part, so the whole tile type is
        // used.
        if (part == 0) {
            return tile;
        }
        Tiles.Tile quarter = DiagonalTiles.quarterType(buf, x, y, dir, part);
        // Falls back to the tile's own type if no quarter type resolves.
        return quarter != null ? quarter : tile;
    }

    /**
     * Rolls the cross-tile overlap for one decoration blade whose quad spans
     * [x1,x2] (tile X) / [y1,y2] (tile Y) inside a tile whose minimum grid corner is
     * (tileMinX, tileMinY). An edge only qualifies if it is flagged and the blade's quad
     * CENTER lies within {@code EDGE_MARGIN} of it; a qualifying blade then crosses with
     * the configured chance, by a random distance up to the configured maximum. Each
     * axis is rolled independently.
     *
     * @return the blade's corner coords (x1,y1,x2,y2), shifted where an overlap applied.
     */
    public static float[] overlapBlade(float x1, float y1, float x2, float y2,
                              float tileMinX, float tileMinY,
                              boolean west, boolean east, boolean north, boolean south,
                              Random random) {
        // The blade centre is taken relative to the tile's minimum corner, and the edge tests
        // treat the tile as 0..4 on each axis. For example, x1=100.2, x2=101.0 and tileMinX=100
        // give cx=0.6, which is below 1.6, so the blade is near the west edge.
        float cx = (x1 + x2) * 0.5f - tileMinX;
        float cy = (y1 + y2) * 0.5f - tileMinY;
        float dx = 0f;
        float dy = 0f;
        // A random chunk of qualifying close-to-border blades crosses, and the stored
        // factor says how far that crossing piece may slide (0..distanceMax).
        if (west && cx < EDGE_MARGIN
                && random.nextFloat() < SkloGraphics.decorationOverlapChance) {
            // The offset is negative (west) with magnitude in [0, distance); distance 0.5 and a
            // draw of 0.4 give dx=-0.2. With a 1.6 margin on a 4-wide tile, the west and east
            // zones cannot both hold. The chance roll only draws when the edge already qualifies,
            // so the number of Random draws per blade varies.
            dx = -random.nextFloat() * SkloGraphics.decorationOverlapDistance;
        } else if (east && cx > 4f - EDGE_MARGIN
                && random.nextFloat() < SkloGraphics.decorationOverlapChance) {
            dx = random.nextFloat() * SkloGraphics.decorationOverlapDistance;
        }
        // The Y axis is rolled on its own, so a corner blade can shift on both axes and land
        // diagonally.
        if (north && cy < EDGE_MARGIN
                && random.nextFloat() < SkloGraphics.decorationOverlapChance) {
            dy = -random.nextFloat() * SkloGraphics.decorationOverlapDistance;
        } else if (south && cy > 4f - EDGE_MARGIN
                && random.nextFloat() < SkloGraphics.decorationOverlapChance) {
            dy = random.nextFloat() * SkloGraphics.decorationOverlapDistance;
        }
        // The same dx and dy go to both corners, so the quad moves without changing size; each
        // call returns a new array.
        return new float[] { x1 + dx, y1 + dy, x2 + dx, y2 + dy };
    }
}
