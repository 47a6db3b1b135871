/*
 * Builds CPU-side triangle meshes for four creature kinds, each returned as one Mesh whose
 * vertices interleave STRIDE floats. Every public builder starts a fresh Builder, appends vertex
 * blocks part by part, stitches each block into quads with Builder.grid or into end-cap fans by
 * hand, and then packs the lists into flat arrays with build. Lathe bodies get real positions and
 * normals computed from their ring tables. Membrane grids and the whole fish get zero positions
 * and an up normal and carry only normalized part coordinates. instanced and instancedIndices then
 * repeat a finished mesh, so each copy holds its copy index in the last vertex slot and its
 * indices are offset by copy times vertex count.
 */
package com.torlenor.mod.client.graphics.fauna;

import java.util.ArrayList;

/**
 * CPU meshes for creature parts: bird, fish, bee and bat part sets.
 * Bird, bee and bat bodies are lathes of elliptical ring cross-sections
 * (tail at -z, head at +z); wings, fins, tail vanes and ears are
 * tessellated grids whose shape is left to the renderer, which receives
 * their grid coordinates instead of positions.
 *
 * Vertex layout ({@link #STRIDE} floats, one fixed-stride stream):
 *   0..2  position (local space)
 *   3..5  normal
 *   6     partId (the species' part constants below)
 *   7..9  part coordinates (a, b, c)
 *  10..12 extra per-vertex attributes
 *  13     instance index, 0 here; {@link #instanced} overwrites it with
 *         the copy index
 */
public final class CreatureMeshes {
    /** Floats per vertex. */
    public static final int STRIDE = 14;

    /**
     * Bird part ids, written into vertex slot 6; ids restart at 0 for every species, so an id only
     * has meaning together with the mesh it came from.
     */
    public static final int BIRD_BODY = 0;
    public static final int BIRD_WING_LEFT = 1;
    public static final int BIRD_WING_RIGHT = 2;
    public static final int BIRD_TAIL = 3;

    /**
     * Fish part ids; each paired fin has its own id, so the left and right pelvic and pectoral
     * fins are told apart by id rather than by a side sign.
     */
    public static final int FISH_BODY = 0;
    public static final int FISH_CAUDAL = 1;
    public static final int FISH_DORSAL = 2;
    public static final int FISH_ANAL = 3;
    public static final int FISH_PELVIC_LEFT = 4;
    public static final int FISH_PELVIC_RIGHT = 5;
    public static final int FISH_PECTORAL_LEFT = 6;
    public static final int FISH_PECTORAL_RIGHT = 7;

    /**
     * Bird body lathe. Each ring is {z, halfX, halfY, yCenter} in local
     * units, tail to -z and beak to +z.
     */
    private static final float[][] BIRD_RINGS = {
            {-0.185f, 0.012f, 0.010f, 0.004f},   // 0  tail tip
            {-0.150f, 0.028f, 0.024f, 0.000f},   // 1
            {-0.100f, 0.042f, 0.040f, -0.004f},  // 2
            {-0.040f, 0.054f, 0.052f, -0.008f},  // 3
            {0.020f, 0.058f, 0.056f, -0.006f},   // 4  widest
            {0.070f, 0.050f, 0.050f, 0.000f},    // 5
            {0.110f, 0.034f, 0.036f, 0.010f},    // 6
            {0.140f, 0.034f, 0.036f, 0.016f},    // 7
            {0.165f, 0.036f, 0.035f, 0.018f},    // 8
            {0.190f, 0.027f, 0.026f, 0.016f},    // 9
            {0.205f, 0.012f, 0.011f, 0.012f},    // 10
            {0.245f, 0.0015f, 0.0015f, 0.008f},  // 11 beak tip
    };
    /**
     * Angular steps per bird ring; each ring emits BIRD_SEGMENTS + 1 vertices because the seam
     * column is duplicated, so 12 rings give 132 body vertices.
     */
    private static final int BIRD_SEGMENTS = 10;
    /** Wing grid: spanwise and chordwise gridlines. */
    private static final float[] WING_S = {0f, 0.12f, 0.25f, 0.38f, 0.45f, 0.55f, 0.70f, 0.85f, 0.93f, 1f};
    /**
     * With the 10 spanwise lines, the wing grid is 10 columns by 4 rows: 40 vertices and 9 * 3
     * quads, or 54 triangles, per wing.
     */
    private static final float[] WING_T = {0f, 0.33f, 0.66f, 1f};
    /**
     * Tail vane rows and columns; rows map to a in 0..1 and columns to b in -1..1.
     */
    private static final int TAIL_R = 3;
    private static final int TAIL_U = 7;

    /**
     * Fish body grid: 18 rings of 13 vertices (12 segments plus the seam); only normalized ring
     * and angle fractions reach the vertices.
     */
    private static final int FISH_RINGS = 18;
    private static final int FISH_SEGMENTS = 12;

