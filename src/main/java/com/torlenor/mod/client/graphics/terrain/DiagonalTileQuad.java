/*
 * Holds one emitted blend quad: its four vertices of nine floats each, and the four tile textures
 * it blends.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torrodex.mesh.Tiles;

/**
 * One blend quad: four vertices of {@code {x, y, z, blend u, blend v, ramp, mode, patch u, patch v}} and the
 * four tile textures it blends.
 */
public final class DiagonalTileQuad {

    public final float[][] vertex;
    public final Tiles.Tile[] tiles;

    DiagonalTileQuad(float[][] vertex, Tiles.Tile[] tiles) {
        this.vertex = vertex;
        this.tiles = tiles;
    }
}
