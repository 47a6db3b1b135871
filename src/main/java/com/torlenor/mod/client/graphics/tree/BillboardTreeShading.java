/*
 * Builds the vertex data for one distant tree card by reading a TreePosition's private fields
 * through reflection. The Field handles are resolved once into static fields that every later call
 * shares. prepareBillboard takes one of three paths: a GPU-facing card written by BillboardFacing,
 * a baked impostor card textured from DistantTreeImpostorBaker's atlas, or a plain card with
 * per-vertex dome normals. The return value is the number of vertices written, and 0 tells the
 * caller to draw its own flat billboard instead.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.TreePosition;
import com.torrodex.mesh.Tiles;
import com.torrodex.mesh.TreeData;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Custom shading for distant billboard trees. Reads the raw tree parameters of a {@link TreePosition}
 * via reflection and writes one card with per-vertex normals: a view-facing dome for plain cards, a
 * shared facing normal for baked impostor views, or a GPU-facing card through {@link BillboardFacing}.
 * Any failure returns {@code 0} so the caller falls back to the vanilla flat billboard.
 */
public class BillboardTreeShading {

    private static final Logger logger = Logger.getLogger(BillboardTreeShading.class.getName());

    /** {@link TreePosition} fields, resolved once by short name. */
    private static Field xField, yField, hField, xScaleField, hScaleField,
            texXField, texYField, texWidthField, texHeightField,
            treeImageWidthField, treeImageHeightField, distanceVertexOffsetHField,
            colorField, worldField, dirField;

    /** Set once field resolution has failed, so it is not retried. */
    private static boolean reflectionFailed = false;

    /** Resolves every {@link TreePosition} field once; {@code true} when {@link #worldField} exists. */
    private static boolean ensureFields() {
        // worldField is assigned last, so a non-null value means every earlier lookup succeeded.
        if (worldField != null) return true;
        // After one failed setup, later calls return false at once instead of retrying and logging
        // again.
        if (reflectionFailed) return false;
        try {
            Class<TreePosition> tpClass = TreePosition.class;
            xField = ReflectionUtil.getField(tpClass, "x");
            yField = ReflectionUtil.getField(tpClass, "y");
            hField = ReflectionUtil.getField(tpClass, "h");
            xScaleField = ReflectionUtil.getField(tpClass, "xScale");
            hScaleField = ReflectionUtil.getField(tpClass, "hScale");
            texXField = ReflectionUtil.getField(tpClass, "texX");
            texYField = ReflectionUtil.getField(tpClass, "texY");
            texWidthField = ReflectionUtil.getField(tpClass, "texWidth");
            texHeightField = ReflectionUtil.getField(tpClass, "texHeight");
            treeImageWidthField = ReflectionUtil.getField(tpClass, "treeImageWidth");
            treeImageHeightField = ReflectionUtil.getField(tpClass, "treeImageHeight");
            distanceVertexOffsetHField = ReflectionUtil.getField(tpClass, "distanceVertexOffsetH");
            colorField = ReflectionUtil.getField(tpClass, "color");
            dirField = ReflectionUtil.getField(tpClass, "dir");
            worldField = ReflectionUtil.getField(tpClass, "world");
            return true;
        } catch (Exception e) {
            logger.severe("BillboardTreeShading: reflection setup failed, falling back to vanilla flat billboards: " + e);
            reflectionFailed = true;
            return false;
        }
    }

    /**
     * Widens whatever Number the field holds to float. A non-numeric value throws
     * ClassCastException, which prepareBillboard catches and turns into the 0 fallback.
     */
    private static float readFloat(TreePosition tp, Field field) throws Exception {
        return ((Number) ReflectionUtil.getPrivateField(tp, field)).floatValue();
    }

    /** Normalizes {@code n} in place; a (near-)zero vector becomes straight up. */
    private static void normalize(float[] n) {
        float len = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        // A length below 1e-5 cannot be divided safely, so the normal is replaced with +y.
        if (len < 1.0e-5f) {
            n[0] = 0f; n[1] = 1f; n[2] = 0f;
            return;
        }
        n[0] /= len; n[1] /= len; n[2] /= len;
    }

    /**
     * Card dome normal at a vertex whose local horizontal direction is {@code (lx, lz)} and which sits at
     * height fraction {@code vFrac} on the billboard (0 = bottom, 1 = top). Lower vertices lean outward,
     * upper ones upward, so light wraps the card instead of the whole quad sharing one flat facet.
     */
    static float[] domeNormal(float lx, float lz, float vFrac) {
        float horizLen = (float) Math.sqrt(lx * lx + lz * lz);
        // With no usable horizontal direction the normal leans toward +z.
        float hx = 0f, hz = 1f;
        if (horizLen > 1.0e-5f) {
            hx = lx / horizLen;
            hz = lz / horizLen;
        }
        // The horizontal weight falls and the upward weight rises with height. At vFrac 0 the
        // weights are 0.95 and 0.05, so the normal points almost straight outward. At vFrac 1 they
        // are 0.45 and 0.95, about 25 degrees from vertical after normalizing.
        float horizMag = 0.95f - 0.5f * vFrac;
        float[] n = {hx * horizMag, 0.05f + 0.9f * vFrac, hz * horizMag};
        normalize(n);
        return n;
    }