    /**
     * Bee part ids; all limbs share BEE_LIMB and all pollen clumps share BEE_POLLEN, with the limb
     * index and side sign packed into the part coordinates.
     */
    public static final int BEE_BODY = 0;
    public static final int BEE_FOREWING_LEFT = 1;
    public static final int BEE_FOREWING_RIGHT = 2;
    public static final int BEE_HINDWING_LEFT = 3;
    public static final int BEE_HINDWING_RIGHT = 4;
    public static final int BEE_WING_BLUR = 5;
    public static final int BEE_LIMB = 6;
    public static final int BEE_POLLEN = 7;

    /**
     * Bee body lathe, rings {z, halfX, halfY, yCenter}, stinger end at
     * -z and head end at +z.
     */
    private static final float[][] BEE_RINGS = {
            {-0.520f, 0.010f, 0.010f, -0.030f},
            {-0.490f, 0.055f, 0.050f, -0.026f},
            {-0.430f, 0.105f, 0.098f, -0.016f},
            {-0.340f, 0.146f, 0.136f, -0.006f},
            {-0.240f, 0.164f, 0.152f, 0.002f},
            {-0.140f, 0.162f, 0.150f, 0.008f},
            {-0.060f, 0.138f, 0.128f, 0.012f},
            {-0.010f, 0.085f, 0.080f, 0.016f},
            {0.020f, 0.042f, 0.042f, 0.020f},
            {0.055f, 0.112f, 0.112f, 0.022f},
            {0.120f, 0.158f, 0.160f, 0.026f},
            {0.200f, 0.164f, 0.166f, 0.026f},
            {0.270f, 0.128f, 0.130f, 0.020f},
            {0.305f, 0.058f, 0.062f, 0.004f},
            {0.335f, 0.118f, 0.100f, -0.010f},
            {0.395f, 0.136f, 0.112f, -0.020f},
            {0.445f, 0.112f, 0.092f, -0.030f},
            {0.480f, 0.040f, 0.040f, -0.040f},
    };
    /**
     * Angular steps per bee ring; 18 rings times 11 columns give 198 body vertices.
     */
    private static final int BEE_SEGMENTS = 10;
    /**
     * Bee limbs as root -> knee -> tip polylines on the +x side (mirrored
     * in x for the other side). Columns {hx, hy, hz, kx, ky, kz, tx, ty,
     * tz, width}.
     */
    private static final float[][] BEE_LIMBS = {
            {0.060f, -0.120f, 0.240f, 0.160f, -0.220f, 0.300f, 0.140f, -0.330f, 0.240f, 0.022f},
            {0.070f, -0.130f, 0.150f, 0.200f, -0.220f, 0.120f, 0.180f, -0.340f, 0.020f, 0.024f},
            {0.070f, -0.130f, 0.070f, 0.200f, -0.200f, -0.060f, 0.150f, -0.340f, -0.250f, 0.034f},
            {0.035f, 0.030f, 0.470f, 0.080f, 0.120f, 0.550f, 0.140f, 0.130f, 0.660f, 0.014f},
    };
    /** Radius of the pollen clump sphere. */
    private static final float POLLEN_RADIUS = 0.062f;

    /**
     * Bat part ids; both ears share BAT_EAR and are told apart by the side sign in c.
     */
    public static final int BAT_BODY = 0;
    public static final int BAT_WING_LEFT = 1;
    public static final int BAT_WING_RIGHT = 2;
    public static final int BAT_TAIL = 3;
    public static final int BAT_EAR = 4;

    /**
     * Bat body lathe, rings {z, halfX, halfY, yCenter}, tail end at -z
     * and nose at +z.
     */
    private static final float[][] BAT_RINGS = {
            {-0.090f, 0.004f, 0.004f, 0.000f},   // 0  tip of tail
            {-0.078f, 0.018f, 0.016f, 0.001f},   // 1
            {-0.055f, 0.030f, 0.026f, 0.003f},   // 2
            {-0.025f, 0.036f, 0.031f, 0.004f},   // 3
            {0.005f, 0.037f, 0.032f, 0.005f},    // 4
            {0.030f, 0.030f, 0.027f, 0.006f},    // 5
            {0.045f, 0.026f, 0.024f, 0.008f},    // 6
            {0.060f, 0.028f, 0.025f, 0.010f},    // 7
            {0.078f, 0.024f, 0.021f, 0.008f},    // 8
            {0.092f, 0.015f, 0.013f, 0.003f},    // 9
            {0.102f, 0.008f, 0.007f, 0.000f},    // 10
            {0.107f, 0.002f, 0.002f, -0.001f},   // 11 nose tip
    };
    /**
     * Bat ring resolution; 12 rings times 13 columns give 156 body vertices.
     */
    private static final int BAT_SEGMENTS = 12;

    /** Bat wing grid: spanwise and chordwise gridlines. */
    private static final float[] BAT_WING_S = {0f, 0.10f, 0.20f, 0.30f,
            0.40f, 0.50f, 0.5625f, 0.625f, 0.6875f, 0.75f,
            0.8125f, 0.875f, 0.9375f, 1f};
    /**
     * Bat wing grid of 14 spanwise by 7 chordwise lines, 98 vertices per wing; past s = 0.5 the
     * spanwise spacing narrows to 0.0625.
     */
    private static final float[] BAT_WING_T = {0f, 0.12f, 0.28f, 0.46f,
            0.64f, 0.82f, 1f};
    /**
     * Bat tail membrane columns map to a in -1..1 and rows to b in 0..1, the reverse of the bird
     * tail's a/b order.
     */
    private static final int BAT_TAIL_U = 9;
    private static final int BAT_TAIL_R = 4;
    /**
     * Ear grid of 5 columns by 7 rows: 35 vertices and 24 quads per ear.
     */
    private static final int BAT_EAR_U = 5;
    private static final int BAT_EAR_R = 7;

