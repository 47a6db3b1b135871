/*
 * Draws short-lived rain splash quads on the ground in a disc around the player, using a shader
 * material and the sky-occlusion depth texture so roofs can hide them. The static vertex buffer is
 * rebuilt only when the player changes placement cell, the drop count changes or the render origin
 * moves; otherwise `render` reuses it each frame. `ensureMaterial` must succeed once before
 * `render` draws anything. `render` checks its gates, refreshes the field, queues one triangle
 * primitive and then binds time, rain, size, light and occlusion matrices for the shader.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.util.BufferUtil;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

public final class RainSplash {
    private RainSplash() {
    }

    private static final Logger logger = Logger.getLogger(RainSplash.class.getName());

    private static final float CELL = 2.0F;     // meters per placement cell
    private static final int CELL_RANGE = 7;    // 15x15 cells around the player
    private static final float FIELD_RADIUS = 14.0F;

    /**
     * Each drop emits one quad per listed id, so the vertex count scales with the length of this
     * array.
     */
    private static final int[] ELEMENT_IDS = {0, 1, 2, 3, 4, 5, 7};
    private static final int ELEMENTS = ELEMENT_IDS.length;
    private static final int VERTS_PER_ELEMENT = 6;
    private static final int FLOATS_PER_VERTEX = 12;
    /**
     * Two triangles forming a unit quad in the range -1..1; the shader receives them as the last
     * two floats of every vertex.
     */
    private static final float[][] CORNERS = {
            {-1.0F, -1.0F}, {1.0F, -1.0F}, {1.0F, 1.0F},
            {-1.0F, -1.0F}, {1.0F, 1.0F}, {-1.0F, 1.0F}};

    private static volatile MaterialInstance material;
    /**
     * Set before the load is attempted, so a material that fails to load is never retried.
     */
    private static volatile boolean materialTried = false;

    /**
     * `buffer` is the buffer being drawn; `retired` is the one it replaced, kept until the next
     * rebuild before being deleted.
     */
    private static VertexBuffer buffer;
    private static VertexBuffer retired;
    private static int bufferVerts = 0;
    /**
     * The sentinel values (MIN_VALUE, -1, NaN) can never equal live values, so the first
     * `updateField` call always builds.
     */
    private static int fieldCellX = Integer.MIN_VALUE;
    private static int fieldCellZ = Integer.MIN_VALUE;
    private static int fieldPerCell = -1;
    private static float fieldOriginX = Float.NaN;
    private static float fieldOriginZ = Float.NaN;

    private static final Matrix identity = new Matrix();

    static {
        identity.identity();
    }

    private static final FloatBuffer splashTime = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer splashParams = BufferUtil.newFloatBuffer(4);
    private static final long startNanos = System.nanoTime();

    private static Field fProjection;
    private static Field fViewRender;
    private static boolean occlusionReflectionFailed = false;

    /**
     * Loads the splash material at most once; a null result or any throwable leaves `material`
     * null, and `render` then does nothing.
     */
    public static void ensureMaterial() {
        if (materialTried) {
            return;
        }
        materialTried = true;
        try {
            final Material loaded = Material.load("material.modRainSplash");
            if (loaded != null) {
                material = loaded.instance();
                logger.info("RainSplash: splash material loaded");
            } else {
                logger.severe("RainSplash: material.modRainSplash failed to resolve - no rain splashes");
            }
        } catch (Throwable t) {
            logger.severe("RainSplash: material.modRainSplash load threw - no rain splashes: " + t);
        }
    }

    public static void render(final Queue queue, final float rainAmount,
                              final float red, final float green, final float blue) {
        final MaterialInstance mat = material;
        // Splashes are skipped without the material, on a non-modern queue, when
        // `RainDrops.share()` is zero or when the setting is off.
        if (mat == null || !queue.isModern() || RainDrops.share() <= 0.0F
                || !SkloGraphics.useRainSplashes) {
            return;
        }
        final World world = CellRenderable.world;
        final SkyOcclusion occlusion = SkyOcclusion.getInstance();
        if (world == null || occlusion == null) {
            return;
        }
        // May replace `buffer`, so it is read into a local only after this call.
        updateField(world);
        final VertexBuffer vbo = buffer;
        if (vbo == null || bufferVerts == 0) {
            return;
        }

        final Primitive prim = queue.reservePrimitive();
        prim.type = Primitive.Type.TRIANGLES;
        prim.vertex = vbo;
        prim.index = null;
        prim.offset = 0;
        // The primitive is non-indexed, so the triangle count is the vertex count divided by 3;
        // for example, 16800 vertices give 5600 triangles.
        prim.num = bufferVerts / 3;

        prim.texture[0] = null;
        // Texture unit 1 carries the occlusion depth map, which the shader can compare against
        // `rainproj`/`rainview`.
        prim.texture[1] = occlusion.getDepthTexture();
        prim.texenv[0] = Primitive.TexEnv.MODULATE;
        prim.texturematrix = null;

        prim.lightManager = null;
        prim.setDefaultState();
        // Splashes test against scene depth but write none, and are added on top of the scene
        // rather than blended over it.
        prim.depthtest = Primitive.TestFunc.LESSEQUAL;
        prim.depthwrite = false;
        prim.blendmode = Primitive.BlendMode.ADD;

        prim.nolight = true;
        prim.twosided = true;

        // The tint starts from a fixed bluish grey and adds 40% of the sky colour. With
        // rainBrightness 1 and red 1, the red channel is (0.45+0.4)*0.42 ≈ 0.357, and each channel
        // is capped at 1.
        final float brightness = SkloGraphics.rainBrightness * 0.42F;
        prim.setColor(
                Math.min(1.0F, (0.45F + red * 0.4F) * brightness),
                Math.min(1.0F, (0.5F + green * 0.4F) * brightness),
                Math.min(1.0F, (0.58F + blue * 0.4F) * brightness),
                1.0F);

        prim.materialInstance = mat;
        prim.program = mat.getProgram();
        prim.bindings = mat.getProgramBindings();

        bindUniforms(prim.program, prim.bindings, occlusion, rainAmount);
        queue.queue(prim, identity);
    }

    /**
     * Rewrites the two shared 4-float buffers in place every frame. Uniforms the program lacks are
     * skipped by the bind helpers.
     */
    private static void bindUniforms(final Program program, final ProgramBindings bindings,
                                     final SkyOcclusion occlusion, final float rainAmount) {
        final float seconds = (System.nanoTime() - startNanos) / 1.0e9F;
        splashTime.put(0, seconds);
        splashTime.put(1, 0.0F);
        splashTime.put(2, 0.0F);
        splashTime.put(3, 0.0F);
        // Rain amount is clamped to 0..1 and splash size is floored at 0.25.
        splashParams.put(0, Math.max(0.0F, Math.min(1.0F, rainAmount)));
        splashParams.put(1, Math.max(0.25F, SkloGraphics.rainSplashSize));
        splashParams.put(2, lightLevel());
        splashParams.put(3, 0.0F);
        bindFloat(program, bindings, "splashTime", splashTime);
        bindFloat(program, bindings, "splashParams", splashParams);
        RainDrops.bind(program, bindings);
        RainShelter.bind(program, bindings);

        // If either matrix cannot be read, `rainproj`/`rainview` are left unbound.
        final Matrix projection = occlusionMatrix(occlusion, true);
        final Matrix view = occlusionMatrix(occlusion, false);
        if (projection != null && view != null) {
            bindMatrix(program, bindings, "rainproj", projection.getBuffer());
            bindMatrix(program, bindings, "rainview", view.getBuffer());
        }
    }

    /**
     * Combines ambient and sun brightness from the sun data block, using the standard
     * 0.299/0.587/0.114 luma weights on colour entries 4–6 and 8–10. The sun factor comes from
     * entry 1 times 4 plus 0.3, clamped to 0..1: entry 1 at 0.1 gives 0.7. The result is limited
     * to 0.06..1.2, and any failure falls back to 1.0.
     */
    private static float lightLevel() {
        try {
            final FloatBuffer sun = StateUniformManager.get().getSunData();
            final float sunUp = Math.max(0.0F, Math.min(1.0F, sun.get(1) * 4.0F + 0.3F));
            final float sunLum = 0.299F * sun.get(4) + 0.587F * sun.get(5) + 0.114F * sun.get(6);
            final float ambLum = 0.299F * sun.get(8) + 0.587F * sun.get(9) + 0.114F * sun.get(10);
            return Math.max(0.06F, Math.min(1.2F, ambLum * 1.6F + sunLum * sunUp * 0.55F));
        } catch (Throwable t) {
            return 1.0F;
        }
    }

    /**
     * Resolves the two private fields once and caches them. The first failure disables all later
     * attempts and logs a single warning.
     */
    private static Matrix occlusionMatrix(final SkyOcclusion occlusion, final boolean projection) {
        if (occlusionReflectionFailed) {
            return null;
        }
        try {
            if (fProjection == null) {
                fProjection = ReflectionUtil.getField(SkyOcclusion.class, "projection");
                fViewRender = ReflectionUtil.getField(SkyOcclusion.class, "viewRender");
            }
            return (Matrix) ReflectionUtil.getPrivateField(occlusion, projection ? fProjection : fViewRender);
        } catch (Throwable t) {
            occlusionReflectionFailed = true;
            logger.warning("RainSplash: cannot read SkyOcclusion matrices, splashes will ignore roofs: " + t);
            return null;
        }
    }

    private static void bindFloat(final Program program, final ProgramBindings bindings,
                                  final String name, final FloatBuffer value) {
        final Uniform uniform = program.getUniformByName(name);
        // Binds only when the uniform exists and its dimension equals the buffer's limit (4 here);
        // otherwise it is skipped without a message.
        if (uniform != null && uniform.getDimension() == value.limit()) {
            bindings.bindUniformFloat(uniform, value);
        }
    }

    private static void bindMatrix(final Program program, final ProgramBindings bindings,
                                   final String name, final FloatBuffer value) {
        final Uniform uniform = program.getUniformByName(name);
        if (uniform == null) {
            return;
        }
        final ProgramBindings.UniformBindingFloat bind = bindings.bindUniformMatrix(
                uniform.getLocation(), uniform.getDimension(), uniform.getType());
        if (bind != null) {
            // The binding keeps a reference to the buffer rather than its values, so the matrix
            // buffer is what the shader reads when the primitive is drawn.
            bind.values = value;
        }
    }

    /**
     * Vertex positions are stored relative to the render origin, so a shift of the origin forces a
     * rebuild just as a change of cell or drop count does.
     */
    private static void updateField(final World world) {
        final float px = world.getPlayerPosX();
        final float pz = world.getPlayerPosY();
        // floor keeps negative coordinates in the correct cell: x = -3.1 gives floor(-1.55) = -2,
        // not -1.
        final int cx = (int) Math.floor(px / CELL);
        final int cz = (int) Math.floor(pz / CELL);
        final int perCell = RainDrops.perCell();
        final float originX = world.getRenderOriginX();
        final float originZ = world.getRenderOriginY();
        if (cx == fieldCellX && cz == fieldCellZ && perCell == fieldPerCell
                && originX == fieldOriginX && originZ == fieldOriginZ && buffer != null) {
            return;
        }
        fieldCellX = cx;
        fieldCellZ = cz;
        fieldPerCell = perCell;
        fieldOriginX = originX;
        fieldOriginZ = originZ;
        build(world, cx, cz, perCell);
    }

    /**
     * Runs two passes over the same 15x15 square: the first counts the cells inside the disc so
     * the buffer is sized exactly, and the second fills it. Both passes must use the same
     * `cellInField` test or the writes would not match the size.
     */
    private static void build(final World world, final int centerCellX, final int centerCellZ, final int perCell) {
        final float originX = world.getRenderOriginX();
        final float originZ = world.getRenderOriginY();
        final float px = world.getPlayerPosX();
        final float pz = world.getPlayerPosY();

        int cellCount = 0;
        for (int dz = -CELL_RANGE; dz <= CELL_RANGE; dz++) {
            for (int dx = -CELL_RANGE; dx <= CELL_RANGE; dx++) {
                if (cellInField(centerCellX + dx, centerCellZ + dz, px, pz)) {
                    cellCount++;
                }
            }
        }
        // For example, 200 cells × 2 drops × 7 elements × 6 vertices gives 16800 vertices, each
        // holding 12 floats.
        final int verts = cellCount * perCell * ELEMENTS * VERTS_PER_ELEMENT;
        if (verts == 0) {
            return;
        }

        final VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, verts,
                true, false, true, true, false, 2, 0, false, true);
        final FloatBuffer out = vbo.lock();
        // A failed lock discards the new buffer and keeps drawing the old one.
        if (out == null) {
            vbo.delete();
            return;
        }
        for (int dz = -CELL_RANGE; dz <= CELL_RANGE; dz++) {
            for (int dx = -CELL_RANGE; dx <= CELL_RANGE; dx++) {
                final int cellX = centerCellX + dx;
                final int cellZ = centerCellZ + dz;
                if (!cellInField(cellX, cellZ, px, pz)) {
                    continue;
                }
                for (int k = 0; k < perCell; k++) {
                    // Drop identity and jitter come from `RainDrops` keyed by cell and index, so
                    // the same cell always gets the same drops across rebuilds.
                    final int id = RainDrops.id(cellX, cellZ, k);
                    final float wx = (cellX + RainDrops.rnd(id, 2)) * CELL;
                    final float wz = (cellZ + RainDrops.rnd(id, 3)) * CELL;
                    final float ground = world.getNearTerrainBuffer().getInterpolatedHeight(wx, wz);
                    // The height is floored at 0 and lifted 0.01 above the sampled surface.
                    final float wy = Math.max(ground, 0.0F) + 0.01F;
                    final float seed1 = RainDrops.rnd(id, 4);
                    final float seed2 = RainDrops.rnd(id, 5);
                    final float seed3 = RainDrops.rnd(id, 6);
                    final float seed4 = RainDrops.rnd(id, 7);
                    for (int elementId : ELEMENT_IDS) {
                        for (float[] corner : CORNERS) {
                            // Vertex layout: origin-relative position (3 floats), element id, drop
                            // id and a zero (3 floats), four seeds, then the quad corner (2
                            // floats), 12 floats in total.
                            out.put(wx - originX).put(wy).put(wz - originZ);
                            out.put(elementId).put(id).put(0.0F);
                            out.put(seed1).put(seed2).put(seed3).put(seed4);
                            out.put(corner[0]).put(corner[1]);
                        }
                    }
                }
            }
        }
        vbo.unlock();

        // The buffer replaced one rebuild earlier is freed now; the one just replaced is kept as
        // `retired`, so at most two buffers exist at once.
        if (retired != null) {
            retired.delete();
        }
        retired = buffer;
        buffer = vbo;
        bufferVerts = verts;
    }

    // True when the cell centre lies within 14 m of the player
    private static boolean cellInField(final int cellX, final int cellZ, final float px, final float pz) {
        // Example: cell (5,-2) has its centre at (11,-3). With the player at (10.3,-3.1), the
        // offset is (0.7,0.1), well within 196.
        final float cx = (cellX + 0.5F) * CELL - px;
        final float cz = (cellZ + 0.5F) * CELL - pz;
        return cx * cx + cz * cz <= FIELD_RADIUS * FIELD_RADIUS;
    }
}
