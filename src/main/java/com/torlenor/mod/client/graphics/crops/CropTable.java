/*
 * Holds per-crop-type plant constants and renders them into GLSL source text, so shader code can
 * use the same values as Java. The arrays are indexed by field type 0 to 20. When the class
 * initialises, buildTable writes each one as a 21-element const array into TABLE_GLSL.
 */
package com.torlenor.mod.client.graphics.crops;

/**
 * Per crop type constants.
 *
 * <p>The tables are emitted as GLSL const arrays in {@link #TABLE_GLSL}, so the
 * shaders and the Java side use the same numbers.
 */
@SuppressWarnings("unused")
public final class CropTable {

    private CropTable() {
    }

    /** Placeholders per tile edge. */
    static final int EPP = 16;
    /** Half of the EPP by EPP placeholders. */
    static final int SLOTS = EPP * EPP / 2;

    /** No plant. */
    static final int ARCH_NONE = -1;
    /**
     * Archetype codes stored in ARCH; -1 is ARCH_NONE.
     */
    static final int ARCH_GRAIN = 0;
    static final int ARCH_CORN = 1;
    static final int ARCH_ROSETTE = 2;
    static final int ARCH_BUSH = 3;
    static final int ARCH_TALL = 4;

    /**
     * Entries 5 and 15 hold ARCH_NONE with height 0, the same types CropPlants skips.
     */
    static final int[] ARCH = {0, 0, 0, 0, 1, -1, 3, 3, 4, 2, 2, 4, 0, 2, 2, -1, 3, 2, 2, 3, 3};
    static final float[] HEIGHT = {0.85f, 0.95f, 1.25f, 0.9f, 1.75f, 0f, 0.55f, 1f, 1.3f, 0.45f, 0.45f, 1.9f, 0.8f,
            0.22f, 0.35f, 0f, 0.9f, 0.45f, 0.25f, 0.75f, 0.35f};

    /** Row stride per crop type. */
    static final int[] ROW_EVERY = {1, 1, 1, 1, 2, 1, 2, 2, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 2, 1, 2};
    /** Plant spacing per crop type. */
    static final float[] SPACING = {0.3f, 0.3f, 0.3f, 0.3f, 0.45f, 1f, 0.42f, 0.5f, 0.36f, 0.28f, 0.28f, 0.5f, 0.3f,
            0.36f, 0.28f, 1f, 0.6f, 0.4f, 0.36f, 0.36f, 0.45f};

    /**
     * Static fields initialise in textual order, so this must stay below the arrays it reads, or
     * buildTable would meet null arrays.
     */
    public static final String TABLE_GLSL = buildTable();

    private static String buildTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("const int GPC_EPP = ").append(EPP).append(";\n");
        sb.append("const int GPC_SLOTS = ").append(SLOTS).append(";\n");
        // The size 21 is fixed text, so every array must keep exactly 21 entries for the generated
        // GLSL to match.
        sb.append("const int GPC_ARCH[21] = int[21](");
        for (int i = 0; i < ARCH.length; i++) {
            sb.append(i > 0 ? ", " : "").append(ARCH[i]);
        }
        sb.append(");\n");
        sb.append("const float GPC_HEIGHT[21] = float[21](");
        for (int i = 0; i < HEIGHT.length; i++) {
            // append(float) always writes a decimal point, as in 0.0 or 1.0, so each value stays a
            // float literal in GLSL.
            sb.append(i > 0 ? ", " : "").append(HEIGHT[i]);
        }
        sb.append(");\n");
        sb.append("const int GPC_ROWEVERY[21] = int[21](");
        for (int i = 0; i < ROW_EVERY.length; i++) {
            sb.append(i > 0 ? ", " : "").append(ROW_EVERY[i]);
        }
        sb.append(");\n");
        sb.append("const float GPC_SPACING[21] = float[21](");
        for (int i = 0; i < SPACING.length; i++) {
            sb.append(i > 0 ? ", " : "").append(SPACING[i]);
        }
        sb.append(");\n");
        return sb.toString();
    }
}