    /**
     * Writes one camera-facing tree card (6 vertices) with dome or facing normals. Returns {@code 0}
     * (vanilla flat card) when reflection is unavailable or anything fails.
     */
    public static int prepareBillboard(TreePosition tp, FloatBuffer vdata) {
        // Without the reflected fields nothing is written and 0 is returned.
        if (!ensureFields()) return vanillaFlatFallback(vdata);

        try {
            World world = (World) ReflectionUtil.getPrivateField(tp, worldField);
            float x = readFloat(tp, xField);
            float y = readFloat(tp, yField);
            float h = readFloat(tp, hField);
            float xScale = readFloat(tp, xScaleField);
            float hScale = readFloat(tp, hScaleField);
            float texX = readFloat(tp, texXField);
            float texY = readFloat(tp, texYField);
            float texWidth = readFloat(tp, texWidthField);
            float texHeight = readFloat(tp, texHeightField);
            float treeImageWidth = readFloat(tp, treeImageWidthField);
            float treeImageHeight = readFloat(tp, treeImageHeightField);
            float distanceVertexOffsetH = readFloat(tp, distanceVertexOffsetHField);
            Color color = (Color) ReflectionUtil.getPrivateField(tp, colorField);

            if (BillboardFacing.gpuActive()) {
                // The GPU path gets the lowered base height and the same width and height the CPU
                // path computes below: each scale divided by its image dimension.
                return writeGpuCard(tp, world, vdata, x, y, h - distanceVertexOffsetH,
                        xScale / treeImageWidth, hScale / treeImageHeight,
                        texX, texY, texWidth, texHeight, color);
            }

            boolean baked = false;
            // Baked impostors swap the texture rectangle for the atlas tile of the tile's tree
            // type. The row comes from getSlotV here, and the column is set per view below. Bush
            // tiles keep the original rectangle and the dome normals.
            if (SkloGraphics.useBakedDistantTrees && DistantTreeImpostorBaker.isReady()) {
                Tiles.Tile tileType = world.getNearTerrainBuffer().getTileType(tp.getTileX(), tp.getTileY());
                if (!tileType.isBush()) {
                    TreeData.TreeType treeType = tileType.getTreeType((byte) 0);
                    texWidth = DistantTreeImpostorBaker.getTileWidth();
                    texHeight = DistantTreeImpostorBaker.getTileHeight();
                    texX = 0f;
                    texY = DistantTreeImpostorBaker.getSlotV(treeType);
                    baked = true;
                }
            }

            float width = xScale / treeImageWidth;
            float height = hScale / treeImageHeight;

            // xDelta and yDelta point from the tree to the player in the horizontal plane. hyp
            // normalizes them into the facing direction.
            float xDelta = world.getPlayerPosX() - x;
            float yDelta = world.getPlayerPosY() - y;
            float hyp = (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta);

            float blendAlpha = 1.0f;
            if (baked) {
                float dir = readFloat(tp, dirField);
                float viewCoord = DistantTreeImpostorBaker.viewCoordinate(dir, xDelta, yDelta);
                // The integer part of viewCoord picks the atlas column, and its fraction becomes
                // the blend weight carried in vertex alpha. If VIEWS were 8, a viewCoord of 3.25
                // gives view 3 and alpha 0.25, and 7.25 gives view 7 and alpha 2.25, because the
                // last view adds 2.
                int viewA = (int) Math.floor(viewCoord) % DistantTreeImpostorBaker.VIEWS;
                texX = DistantTreeImpostorBaker.getTileU(viewA);
                float blendFactor = viewCoord - (float) Math.floor(viewCoord);
                blendAlpha = blendFactor + (viewA == DistantTreeImpostorBaker.VIEWS - 1 ? 2.0f : 0.0f);
            }

            // Card faces the player: half-width offset perpendicular to the view direction.
            float aSin = yDelta / hyp;
            float aCos = xDelta / hyp;
            // (-aSin, aCos) is the view direction turned 90 degrees, so xa and ya shift the two
            // side edges by half the width. With the player due +x of the tree, aCos is 1 and aSin
            // is 0, so the card spans z.
            float xa = -aSin * width / 2.0f;
            float ya = aCos * width / 2.0f;

            // Positions are written relative to the render origin, not in absolute world
            // coordinates.
            float ox = world.getRenderOriginX();
            float oy = world.getRenderOriginY();

            float baseY = h - distanceVertexOffsetH;
            // Vertex order ABCD: A and B at the bottom, C and D at the top.
            float[] vx = {x + xa - ox, x - xa - ox, x - xa - ox, x + xa - ox};
            float[] vy = {baseY, baseY, baseY + height, baseY + height};
            float[] vz = {y + ya - oy, y - ya - oy, y - ya - oy, y + ya - oy};
            float[] tu = {texX, texX + texWidth, texX + texWidth, texX};
            // Bottom vertices sample texY + texHeight and top vertices sample texY.
            float[] tv = {texY + texHeight, texY + texHeight, texY, texY};

            float[][] normals = new float[4][];
            if (baked) {
                // Every vertex shares the facing normal so the baked view stays flat-lit.
                float[] yawBasis = {aCos, 0f, aSin};
                // (aCos, aSin) points from the tree toward the player in x/z, with no upward part.
                normals[0] = yawBasis;
                normals[1] = yawBasis;
                normals[2] = yawBasis;
                normals[3] = yawBasis;
            } else {
                // Tangent position (uSign, vFrac): ±1 across the card, 0 bottom → 1 top. Signs match the
                // A/B/C/D vertex order.
                int[] uSign = {1, -1, -1, 1};
                float[] vFrac = {0f, 0f, 1f, 1f};
                for (int i = 0; i < 4; i++) {
                    // The side direction flips with uSign, so A and D lean one way and B and C
                    // lean the other, giving a rounded look across the card.
                    float lx = -aSin * uSign[i];       // local horizontal x
                    float lz = aCos * uSign[i];        // local horizontal z
                    normals[i] = domeNormal(lx, lz, vFrac[i]);
                }
            }

            // Alpha carries the view blend weight for baked cards and 1.0 otherwise.
            float[] col = {color.r, color.g, color.b, blendAlpha};

            // Two triangles, A-B-C and A-C-D, give 6 vertices of 12 floats each: 3 for position, 3
            // for the normal, 4 for color and 2 for texture.
            int[] order = {0, 1, 2, 0, 2, 3};
            for (int k : order) {
                vdata.put(vx[k]); vdata.put(vy[k]); vdata.put(vz[k]);
                vdata.put(normals[k]);
                vdata.put(col);
                vdata.put(tu[k]); vdata.put(tv[k]);
            }

            return 6;
        } catch (Exception e) {
            // Unlike setup failures, which are logged once, a failure here is logged on every call
            // that hits it.
            logger.severe("BillboardTreeShading: prepareBillboard failed: " + e);
            return vanillaFlatFallback(vdata);
        }
    }