    /**
     * One part set's interleaved vertices: STRIDE floats per vertex, then 3
     * indices per triangle.
     */
    public static final class Mesh {
        /**
         * Interleaved floats, STRIDE per vertex; when produced by Builder.build the length is a
         * whole multiple of STRIDE.
         */
        public final float[] vertices;
        /**
         * Triangle indices count whole vertices, not floats.
         */
        public final int[] indices;

        /**
         * Stores the given arrays directly; only code in this package can construct a Mesh.
         */
        Mesh(float[] vertices, int[] indices) {
            this.vertices = vertices;
            this.indices = indices;
        }

        /**
         * Integer division, which is exact only because the vertices array holds whole vertices.
         */
        public int vertexCount() {
            return vertices.length / STRIDE;
        }
        public int triangleCount() {
            return indices.length / 3;
        }
    }

    /** Mutable builder that accumulates vertices and triangles. */
    private static final class Builder {
        /**
         * One STRIDE-long array per vertex; its position in this list is the index that tri refers
         * to.
         */
        final ArrayList<float[]> verts = new ArrayList<float[]>();
        final ArrayList<int[]> tris = new ArrayList<int[]>();

        /** Appends one vertex with instance slot 0; returns its index. */
        int vertex(float px, float py, float pz, float nx, float ny, float nz,
                   float part, float a, float b, float c,
                   float gradient, float theta, float pattern) {
            // The final 0 is the instance slot; instanced overwrites it with the copy index.
            verts.add(new float[]{px, py, pz, nx, ny, nz, part, a, b, c,
                    gradient, theta, pattern, 0f});
            // Callers record verts.size() before a block as its base, because each block's
            // vertices get consecutive indices from there.
            return verts.size() - 1;
        }

        void tri(int a, int b, int c) {
            tris.add(new int[]{a, b, c});
        }

        void quad(int a, int b, int c, int d) {
            // Splits a-b-c-d along the a-c diagonal; both triangles keep the corner order, so they
            // share one winding.
            tri(a, b, c);
            tri(a, c, d);
        }

        /** Stitches a row-major rows x cols vertex block starting at base
         *  into quads. */
        void grid(int base, int cols, int rows) {
            // Cell corners are taken in the order (r,c), (r,c+1), (r+1,c+1), (r+1,c); rows x cols
            // gives (rows-1)(cols-1) quads, so a 3 x 7 block gives 12 quads and 24 triangles, and
            // a single row or column emits nothing.
            for (int r = 0; r + 1 < rows; r++)
                for (int c = 0; c + 1 < cols; c++) {
                    int i0 = base + r * cols + c;
                    quad(i0, i0 + 1, i0 + cols + 1, i0 + cols);
                }
        }

        Mesh build() {
            // Flattens in insertion order, so the indices recorded by tri stay valid in the packed
            // buffer.
            float[] v = new float[verts.size() * STRIDE];
            for (int i = 0; i < verts.size(); i++)
                System.arraycopy(verts.get(i), 0, v, i * STRIDE, STRIDE);
            int[] idx = new int[tris.size() * 3];
            for (int i = 0; i < tris.size(); i++)
                System.arraycopy(tris.get(i), 0, idx, i * 3, 3);
            return new Mesh(v, idx);
        }
    }

    /**
     * Holds only static builders; no instances.
     */
    private CreatureMeshes() {}

