/*
 * Keeps a process-wide, identity-keyed set of ground textures registered for hard tile types, and
 * answers per-quad questions about four textures. It gives a blend strength, a hardness bit mask
 * and an equality pattern, each as a float. A texture counts as soft until register has been
 * called with a hard tile and that texture. Every read and write of the set locks on the set
 * itself; groupCode and the tile-type checks do not touch it.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.mesh.Tiles;

import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Tracks which terrain textures belong to "hard" floor materials. Tiles are reported
 * to register() with their ground texture, and consumers query by texture.
 */
public class TileHardnessRegistry {
    /**
     * Paved and built-up floor tiles treated as hard surfaces.
     */
    private static final Set<Tiles.Tile> HARD_TILES = EnumSet.of(
        Tiles.Tile.TILE_COBBLESTONE,
        Tiles.Tile.TILE_COBBLESTONE_ROUND,
        Tiles.Tile.TILE_COBBLESTONE_ROUGH,
        Tiles.Tile.TILE_GRAVEL,
        Tiles.Tile.TILE_PLANKS,
        Tiles.Tile.TILE_PLANKS_TARRED,
        Tiles.Tile.TILE_STONE_SLABS,
        Tiles.Tile.TILE_MARBLE_SLABS,
        Tiles.Tile.TILE_MARBLE_BRICKS,
        Tiles.Tile.TILE_SLATE_SLABS,
        Tiles.Tile.TILE_SLATE_BRICKS,
        Tiles.Tile.TILE_SANDSTONE_SLABS,
        Tiles.Tile.TILE_SANDSTONE_BRICKS,
        Tiles.Tile.TILE_POTTERY_BRICKS
    );

    // Identity-based set: textures are compared by reference
    private static final Set<Texture> hardTextures =
        Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Register the ground texture of a tile if the tile type is hard.
     */
    public static void register(Tiles.Tile tile, Texture texture) {
        // Null inputs are ignored, so null is never stored and a null texture always tests as not
        // hard in the queries.
        if (texture == null || tile == null) {
            return;
        }
        if (!HARD_TILES.contains(tile)) {
            return;
        }
        // Adding an already-present texture does nothing, and nothing here ever removes an entry,
        // so the set only grows.
        synchronized (hardTextures) {
            hardTextures.add(texture);
        }
    }

    /**
     * Blend strength for four ground textures: the hard-hard strength when all four are
     * hard, 1 when none are, and the hard-surface strength for a mix.
     */
    public static float blendScale(Texture t0, Texture t1, Texture t2, Texture t3) {
        boolean h0, h1, h2, h3;
        // All four lookups happen under one lock, so they see one consistent state of the set.
        synchronized (hardTextures) {
            h0 = hardTextures.contains(t0);
            h1 = hardTextures.contains(t1);
            h2 = hardTextures.contains(t2);
            h3 = hardTextures.contains(t3);
        }
        // For example, hard, soft, soft, soft is neither all-hard nor all-soft, so the mixed
        // hard-surface strength is returned.
        if (h0 && h1 && h2 && h3) {
            return SkloGraphics.hardHardBlendStrength;
        }
        if (!h0 && !h1 && !h2 && !h3) {
            return 1f;
        }
        return SkloGraphics.hardSurfaceBlendStrength;
    }

    /**
     * Bit mask of which of the four textures are hard: 1 = t0, 2 = t1, 4 = t2, 8 = t3.
     */
    public static float hardMask(Texture t0, Texture t1, Texture t2, Texture t3) {
        synchronized (hardTextures) {
            // Each hard texture adds its bit value, so hard t0 and t2 give 1+4=5. Every result
            // 0..15 is exact in a float.
            return (hardTextures.contains(t0) ? 1f : 0f)
                + (hardTextures.contains(t1) ? 2f : 0f)
                + (hardTextures.contains(t2) ? 4f : 0f)
                + (hardTextures.contains(t3) ? 8f : 0f);
        }
    }

    /**
     * Encoded equality pattern of the four ground textures: 0 base, 1..3 distinct
     * textures by first appearance.
     */
    public static float groupCode(Texture t0, Texture t1, Texture t2, Texture t3) {
        // Texture equality here is by reference, like the set. A texture matching an earlier slot
        // copies that slot's label; a new texture gets its own slot index (1, 2 or 3), not the
        // next free number.
        float g1 = t1 == t0 ? 0f : 1f;
        float g2;
        if (t2 == t0) {
            g2 = 0f;
        } else if (t2 == t1) {
            g2 = g1;
        } else {
            g2 = 2f;
        }
        float g3;
        if (t3 == t0) {
            g3 = 0f;
        } else if (t3 == t1) {
            g3 = g1;
        } else if (t3 == t2) {
            g3 = g2;
        } else {
            g3 = 3f;
        }
        // The labels are packed as base-4 digits at weights 4, 16 and 64, with t0 always 0. For
        // example, A,B,A,C gives g1=1, g2=0, g3=3, so 4+0+192=196; A,A,A,B gives 192.
        return g1 * 4f + g2 * 16f + g3 * 64f;
    }

    /**
     * Whether the tile is a hole, a cave door or a mine door.
     */
    public static boolean isCaveOpening(Tiles.Tile tile) {
        // A null tile is never a cave opening.
        return tile != null
            && (tile == Tiles.Tile.TILE_HOLE || tile.isCaveDoor() || Tiles.isMineDoor(tile));
    }

    /**
     * This tests the tile type directly and does not consult the registered texture set.
     */
    public static boolean isHard(Tiles.Tile tile) {
        return tile != null && HARD_TILES.contains(tile);
    }
}
