/*
 * Answers whether far cave data is present for a given tile.
 */
package com.torlenor.mod.client.graphics.cave;

public interface FarCaveData {
    /** Whether far cave data is present for the given tile. */
    boolean gpHasTile(int tileX, int tileY);
}
