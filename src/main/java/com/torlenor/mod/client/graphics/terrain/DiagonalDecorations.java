/*
 * Adjusts grass decorations on tiles split diagonally between ground types. decorator runs when a
 * tile has no decorator list of its own and borrows the list of the neighbour beside its grass
 * quarter. filter then culls the resulting sprites by where their centre falls in the tile, and
 * keep decides for each sprite using a noisy reach past the cut. Both consult grassPart and
 * quarterStyle, which accept a quarter only when its grass style matches that neighbour. Any
 * exception leaves the input as given: filter returns the count untouched and decorator returns
 * null, which is what it was handed.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.grass.GrassField;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;
import com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator;
import com.torrodex.mesh.Tiles;

/**
 * Decorations on diagonal tiles. Which decoration is drawn is decided by the tile type alone, so a
 * tile that is only partly grass is handed the decorator list of its grass quarter instead, and the
 * sprites whose base lies on the wrong half of the tile are discarded one by one.
 *
 * <p>The cut is not a straight diagonal line: near the boundary, sprites are kept up to a reach that
 * varies with a smooth world-anchored noise.
 *
 * <p>Nothing is changed while the grass field is active.
 */
public final class DiagonalDecorations {
    private DiagonalDecorations() {}

    /** The least reach of grass across the cut, in metres, and how much the noise adds to it. */
    private static final float REACH_MIN = 0.20f;
    /**
     * Reach therefore spans 0.20 to just under 0.60 metres, since noise stays below 1.
     */
    private static final float REACH_VARY = 0.40f;

    /** Swaps a diagonal tile's decorator list for its grass quarter's, or drops it without grass. */
    public static Object decorator(Object decoratorTiles, World world, int tilex, int tiley) {
        // A tile that already has a list keeps it; only tiles without one are considered.
        if (decoratorTiles != null || world == null || GrassField.active()) {
            return decoratorTiles;
        }
        try {
            NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
            int direction = DiagonalTiles.direction(buffer.getTileType(tilex, tiley), buffer.getData(tilex, tiley));
            // A direction of 0 leaves the tile with no list.
            if (direction == 0) {
                return null;
            }
            int part = grassPart(world, buffer, tilex, tiley, direction);
            if (part < 0) {
                return null;
            }
            // The borrowed list comes from the same neighbour that quarterStyle compared the grass
            // quarter against.
            return TileDecorator.getTileDecorators(world,
                    tilex + DiagonalTiles.quarterDx(direction, part),
                    tiley + DiagonalTiles.quarterDy(direction, part));
        } catch (Throwable t) {
            return null;
        }
    }

    /** Drops the sprites of small grass that rose out of dirt, and keeps the rest in order. */
    public static int filter(int count, DecoratorSprite[] sprites, int tilex, int tiley, World world) {
        if (count <= 0 || sprites == null || world == null || GrassField.active()) {
            return count;
        }
        try {
            NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
            int direction = DiagonalTiles.direction(buffer.getTileType(tilex, tiley), buffer.getData(tilex, tiley));
            if (direction == 0) {
                // Tiles for which DiagonalTiles.direction gives 0 keep every sprite.
                return count;
            }
            int part = grassPart(world, buffer, tilex, tiley, direction);
            if (part < 0) {
                // No grass quarter: the whole list is rooted in the wrong ground.
                return 0;
            }
            int visual = quarterStyle(world, buffer, tilex, tiley, direction, part);
            // Parts 1 and 2 are the two quarters; the one not chosen is tested for the same visual
            // style.
            int other = part == 1 ? 2 : 1;
            // When both quarters show the same grass, sprites over either quarter are kept and
            // only part 0 is cut.
            boolean otherGrass = quarterStyle(world, buffer, tilex, tiley, direction, other) == visual;
            int kept = 0;
            for (int i = 0; i < count; i++) {
                DecoratorSprite sprite = sprites[i];
                // A sprite's base centre is the midpoint of its corners; multiplying by 0.25 turns
                // world units into tiles, so local 0..1 spans this tile.
                float wx = (sprite.getX0() + sprite.getX1()) * 0.5f;
                float wy = (sprite.getY0() + sprite.getY1()) * 0.5f;
                float localx = wx * 0.25f - tilex;
                float localy = wy * 0.25f - tiley;
                if (keep(direction, part, otherGrass, localx, localy, wx, wy)) {
                    // Swapping rather than overwriting moves kept sprites to the front in their
                    // first order, while dropped ones end up behind the kept count, still in the
                    // array.
                    sprites[i] = sprites[kept];
                    sprites[kept] = sprite;
                    kept++;
                }
            }
            return kept;
        } catch (Throwable t) {
            return count;
        }
    }