    public static Mesh bird() {
        Builder b = new Builder();
        int rings = BIRD_RINGS.length;
        int cols = BIRD_SEGMENTS + 1; // last column repeats the first at 2*pi
        // Rings are ordered by increasing z, so zn below runs from 0 at the tail tip to 1 at the
        // beak tip.
        float zMin = BIRD_RINGS[0][0];
        float zMax = BIRD_RINGS[rings - 1][0];

        int bodyBase = b.verts.size();
        for (int r = 0; r < rings; r++) {
            float[] ring = BIRD_RINGS[r];
            for (int k = 0; k < cols; k++) {
                float ang = (float) (2 * Math.PI * k / BIRD_SEGMENTS);
                float[] p = birdSurface(r, ang);
                float[] n = birdNormal(r, ang);
                // For ring 4 (z = 0.020): (0.020 + 0.185) / 0.430, about 0.477.
                float zn = (ring[0] - zMin) / (zMax - zMin);
                // a = zn, b = angle fraction k/10, c = 0; the extra slots hold the raw z, the sine
                // of the angle (+1 on top of the ring, -1 underneath) and 0.
                b.vertex(p[0], p[1], p[2], n[0], n[1], n[2],
                        BIRD_BODY, zn, k / (float) BIRD_SEGMENTS, 0f,
                        ring[0], (float) Math.sin(ang), 0f);
            }
        }
        // Rows are rings and columns are angle steps, so each quad spans two adjacent rings and
        // two adjacent angles.
        b.grid(bodyBase, cols, rings);

        // End caps fan onto the first and last rings (outward along -z
        // at the tail, +z at the beak).
        int tailCap = b.vertex(0f, BIRD_RINGS[0][3], zMin - 0.004f,
                0f, 0f, -1f, BIRD_BODY, 0f, 0f, 0f, zMin, 0f, 0f);
        int beakCap = b.vertex(0f, BIRD_RINGS[rings - 1][3], zMax + 0.004f,
                0f, 0f, 1f, BIRD_BODY, 1f, 0f, 0f, zMax, 0f, 0f);
        // One fan triangle per segment; the tail fan lists k+1 before k and the beak fan lists k
        // before k+1, so the two caps wind in opposite directions.
        for (int k = 0; k < BIRD_SEGMENTS; k++) {
            b.tri(tailCap, bodyBase + k + 1, bodyBase + k);
            // First vertex of the final ring: bodyBase + 11 * 11 = bodyBase + 121.
            int last = bodyBase + (rings - 1) * cols;
            b.tri(beakCap, last + k, last + k + 1);
        }

        // Wing grids: spanwise s, chordwise t, side sign in c.
        for (int side = 0; side < 2; side++) {
            // Left gets sigma +1 and right gets -1; apart from the part id, this sign in c is the
            // only difference between the two wing blocks.
            int part = side == 0 ? BIRD_WING_LEFT : BIRD_WING_RIGHT;
            float sigma = side == 0 ? 1f : -1f;
            int base = b.verts.size();
            // t is the outer loop, so each row is one chordwise line holding all 10 spanwise
            // points, which matches grid's row-major layout with cols = WING_S.length.
            for (float t : WING_T)
                for (float s : WING_S)
                    b.vertex(0f, 0f, 0f, 0f, 1f, 0f, part, s, t, sigma,
                            s, t, 0f);
            b.grid(base, WING_S.length, WING_T.length);
        }

        // Tail vane.
        int tailBase = b.verts.size();
        for (int r = 0; r < TAIL_R; r++) {
            // rr is 0, 0.5, 1 for TAIL_R = 3; the division by TAIL_R - 1 needs at least two rows.
            float rr = (float) r / (TAIL_R - 1);
            for (int c = 0; c < TAIL_U; c++) {
                // u spans -1..1 over 7 columns in steps of 1/3.
                float u = -1f + 2f * c / (TAIL_U - 1);
                b.vertex(0f, 0f, 0f, 0f, 1f, 0f, BIRD_TAIL,
                        rr, u, 0f, rr, u, 0f);
            }
        }
        b.grid(tailBase, TAIL_U, TAIL_R);

        return b.build();
    }

    /** Point on a bird ring: ellipse of halfX/halfY centred at yCenter. */
    private static float[] birdSurface(int r, float ang) {
        // At ang = 0 the point is (halfX, yCenter, z); at pi/2 it is (0, yCenter + halfY, z).
        float[] ring = BIRD_RINGS[r];
        return new float[]{
                ring[1] * (float) Math.cos(ang),
                ring[3] + ring[2] * (float) Math.sin(ang),
                ring[0]};
    }

    /** Surface normal from finite differences on the surface, flipped to
     *  the cross-section's outward side. */
    private static float[] birdNormal(int r, float ang) {
        // Neighbour rings are clamped at the ends, so the first and last rings use one-sided
        // differences along z.
        int r0 = Math.max(0, r - 1);
        int r1 = Math.min(BIRD_RINGS.length - 1, r + 1);
        // Angular half-step, in radians, for the central difference around the ring.
        float d = 0.02f;
        float[] pa = birdSurface(r, ang - d);
        float[] pb = birdSurface(r, ang + d);
        float[] pz0 = birdSurface(r0, ang);
        float[] pz1 = birdSurface(r1, ang);
        float[] ta = {pb[0] - pa[0], pb[1] - pa[1], pb[2] - pa[2]};
        float[] tz = {pz1[0] - pz0[0], pz1[1] - pz0[1], pz1[2] - pz0[2]};
        // Along-body tangent crossed with around-ring tangent; the sign of the result is not
        // relied on, because the check below fixes it.
        float[] n = cross(tz, ta);
        float[] ring = BIRD_RINGS[r];
        // Radial direction in the cross-section plane; a negative dot product with it means n
        // points inward.
        float[] out = {(float) Math.cos(ang), (float) Math.sin(ang), 0f};
        if (n[0] * out[0] + n[1] * out[1] + n[2] * out[2] < 0f)
            n = new float[]{-n[0], -n[1], -n[2]};
        // In BIRD_RINGS only ring 11 (halfX 0.0015) falls below 0.004; ring 0's 0.012 does not, so
        // the tail tip keeps its finite-difference normal and only the beak tip is forced to +z.
        if (ring[1] < 0.004f) {
            // Degenerate radius (tail tip / beak tip): point along the axis.
            n = new float[]{0f, 0f, r == 0 ? -1f : 1f};
        }
        return normalize(n);
    }

