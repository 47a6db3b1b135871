/*
 * Picks random tree and bush species for distant vegetation whose real species is unknown. The
 * generator is seeded from the cell's origin tile, so rebuilding a cell from the same terrain
 * draws the same species in the same order and distant forests do not flicker between builds.
 * The candidates are every ordinary tree and bush tile type the client knows (no mycelium,
 * enchanted or tundra variants), gathered once. One decorator serves one cell build and is not shared between
 * threads.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torrodex.mesh.Tiles;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Random vegetation for one distant tree cell, reproducible per cell.
 */
public class RandomTreeDecorator {

    /** Ordinary tree and bush tile types, in declaration order so the choice is stable. */
    private static final Tiles.Tile[] VEGETATION = vegetation();

    private final Random random;

    /**
     * Seeds the generator from the cell's origin tile; two cells never share a sequence unless
     * their origins hash alike.
     */
    public RandomTreeDecorator(int xCellStartTile, int yCellStartTile) {
        long seed = xCellStartTile * 341873128712L + yCellStartTile * 132897987541L;
        this.random = new Random(seed);
    }

    /**
     * With probability chance (clamped to 0..1) a random tree or bush species, otherwise grass.
     * Returns null only when the client knows no vegetation at all.
     */
    public Tiles.Tile getRandomVegetationOrGrass(float chance) {
        // Every call draws from the cell's sequence, so the n-th vegetation tile of a cell always
        // gets the same answer for the same chances.
        float roll = random.nextFloat();
        if (roll >= Math.max(0f, Math.min(1f, chance))) {
            return Tiles.Tile.TILE_GRASS;
        }
        if (VEGETATION.length == 0) {
            return null;
        }
        return VEGETATION[random.nextInt(VEGETATION.length)];
    }

    private static Tiles.Tile[] vegetation() {
        List<Tiles.Tile> out = new ArrayList<Tiles.Tile>();
        for (Tiles.Tile tile : Tiles.Tile.values()) {
            if ((tile.isTree() || tile.isBush()) && tile.isNormal()) {
                out.add(tile);
            }
        }
        return out.toArray(new Tiles.Tile[0]);
    }
}