    /** Writes one GPU-facing card via {@link BillboardFacing}; baked impostors are cropped to their atlas slot. */
    private static int writeGpuCard(TreePosition tp, World world, FloatBuffer vdata, float x, float y,
                                    float baseY, float width, float height, float texX, float texY,
                                    float texWidth, float texHeight, Color color) throws Exception {
        // The anchor is the card centre relative to the render origin, matching the CPU path.
        float cx = x - world.getRenderOriginX();
        float cz = y - world.getRenderOriginY();
        if (BillboardFacing.isBuildBaked()) {
            Tiles.Tile tileType = world.getNearTerrainBuffer().getTileType(tp.getTileX(), tp.getTileY());
            if (!tileType.isBush()) {
                TreeData.TreeType treeType = tileType.getTreeType((byte) 0);
                float[] crop = DistantTreeImpostorBaker.getCrop(treeType);   // {minU, minV, maxU, maxV} fractions
                float tileW = DistantTreeImpostorBaker.getTileWidth();
                float tileH = DistantTreeImpostorBaker.getTileHeight();
                float slotV = DistantTreeImpostorBaker.getSlotV(treeType);
                // The crop trims the card to its atlas tile's used area. Horizontal edges are
                // measured from the centre: with width 10, minU 0.2 and maxU 0.8 give edges at
                // 5-2=3 and 5-8=-3. Vertical extents are inverted against V: minV 0.1 and maxV 1.0
                // with height 10 give 0 to 9. The texture coordinates start at column 0, and
                // viewPhase of the tree's dir goes in the phase slot.
                BillboardFacing.writeCard(vdata, cx, baseY, cz,
                        width * 0.5f - crop[0] * width, width * 0.5f - crop[2] * width,
                        (1f - crop[3]) * height, (1f - crop[1]) * height,
                        DistantTreeImpostorBaker.viewPhase(readFloat(tp, dirField)),
                        color.r, color.g, color.b,
                        crop[0] * tileW, crop[2] * tileW,
                        slotV + crop[1] * tileH, slotV + crop[3] * tileH);
                return 6;
            }
        }
        // For unbaked or bush cards: the full texture rectangle, edges at plus and minus half the
        // width, and -1 in the phase slot.
        BillboardFacing.writeCard(vdata, cx, baseY, cz,
                width * 0.5f, -width * 0.5f, 0f, height, -1f,
                color.r, color.g, color.b,
                texX, texX + texWidth, texY, texY + texHeight);
        return 6;
    }

    /** Crossed billboard uses the same single-card path. */
    public static int prepareBillboardCross(TreePosition tp, FloatBuffer vdata) {
        // A crossed billboard is drawn as one facing card rather than two.
        return prepareBillboard(tp, vdata);
    }

    /** Writes nothing; the caller then draws the vanilla flat billboard. */
    private static int vanillaFlatFallback(FloatBuffer vdata) {
        return 0; // signal "vanilla flat billboard" to the caller
    }
}
