/*
 * Stateless height helpers for cave edges: ceiling() samples the near terrain buffer at the tile
 * and clamps against it, while floor() subtracts the fixed margin.
 */
package com.torlenor.mod.client.graphics.cave;

import com.torrodex.client.game.World;

/**
 * Height adjustments for the cave mesh edges: {@link #ceiling} raises the cave ceiling
 * toward the terrain surface above it, {@link #floor} drops the cave floor two metres.
 */
public final class CaveEdgeSeal {
    private static final float MARGIN = 2.0f;

    // Keeps a raised ceiling just under the terrain surface.
    private static final float BELOW_SURFACE = 0.1f;

    private CaveEdgeSeal() {
    }

    /** The ceiling height at tile (x, y): the cave's own ceiling raised toward the
    terrain surface (kept just under it), by at most MARGIN, and never lowered. */
    public static float ceiling(World world, float ceiling, int x, int y) {
        float surface = world.getNearTerrainBuffer().getHeight(x, y) - BELOW_SURFACE;
        // Example: ceiling 10 with surface 13.1 gives min(12, 13.0) = 12; surface 10.5 gives 10.4,
        // and max keeps 10.
        return Math.max(ceiling, Math.min(ceiling + MARGIN, surface));
    }

    public static float floor(float floor) {
        return floor - MARGIN;
    }
}