    /**
     * Fish mesh: a body grid, two end caps and seven fin grids, all with zero positions and +y
     * normals, so only part ids and normalized coordinates vary between vertices.
     */
    public static Mesh fish() {
        Builder b = new Builder();
        int cols = FISH_SEGMENTS + 1;
        int bodyBase = b.verts.size();
        for (int r = 0; r < FISH_RINGS; r++) {
            // zn runs from 0 to 1 over 18 rings in steps of 1/17.
            float zn = (float) r / (FISH_RINGS - 1);
            for (int k = 0; k < cols; k++) {
                // Angle fraction from 0 to 1; the seam column k = 12 gives exactly 1.
                float th = (float) k / FISH_SEGMENTS;
                b.vertex(0f, 0f, 0f, 0f, 1f, 0f, FISH_BODY,
                        zn, th, 0f, zn, th, 0f);
            }
        }
        b.grid(bodyBase, cols, FISH_RINGS);

        // The caps carry c = 1 while every body-grid vertex carries c = 0; a is 0 at the tail cap
        // and 1 at the nose cap.
        int tailCap = b.vertex(0f, 0f, 0f, 0f, 0f, -1f,
                FISH_BODY, 0f, 0f, 1f, 0f, 0f, 0f);
        int noseCap = b.vertex(0f, 0f, 0f, 0f, 0f, 1f,
                FISH_BODY, 1f, 0f, 1f, 1f, 0f, 0f);
        for (int k = 0; k < FISH_SEGMENTS; k++) {
            b.tri(tailCap, bodyBase + k + 1, bodyBase + k);
            int last = bodyBase + (FISH_RINGS - 1) * cols;
            b.tri(noseCap, last + k, last + k + 1);
        }

        // Fins.
        fin(b, FISH_CAUDAL, 7, 4);
        fin(b, FISH_DORSAL, 8, 3);
        fin(b, FISH_ANAL, 6, 3);
        fin(b, FISH_PELVIC_LEFT, 4, 3);
        fin(b, FISH_PELVIC_RIGHT, 4, 3);
        fin(b, FISH_PECTORAL_LEFT, 4, 3);
        fin(b, FISH_PECTORAL_RIGHT, 4, 3);
        return b.build();
    }