    private static boolean keep(int direction, int part, boolean otherGrass,
                                float localx, float localy, float wx, float wy) {
        // Sprites whose centre lies outside this tile are always kept.
        if (localx < 0f || localx > 1f || localy < 0f || localy > 1f) {
            return true;
        }
        int at = DiagonalTiles.part(direction, localx, localy);
        if (grows(at, part, otherGrass)) {
            return true;
        }
        // Distance to the nearest cut and the part lying just beyond it.
        float dip;
        int across;
        if (at == 0) {
            // In part 0 the distance comes from s1 with its sign flipped; from parts 1 and 2 it is
            // the size of s2, and the part across is simply the other quarter.
            dip = -DiagonalTiles.s1(direction, localx, localy);
            // Step just past the first cut to see which part lies on its other side.
            float step = (dip * 0.70710677f + 0.002f);
            across = DiagonalTiles.part(direction,
                    localx + DiagonalTiles.s1du(direction) * 0.70710677f * step,
                    localy + DiagonalTiles.s1dv(direction) * 0.70710677f * step);
        } else {
            dip = Math.abs(DiagonalTiles.s2(direction, localx, localy));
            across = at == 1 ? 2 : 1;
        }
        // If the ground across the cut bears no grass either, the sprite has nothing to spill from
        // and is dropped.
        if (!grows(across, part, otherGrass)) {
            return false;
        }
        // A tile is four metres across.
        float metres = dip * 0.70710677f * 4f;
        return metres < REACH_MIN + REACH_VARY * noise(wx, wy);
    }

    private static boolean grows(int at, int part, boolean otherGrass) {
        // Part 0 grows only when it is itself the grass part; the other quarter grows only when
        // its style matches.
        return at == part || (at != 0 && otherGrass);
    }

    private static int grassPart(World world, NearTerrainDataBuffer buffer, int tilex, int tiley, int direction) {
        // Quarter 1 is preferred when both carry matching grass.
        if (quarterStyle(world, buffer, tilex, tiley, direction, 1) != 0) {
            return 1;
        }
        if (quarterStyle(world, buffer, tilex, tiley, direction, 2) != 0) {
            return 2;
        }
        return -1;
    }

    /** The style of one grass quarter of a diagonal tile, 0 when dirt or when its neighbour differs. */
    private static int quarterStyle(World world, NearTerrainDataBuffer buffer, int tilex, int tiley,
                                    int direction, int part) {
        Tiles.Tile secondary = DiagonalTiles.quarterType(buffer, tilex, tiley, direction, part);
        // The quarter is styled from its secondary tile type with data 0, then compared with the
        // full type and data of its neighbour.
        int style = GrassField.visualStyle(GrassField.styleOf(world, secondary, (byte) 0));
        if (style == 0) {
            return 0;
        }
        int neighbourx = tilex + DiagonalTiles.quarterDx(direction, part);
        int neighboury = tiley + DiagonalTiles.quarterDy(direction, part);
        int neighbour = GrassField.visualStyle(GrassField.styleOf(world,
                buffer.getTileType(neighbourx, neighboury), buffer.getData(neighbourx, neighboury)));
        // A quarter whose grass differs from its neighbour's counts as dirt, so mismatched styles
        // never borrow each other's sprites.
        return neighbour == style ? style : 0;
    }

    /** Smooth world-anchored value noise in [0, 1); one value per 1.5 unit cell. */
    private static float noise(float wx, float wy) {
        // Cells are 1.5 world units wide; e.g. wx 4.2 gives cell 2 at fraction 0.8.
        float fx = wx / 1.5f;
        float fy = wy / 1.5f;
        int ix = (int) Math.floor(fx);
        int iy = (int) Math.floor(fy);
        float ux = fx - ix;
        float uy = fy - iy;
        // Smoothstep eases the fraction so the value's slope is zero at cell edges, avoiding
        // creases.
        ux = ux * ux * (3f - 2f * ux);
        uy = uy * uy * (3f - 2f * uy);
        float a = hash(ix, iy);
        float b = hash(ix + 1, iy);
        float c = hash(ix, iy + 1);
        float d = hash(ix + 1, iy + 1);
        // Bilinear blend of the four corner hashes, first along x and then along y.
        return a + (b - a) * ux + ((c + (d - c) * ux) - (a + (b - a) * ux)) * uy;
    }

    private static float hash(int x, int y) {
        // Integer overflow wraps here; the same cell always yields the same value, so the cut
        // stays put between frames.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // The low 24 bits over 2^24 give a value in [0, 1).
        return (h & 0xFFFFFF) / 16777216f;
    }
}
