/*
 * Lists triangle records per far cave piece, names each record's texture, and writes a record into
 * a float array.
 */
package com.torlenor.mod.client.graphics.cave;

import java.util.List;

public interface FarCaveTesselator {
    List gpFarTriangles(int pieceX, int pieceY);

    String gpFarTexture(Object record);

    void gpFarWrite(Object record, float[] out, int offset, float originX, float originY, float[] texCoords);
}