    /**
     * Bee mesh: lathe body, four wing grids, two wing blur grids, limbs
     * on both sides and a pollen clump per side.
     */
    public static Mesh bee() {
        Builder b = new Builder();
        int rings = BEE_RINGS.length;
        int cols = BEE_SEGMENTS + 1;
        float zMin = BEE_RINGS[0][0];
        float zMax = BEE_RINGS[rings - 1][0];

        int bodyBase = b.verts.size();
        for (int r = 0; r < rings; r++) {
            float[] ring = BEE_RINGS[r];
            for (int k = 0; k < cols; k++) {
                float ang = (float) (2 * Math.PI * k / BEE_SEGMENTS);
                // latheSurface and latheNormal are the table-driven forms of the bird helpers;
                // latheNormal has no axis override for thin rings.
                float[] p = latheSurface(BEE_RINGS, r, ang);
                float[] n = latheNormal(BEE_RINGS, r, ang);
                float zn = (ring[0] - zMin) / (zMax - zMin);
                b.vertex(p[0], p[1], p[2], n[0], n[1], n[2],
                        BEE_BODY, zn, k / (float) BEE_SEGMENTS, 0f,
                        ring[0], (float) Math.sin(ang), 0f);
            }
        }
        b.grid(bodyBase, cols, rings);
        // Caps sit 0.004 beyond the end rings at those rings' yCenter, so the stinger cap lies at
        // z = -0.524, y = -0.030.
        int tipCap = b.vertex(0f, BEE_RINGS[0][3], zMin - 0.004f,
                0f, 0f, -1f, BEE_BODY, 0f, 0f, 0f, zMin, 0f, 0f);
        int headCap = b.vertex(0f, BEE_RINGS[rings - 1][3], zMax + 0.004f,
                0f, 0f, 1f, BEE_BODY, 1f, 0f, 0f, zMax, 0f, 0f);
        for (int k = 0; k < BEE_SEGMENTS; k++) {
            b.tri(tipCap, bodyBase + k + 1, bodyBase + k);
            int last = bodyBase + (rings - 1) * cols;
            b.tri(headCap, last + k, last + k + 1);
        }

        // Wing grids {part, cols, rows}: spanwise s, chordwise t, side
        // sign in c.
        int[][] wings = {{BEE_FOREWING_LEFT, 7, 4},
                         {BEE_FOREWING_RIGHT, 7, 4},
                         {BEE_HINDWING_LEFT, 6, 3},
                         {BEE_HINDWING_RIGHT, 6, 3}};
        // sigma is +1 for both left wings and -1 for both right wings; s and t are normalized by
        // count - 1, so forewing columns step by 1/6.
        for (int[] w : wings) {
            float sigma = (w[0] == BEE_FOREWING_LEFT
                    || w[0] == BEE_HINDWING_LEFT) ? 1f : -1f;
            int base = b.verts.size();
            for (int r = 0; r < w[2]; r++) {
                float t = (float) r / (w[2] - 1);
                for (int c = 0; c < w[1]; c++) {
                    float s = (float) c / (w[1] - 1);
                    b.vertex(0f, 0f, 0f, 0f, 1f, 0f, w[0],
                            s, t, sigma, s, t, 0f);
                }
            }
            b.grid(base, w[1], w[2]);
        }

        // Wing blur grids: 4 spanwise rows starting at s = 0.12 by 9
        // chordwise columns, one per side.
        for (int side = 0; side < 2; side++) {
            float sigma = side == 0 ? 1f : -1f;
            int base = b.verts.size();
            for (int r = 0; r < 4; r++) {
                // Rows give s of 0.12, about 0.413, about 0.707 and 1.0.
                float s = 0.12f + 0.88f * r / 3f;
                for (int c = 0; c < 9; c++) {
                    // t steps by 1/8 across the 9 columns.
                    float t = c / 8f;
                    b.vertex(0f, 0f, 0f, 0f, 1f, 0f,
                            BEE_WING_BLUR, s, t, sigma, s, t, 0f);
                }
            }
            b.grid(base, 9, 4);
        }

        // Limbs, authored on the +x side and mirrored in x for the other.
        for (int side = 0; side < 2; side++) {
            // sx mirrors only x; each limb point's y and z are the same on both sides.
            float sx = side == 0 ? 1f : -1f;
            for (int l = 0; l < BEE_LIMBS.length; l++) {
                float[] d = BEE_LIMBS[l];
                float[][] pts = {
                        {d[0] * sx, d[1], d[2]},
                        {d[3] * sx, d[4], d[5]},
                        {d[6] * sx, d[7], d[8]}};
                // The limb index goes into a and sx into c, so all eight limbs share BEE_LIMB yet
                // stay distinguishable.
                limb(b, pts, d[9], l, sx);
            }
            // Pollen clump on the third limb, 40% of the way from knee to tip.
            float[] knee = {BEE_LIMBS[2][3] * sx, BEE_LIMBS[2][4], BEE_LIMBS[2][5]};
            float[] tip = {BEE_LIMBS[2][6] * sx, BEE_LIMBS[2][7], BEE_LIMBS[2][8]};
            // Third limb, +x side: knee (0.200, -0.200, -0.060) and tip (0.150, -0.340, -0.250)
            // give a centre of (0.180, -0.256, -0.136).
            float[] c = {knee[0] + (tip[0] - knee[0]) * 0.4f,
                    knee[1] + (tip[1] - knee[1]) * 0.4f,
                    knee[2] + (tip[2] - knee[2]) * 0.4f};
            sphere(b, c, POLLEN_RADIUS, sx);
        }
        return b.build();
    }

    /** Tapered strip along a 3-point limb (root, knee, tip), built twice:
     *  the second pass turns the strip 90 degrees about the limb so it
     *  shows from more directions. */
    private static void limb(Builder b, float[][] pts, float width,
                             int index, float side) {
        for (int pass = 0; pass < 2; pass++) {
            int base = b.verts.size();
            for (int i = 0; i < 3; i++) {
                // The root uses root->knee; the knee and tip use the segment that ends at them, so
                // the knee's width direction follows the upper segment.
                float[] dir = i == 0 ? sub(pts[1], pts[0])
                        : sub(pts[i], pts[i - 1]);
                // across is perpendicular to the segment and to z; when the segment lies within
                // about 26 degrees of z (cosine above 0.9), that product would shrink, so y is
                // used instead.
                float[] across = normalize(cross(dir, new float[]{0f, 0f, 1f}));
                if (Math.abs(dir[2]) > 0.9f * (float) Math.sqrt(
                        dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]))
                    across = normalize(cross(dir, new float[]{0f, 1f, 0f}));
                // The second pass replaces across with dir x across, turning the strip a quarter
                // turn about the segment.
                if (pass == 1) across = normalize(cross(dir, across));
                float[] n = normalize(cross(dir, across));
                // For the third limb, a width of 0.034 becomes 0.0187 at the tip.
                float w = width * (i == 2 ? 0.55f : 1f); // taper to the tip
                // along is 0, 0.5, 1 for root, knee and tip.
                float along = i / 2f;
                // e = -1 and then +1 puts one vertex on each edge of the strip; e is also stored
                // in an extra slot.
                for (int e = -1; e <= 1; e += 2)
                    b.vertex(pts[i][0] + across[0] * w * e,
                            pts[i][1] + across[1] * w * e,
                            pts[i][2] + across[2] * w * e,
                            n[0], n[1], n[2],
                            BEE_LIMB, index, along, side, along, e, 0f);
            }
            // Point i owns base+2i (e = -1) and base+2i+1 (e = +1); two quads join root-knee and
            // knee-tip, giving 4 triangles per pass and 8 per limb.
            for (int i = 0; i < 2; i++)
                b.quad(base + i * 2, base + i * 2 + 1,
                        base + i * 2 + 3, base + i * 2 + 2);
        }
    }

    /** UV sphere stretched in y and z; partId = BEE_POLLEN. */
    private static void sphere(Builder b, float[] c, float radius, float side) {
        // Rows and columns are inclusive, giving 6 x 8 = 48 vertices with duplicated seam and pole
        // points, stitched as 35 quads.
        int rows = 5;
        int cols = 7;
        int base = b.verts.size();
        for (int r = 0; r <= rows; r++) {
            float phi = (float) Math.PI * r / rows;
            for (int k = 0; k <= cols; k++) {
                float th = (float) (2 * Math.PI * k / cols);
                float nx = (float) (Math.sin(phi) * Math.cos(th));
                float ny = (float) Math.cos(phi);
                float nz = (float) (Math.sin(phi) * Math.sin(th));
                // The position stretches y by 1.1 and z by 1.3, but the normal stays the
                // unit-sphere direction; with radius 0.062 the z half-extent is about 0.081.
                b.vertex(c[0] + nx * radius, c[1] + ny * radius * 1.1f,
                        c[2] + nz * radius * 1.3f, nx, ny, nz,
                        BEE_POLLEN, nx, ny, side, nx, ny, 0f);
            }
        }
        b.grid(base, cols + 1, rows + 1);
    }

    /**
     * Same ellipse formula as birdSurface and batSurface, applied to any {z, halfX, halfY,
     * yCenter} table.
     */
    private static float[] latheSurface(float[][] rings, int r, float ang) {
        float[] ring = rings[r];
        return new float[]{
                ring[1] * (float) Math.cos(ang),
                ring[3] + ring[2] * (float) Math.sin(ang),
                ring[0]};
    }

    /**
     * Central differences around the ring and across neighbouring rings (clamped at the ends) are
     * crossed, flipped outward and normalized; normalize returns +y if the product vanishes.
     */
    private static float[] latheNormal(float[][] rings, int r, float ang) {
        int r0 = Math.max(0, r - 1);
        int r1 = Math.min(rings.length - 1, r + 1);
        float d = 0.02f;
        float[] ta = sub(latheSurface(rings, r, ang + d),
                latheSurface(rings, r, ang - d));
        float[] tz = sub(latheSurface(rings, r1, ang),
                latheSurface(rings, r0, ang));
        float[] n = cross(tz, ta);
        // Orient toward the cross-section's outward side.
        float[] out = {(float) Math.cos(ang), (float) Math.sin(ang), 0f};
        if (n[0] * out[0] + n[1] * out[1] + n[2] * out[2] < 0f)
            n = new float[]{-n[0], -n[1], -n[2]};
        return normalize(n);
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /**
     * a is the column fraction and b the row fraction, both 0..1; a count of 1 makes the fraction
     * 0/0, which is NaN in float.
     */
    private static void fin(Builder b, int part, int cols, int rows) {
        int base = b.verts.size();
        for (int r = 0; r < rows; r++) {
            float rr = (float) r / (rows - 1);
            for (int c = 0; c < cols; c++) {
                float u = (float) c / (cols - 1);
                b.vertex(0f, 0f, 0f, 0f, 1f, 0f, part,
                        u, rr, 0f, u, rr, 0f);
            }
        }
        b.grid(base, cols, rows);
    }

    /**
     * Bat mesh: lathe body, two wing grids, a tail membrane grid and two
     * ear grids sharing one part id.
     */
    public static Mesh bat() {
        Builder b = new Builder();
        int rings = BAT_RINGS.length;
        int cols = BAT_SEGMENTS + 1;
        float zMin = BAT_RINGS[0][0];
        float zMax = BAT_RINGS[rings - 1][0];

        int bodyBase = b.verts.size();
        for (int r = 0; r < rings; r++) {
            float[] ring = BAT_RINGS[r];
            for (int k = 0; k < cols; k++) {
                float ang = (float) (2 * Math.PI * k / BAT_SEGMENTS);
                float[] p = batSurface(r, ang);
                float[] n = batNormal(r, ang);
                float zn = (ring[0] - zMin) / (zMax - zMin);
                b.vertex(p[0], p[1], p[2], n[0], n[1], n[2],
                        BAT_BODY, zn, k / (float) BAT_SEGMENTS, 0f,
                        ring[0], (float) Math.sin(ang), 0f);
            }
        }
        b.grid(bodyBase, cols, rings);
        // End caps just past the first and last rings.
        int rumpCap = b.vertex(0f, BAT_RINGS[0][3], zMin - 0.002f,
                0f, 0f, -1f, BAT_BODY, 0f, 0f, 0f, zMin, 0f, 0f);
        int noseCap = b.vertex(0f, BAT_RINGS[rings - 1][3], zMax + 0.002f,
                0f, 0f, 1f, BAT_BODY, 1f, 0f, 0f, zMax, 0f, 0f);
        for (int k = 0; k < BAT_SEGMENTS; k++) {
            b.tri(rumpCap, bodyBase + k + 1, bodyBase + k);
            int last = bodyBase + (rings - 1) * cols;
            b.tri(noseCap, last + k, last + k + 1);
        }

        // Same layout as the bird wings: the t-major loop matches grid's row-major order, with
        // sigma +1 on the left and -1 on the right.
        for (int side = 0; side < 2; side++) {
            int part = side == 0 ? BAT_WING_LEFT : BAT_WING_RIGHT;
            float sigma = side == 0 ? 1f : -1f;
            int base = b.verts.size();
            for (float t : BAT_WING_T)
                for (float s : BAT_WING_S)
                    b.vertex(0f, 0f, 0f, 0f, 1f, 0f, part,
                            s, t, sigma, s, t, 0f);
            b.grid(base, BAT_WING_S.length, BAT_WING_T.length);
        }

        int tailBase = b.verts.size();
        for (int r = 0; r < BAT_TAIL_R; r++) {
            float rr = (float) r / (BAT_TAIL_R - 1);
            for (int c = 0; c < BAT_TAIL_U; c++) {
                // u spans -1..1 over 9 columns in steps of 0.25 and goes into a, with the row
                // fraction in b.
                float u = -1f + 2f * c / (BAT_TAIL_U - 1);
                b.vertex(0f, 0f, 0f, 0f, 1f, 0f, BAT_TAIL,
                        u, rr, 0f, u, rr, 0f);
            }
        }
        b.grid(tailBase, BAT_TAIL_U, BAT_TAIL_R);

        // Both ears share one part id; the side sign in c tells them apart.
        for (int side = 0; side < 2; side++) {
            float sigma = side == 0 ? 1f : -1f;
            int base = b.verts.size();
            for (int r = 0; r < BAT_EAR_R; r++) {
                float rr = (float) r / (BAT_EAR_R - 1);
                for (int c = 0; c < BAT_EAR_U; c++) {
                    // Ear columns step by 0.5 from -1 to 1; each ear gets 24 quads.
                    float u = -1f + 2f * c / (BAT_EAR_U - 1);
                    b.vertex(0f, 0f, 0f, 0f, 1f, 0f, BAT_EAR,
                            u, rr, sigma, u, rr, 0f);
                }
            }
            b.grid(base, BAT_EAR_U, BAT_EAR_R);
        }
        return b.build();
    }

    private static float[] batSurface(int r, float ang) {
        float[] ring = BAT_RINGS[r];
        return new float[]{
                ring[1] * (float) Math.cos(ang),
                ring[3] + ring[2] * (float) Math.sin(ang),
                ring[0]};
    }

    /** Same finite-difference normals as birdNormal. */
    private static float[] batNormal(int r, float ang) {
        int r0 = Math.max(0, r - 1);
        int r1 = Math.min(BAT_RINGS.length - 1, r + 1);
        float d = 0.02f;
        float[] pa = batSurface(r, ang - d);
        float[] pb = batSurface(r, ang + d);
        float[] pz0 = batSurface(r0, ang);
        float[] pz1 = batSurface(r1, ang);
        float[] n = cross(sub(pz1, pz0), sub(pb, pa));
        float[] out = {(float) Math.cos(ang), (float) Math.sin(ang), 0f};
        if (n[0] * out[0] + n[1] * out[1] + n[2] * out[2] < 0f)
            n = new float[]{-n[0], -n[1], -n[2]};
        // Only ring 11 (halfX 0.002) falls below 0.003; ring 0's 0.004 does not, so only the nose
        // tip is forced onto +z.
        if (BAT_RINGS[r][1] < 0.003f)
            n = new float[]{0f, 0f, r == 0 ? -1f : 1f};
        return normalize(n);
    }

    /** {@code copies} copies of the vertices with each vertex's last
     *  float (instance slot) set to the copy index. */
    public static float[] instanced(Mesh mesh, int copies) {
        // Full vertex buffers laid back to back, with copy c starting at c * vertices.length
        // floats; copies = 0 yields an empty array.
        float[] out = new float[mesh.vertices.length * copies];
        int n = mesh.vertexCount();
        for (int c = 0; c < copies; c++) {
            System.arraycopy(mesh.vertices, 0, out, c * mesh.vertices.length,
                    mesh.vertices.length);
            for (int i = 0; i < n; i++)
                out[c * mesh.vertices.length + i * STRIDE + STRIDE - 1] = c;
        }
        return out;
    }

    /** Index buffer for the instanced variant (vertices repeat per copy). */
    public static int[] instancedIndices(Mesh mesh, int copies) {
        // Each copy's indices are shifted by c * vertexCount so they point into that copy's block;
        // use the same copies value as the matching instanced call.
        int[] out = new int[mesh.indices.length * copies];
        int n = mesh.vertexCount();
        for (int c = 0; c < copies; c++)
            for (int i = 0; i < mesh.indices.length; i++)
                out[c * mesh.indices.length + i] = mesh.indices[i] + c * n;
        return out;
    }

    /**
     * Right-handed cross product a x b.
     */
    private static float[] cross(float[] a, float[] b) {
        return new float[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Vectors shorter than 1e-8 become +y instead of being divided by a near-zero length.
     */
    private static float[] normalize(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (l < 1e-8f) return new float[]{0f, 1f, 0f};
        return new float[]{v[0] / l, v[1] / l, v[2] / l};
    }
}
