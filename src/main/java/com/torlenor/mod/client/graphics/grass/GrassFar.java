/*
 * Queues the far grass band each frame: square blocks are picked in up to four distance rings
 * around the camera, culled against the frustum, sorted nearest first, given a slot bucket from
 * the density keep law, then packed into instanced draws of a shared point template (grass) and
 * quad template (flowers). The static arrays candX, candZ, candD and candBucket carry one ring's
 * selection from selectBlocks through bucketing into emit, so for each ring these steps must run
 * in that order and calls cannot overlap. Draw bindings are cached per layer, ring, bucket and
 * page and refilled every frame. Nothing draws until preload has loaded the grass material, and
 * any Throwable sets failed, which turns the far pass off.
 */
package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.DeepSnow;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * The far band: ring blocks drawn as instanced draws of the far grass and far flower materials.
 * The base block size is derived from the live grass density; each ring doubles the previous
 * ring's block size. Any failure disables the far pass and near grass covers the whole range.
 */
public final class GrassFar {

    private static final Logger logger = Logger.getLogger(GrassFar.class.getName());

    /** The near/far hand-off distance; ring 0 starts here. */
    public static final float NEAR_RANGE = 32.0F;

    /** Point-sprite slots in the grass template. */
    public static final int BLADES = 6144;

    /** Flower slots in the flower template. */
    public static final int FLOWERS = 8192;

    /** Blocks per draw. */
    public static final int MAX_BLOCKS = 128;

    /** Far flowers are not drawn beyond this distance. */
    public static final float FLOWER_RANGE = 120.0F;

    /**
     * Ring count: ring l starts at NEAR_RANGE * 2^l, which gives 32, 64, 128 and 256 m, and the
     * last ring always runs out to the render distance.
     */
    private static final int LEVELS = 4;
    /** Number of slot buckets; bucket b draws the layer's slots shifted right by b. */
    private static final int BUCKET_STEPS = 6;
    /**
     * Per-ring cap on selected blocks; once the arrays are full, further blocks found in the scan
     * are not kept.
     */
    private static final int MAX_CANDIDATES = 1024;
    /**
     * Draws per bucket per ring, so one bucket can draw at most PAGES * MAX_BLOCKS = 1024 blocks,
     * equal to MAX_CANDIDATES.
     */
    private static final int PAGES = 8;

    /**
     * The gpgBlocks array length follows MAX_BLOCKS, so it matches the 4 * MAX_BLOCKS floats that
     * emit and flush write into each Draw's blocks buffer; gpgL receives the Draw's params.
     */
    public static final String FAR_UNIFORMS = "uniform vec4 gpgL;\n"
            + "uniform vec4 gpgG;\n"
            + "uniform vec4 gpgGC;\n"
            + "uniform vec4 gpgBlocks[" + MAX_BLOCKS + "];\n"
            + "uniform sampler2D gpgGroundTex;\n"
            + "uniform sampler2D gpgHeightTex;\n";

    /**
     * Written by preload and queue when they fail; the shown code never clears it, so the far pass
     * stays off once it is set.
     */
    private static volatile boolean failed = false;

    /**
     * One per material; the template is built lazily by ensureTemplates and shared by every draw
     * of the layer.
     */
    private static final class Layer {
        final String materialName;
        final int slots;
        final boolean flowers;
        Material material;
        VertexBuffer template;
        /** [ring][bucket][page], lazily created. */
        final Draw[][][] draws = new Draw[LEVELS][BUCKET_STEPS][PAGES];

        Layer(String materialName, int slots, boolean flowers) {
            this.materialName = materialName;
            this.slots = slots;
            this.flowers = flowers;
        }

        /** Slots drawn per instance in the given bucket. */
        int bucketSlots(int bucket) {
            // For grass, buckets 0 to 5 give 6144, 3072, 1536, 768, 384 and 192 slots per
            // instance.
            return this.slots >> bucket;
        }
    }

    private static final Layer grass = new Layer("material.modGrassFar", BLADES, false);
    private static final Layer flowers = new Layer("material.modGrassFlowerFar", FLOWERS, true);

    /** One reusable draw binding; its blocks buffer is refilled per page. */
    private static final class Draw {
        /**
         * Each Draw owns its own material instance, so its params and blocks bindings stay
         * separate from those of other draws.
         */
        MaterialInstance mat;
        final FloatBuffer params;
        final FloatBuffer blocks;

        Draw() {
            this.params = BufferUtil.newFloatBuffer(4);
            this.blocks = BufferUtil.newFloatBuffer(4 * MAX_BLOCKS);
        }
    }

    private static final Matrix identity = new Matrix();
    /**
     * Block indices (world position divided by the block size), the nearest-point distance, and
     * the chosen bucket; a bucket of -1 keeps a block out of every draw.
     */
    private static final int[] candX = new int[MAX_CANDIDATES];
    private static final int[] candZ = new int[MAX_CANDIDATES];
    private static final float[] candD = new float[MAX_CANDIDATES];
    private static final int[] candBucket = new int[MAX_CANDIDATES];
    private static boolean logged;

    /**
     * Only x is set to 1; the other components stay at their zero start values.
     */
    private static final FloatBuffer LOD = BufferUtil.newFloatBuffer(4);
    static {
        LOD.put(0, 1.0F);
    }

    private GrassFar() {}

    /** Loads both materials once; a missing grass material disables the far pass. */
    public static void preload() {
        // Repeated calls do nothing once the grass material has loaded or the pass has failed.
        if (grass.material != null || failed) {
            return;
        }
        try {
            grass.material = Material.load(grass.materialName);
            if (grass.material == null) {
                failed = true;
                logger.warning("GrassFar: far grass material did not load, near grass covers the whole range instead");
                return;
            }
            // The flower load has its own try, so a flower failure leaves far grass running.
            try {
                flowers.material = Material.load(flowers.materialName);
            } catch (Throwable t) {
                flowers.material = null;
            }
            if (flowers.material == null) {
                logger.warning("GrassFar: far flower material did not load, flowers stop at " + NEAR_RANGE + " m");
            }
        } catch (Throwable t) {
            failed = true;
            logger.warning("GrassFar: far grass material failed to load, near grass covers the whole range"
                    + " instead: " + t);
        }
    }

    /** True while the far pass can draw; otherwise near grass covers the whole range. */
    public static boolean active() {
        // All of these must hold: the setting is on, nothing has failed, grass loaded, the ground
        // grid is valid, and the render distance reaches past the near band.
        return SkloGraphics.useGrassFarField
                && !failed
                && grass.material != null
                && GrassGround.gridValid()
                && SkloGraphics.grassRenderDistance > NEAR_RANGE;
    }

    /**
     * The keep fraction: 1 inside the near range, a power law falling to the knee, then a second
     * power law beyond it.
     */
    static float keepLaw(float dist, float near, float alpha, float knee, float beta) {
        // With near 20, alpha 1.3, knee 30 and beta 1.75, a distance of 60 gives (20/30)^1.3 *
        // (30/60)^1.75 = 0.590 * 0.297 = about 0.18; the two laws agree at the knee, so the curve
        // has no jump there.
        if (dist <= near) {
            return 1.0F;
        }
        if (dist <= knee) {
            return (float) Math.pow(near / dist, alpha);
        }
        return (float) (Math.pow(near / knee, alpha) * Math.pow(knee / dist, beta));
    }

    /**
     * The base block size from the live density, snapped to whole tiles and clamped to 4..16 m.
     */
    static float baseBlock(float bladesPerM2, float near) {
        // Sizes the block so that, at the keep fraction seen at 27.2 m, one block holds about
        // BLADES blades: at 100 blades/m² and k = 1, sqrt(61.44) = 7.8 snaps down to 4 m; at 20
        // blades/m², sqrt(307.2) = 17.5 clamps to 16 m.
        float k = keepLaw(27.2F, near, 1.3F, 30.0F, 1.75F);
        float b = (float) Math.sqrt(BLADES / Math.max(0.001F, bladesPerM2 * k));
        return Math.max(4.0F, Math.min(16.0F, (float) Math.floor(b / 4.0F) * 4.0F));
    }

    /**
     * Queues the whole far band: per ring, frustum selection, distance sort, per-block slot
     * bucketing, then the grass draws and, inside the flower range, the flower draws.
     */
    public static void queue(Queue queue, World world, Frustum frustum, float offsetX, float offsetZ,
            float camX, float camZ, float renderDistance, float bladesPerM2, int bladeCap, float nearRange) {
        if (!active()) {
            return;
        }
        try {
            ensureTemplates();
            NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
            float b0 = baseBlock(bladesPerM2, nearRange);
            // Flowers stop at the nearer of the render distance and FLOWER_RANGE.
            float flowerRange = Math.min(renderDistance, FLOWER_RANGE);
            boolean wantFlowers = flowers.material != null && bladeCap > 0;
            int drawCalls = 0;
            int blocks = 0;

            for (int l = 0; l < LEVELS; l++) {
                // Ring starts double from one ring to the next: 32, 64, 128, 256 m.
                float ringInner = NEAR_RANGE * (1 << l);
                // Select from 15% inside the ring so neighbouring rings overlap.
                if (ringInner * 0.85F >= renderDistance) {
                    break;
                }
                float inner = ringInner * 0.85F;
                // Only the last ring is stretched out to the render distance; the others end at
                // twice their start, or earlier if the render distance is smaller.
                float outer = (l == LEVELS - 1) ? renderDistance : Math.min(ringInner * 2.0F, renderDistance);
                boolean last = outer >= renderDistance;
                // Block size doubles with each ring, so the far rings need fewer, larger blocks.
                float bs = b0 * (1 << l);

                int n = selectBlocks(buffer, frustum, bs, inner, outer, camX, camZ);
                // Slots a block would need at full density, as a fraction of the template: 100
                // blades/m² on 8 m blocks gives 6400 / 6144 = 1.04.
                float capG = (bladesPerM2 * bs * bs) / GrassFar.BLADES;
                for (int i = 0; i < n; i++) {
                    // Need is capped at the full template, so bucketFor can never be asked for
                    // more than BLADES.
                    float need = Math.min(1.0F, keepLaw(candD[i], nearRange, 1.3F,
                            30.0F, 1.75F) * capG) * GrassFar.BLADES;
                    candBucket[i] = bucketFor(grass, need);
                }

                // For grass the ring index is passed both as the cache index and as the tag
                // written to params.
                int[] r = emit(queue, grass, l, l, bs, ringInner, outer, n, offsetX, offsetZ);
                drawCalls += r[0];
                blocks += r[1];

                if (wantFlowers && inner < flowerRange) {
                    // Block side in 4 m tiles, at least 1; blocks are addressed in tiles by
                    // multiplying the index by bs / 4.
                    int tiles = Math.max(1, Math.round(bs / 4.0F));
                    for (int i = 0; i < n; i++) {
                        int tx = Math.round((candX[i] * bs) / 4.0F);
                        int tz = Math.round((candZ[i] * bs) / 4.0F);
                        // Blocks past the flower range, or with no flowers in their tile span, get
                        // bucket -1 and are skipped by emit.
                        if (candD[i] > flowerRange || !GrassGround.hasFlowers(tx, tz, tx + tiles, tz + tiles)) {
                            candBucket[i] = -1;
                        } else {
                            // +1 keeps a slight scatter at every distance.
                            float perTile = (float) Math.ceil(keepLaw(candD[i], nearRange * 1.4F, 1.0F,
                                    1.0E6F, 1.0F) * (float) bladeCap) + 1.0F;
                            candBucket[i] = bucketFor(flowers, Math.min((float) FLOWERS,
                                    Math.min(perTile, (float) bladeCap) * tiles * tiles));
                        }
                    }
                    // Tag the flower draws of a ring whose successor still lies inside the flower range.
                    boolean handoffOut = !last && outer * 0.85F < flowerRange;
                    // The tag goes into params as 1 or 0, so the shader can tell handing-off
                    // flower rings apart.
                    r = emit(queue, flowers, l, handoffOut ? 1.0F : 0.0F, bs, ringInner, outer, n, offsetX, offsetZ);
                    drawCalls += r[0];
                }

                // Once a ring reaches the render distance, no further ring is needed.
                if (last) {
                    break;
                }
            }

            // Logged once, on the first frame that actually draws far blocks.
            if (!logged && blocks > 0) {
                logged = true;
                logger.info("GrassFar: far grass drawn with the near blade model (" + drawCalls
                        + " instanced draws, " + blocks + " blocks, base block " + b0 + " m)");
            }
        } catch (Throwable t) {
            // Any failure mid-frame turns the far pass off for good.
            failed = true;
            logger.severe("GrassFar: disabled after failure, near grass covers the whole range instead: " + t);
        }
    }

    /**
     * The smallest bucket whose slot count still holds the block's need, with 2% plus 6 slots of
     * headroom.
     */
    private static int bucketFor(Layer layer, float need) {
        int bucket = 0;
        // Climbs while the next, halved bucket still fits: a need of 1000 asks for 1026 slots, so
        // buckets 1 (3072) and 2 (1536) fit, 3 (768) does not, and the result is 2.
        while (bucket + 1 < BUCKET_STEPS && layer.bucketSlots(bucket + 1) >= need * 1.02F + 6.0F) {
            bucket++;
        }
        return bucket;
    }

    /** True while far flowers can draw. */
    static boolean flowersReady() {
        return active() && flowers.material != null;
    }

    /**
     * Emits one ring's draws: selected blocks are grouped by bucket and spread over up to
     * {@link #PAGES} pages of {@link #MAX_BLOCKS} blocks each.
     *
     * @return [drawCalls, blocks]
     */
    private static int[] emit(Queue queue, Layer layer, int lodIndex, float tag, float bs,
            float ringInner, float ringOuter, int n, float offsetX, float offsetZ) {
        int drawCalls = 0;
        int blocks = 0;
        // Per bucket the candidates are rescanned in distance order; i carries across pages, so
        // each page takes the next up to MAX_BLOCKS matching blocks, and matches left after PAGES
        // pages are not drawn.
        for (int b = 0; b < BUCKET_STEPS; b++) {
            int i = 0;
            for (int page = 0; page < PAGES && i < n; page++) {
                int count = 0;
                Draw draw = null;
                while (i < n && count < MAX_BLOCKS) {
                    if (candBucket[i] != b) {
                        i++;
                        continue;
                    }
                    if (draw == null) {
                        // Draws are reused across frames, so the buffer is cleared before it is
                        // refilled.
                        draw = obtain(layer, lodIndex, b, page);
                        draw.blocks.clear();
                    }
                    // Block origin relative to the render offset, then the block origin in tiles.
                    draw.blocks.put((float) ((double) candX[i] * bs - offsetX))
                            .put((float) ((double) candZ[i] * bs - offsetZ))
                            .put((candX[i] * bs) / 4.0F)
                            .put((candZ[i] * bs) / 4.0F);
                    count++;
                    i++;
                }
                // No block of this bucket remains, so the page loop ends and the next bucket
                // starts.
                if (count == 0) {
                    break;
                }
                flush(queue, layer, draw, count, b, bs, tag, ringInner, ringOuter);
                drawCalls++;
                blocks += count;
            }
        }
        return new int[]{drawCalls, blocks};
    }

    /** Pads the unused blocks with zeros, fills the parameters and queues the draw. */
    private static void flush(Queue queue, Layer layer, Draw draw, int count, int b, float bs,
            float tag, float ringInner, float ringOuter) {
        // Zero-filling the rest overwrites the previous frame's blocks and leaves the position at
        // the buffer's end, which rewind then returns to the start.
        for (int i = count; i < MAX_BLOCKS; i++) {
            draw.blocks.put(0.0F).put(0.0F).put(0.0F).put(0.0F);
        }
        draw.blocks.rewind();
        draw.params.clear();
        draw.params.put(bs).put(tag).put(ringInner).put(ringOuter);
        draw.params.rewind();
        // Each instance is one block and draws the bucket's slot count from the template.
        queueDraw(queue, layer, draw, layer.bucketSlots(b), count, ringInner);
    }

    /**
     * Blocks whose nearest point lies within outer and whose farthest corner reaches inner,
     * ordered nearest first; blocks whose sampled height hull is outside the frustum are rejected.
     *
     * @return candidate count
     */
    private static int selectBlocks(NearTerrainDataBuffer buffer, Frustum frustum, float bs,
            float inner, float outer, float camX, float camZ) {
        // Block index range covering the square of half-side outer around the camera; the ring
        // test below trims it to the band.
        int x0 = (int) Math.floor((camX - outer) / bs);
        int x1 = (int) Math.floor((camX + outer) / bs);
        int z0 = (int) Math.floor((camZ - outer) / bs);
        int z1 = (int) Math.floor((camZ + outer) / bs);
        int count = 0;
        for (int bz = z0; bz <= z1; bz++) {
            for (int bx = x0; bx <= x1; bx++) {
                float bx0 = bx * bs;
                float bz0 = bz * bs;
                // Clamping the camera into the block gives the block's nearest point, so d is 0
                // when the camera stands inside it.
                float ax = Math.max(bx0, Math.min(camX, bx0 + bs)) - camX;
                float az = Math.max(bz0, Math.min(camZ, bz0 + bs)) - camZ;
                float d = (float) Math.sqrt(ax * ax + az * az);
                if (d > outer) {
                    continue;
                }
                // The farthest corner decides whether the block reaches the ring's inner edge at
                // all.
                float fx = Math.max(Math.abs(bx0 - camX), Math.abs(bx0 + bs - camX));
                float fz = Math.max(Math.abs(bz0 - camZ), Math.abs(bz0 + bs - camZ));
                float far = (float) Math.sqrt(fx * fx + fz * fz);
                if (far < inner) {
                    continue;
                }
                // Without a frustum or terrain buffer, every block in the band is kept.
                if (frustum != null && buffer != null) {
                    float minH = Float.MAX_VALUE;
                    float maxH = -Float.MAX_VALUE;
                    int gx0 = (int) Math.floor(bx0 / 4.0F);
                    int gz0 = (int) Math.floor(bz0 / 4.0F);
                    int gn = Math.max(1, (int) Math.ceil(bs / 4.0F));
                    // Heights are read from a lattice of 4 m tiles, every step tiles, which is
                    // about five samples per side for larger blocks.
                    int step = Math.max(1, gn / 4);
                    for (int tz = 0; tz <= gn; tz += step) {
                        for (int tx = 0; tx <= gn; tx += step) {
                            float h = GrassGround.gridHeight(gx0 + tx, gz0 + tz);
                            // NaN: no grid height, fall back to the terrain buffer.
                            if (h != h) {
                                h = buffer.getHeight(gx0 + tx, gz0 + tz);
                            }
                            minH = Math.min(minH, h);
                            maxH = Math.max(maxH, h);
                        }
                    }
                    // The padding grows with the sample step, adding height margin to the hull
                    // that widens as the samples spread apart.
                    float pad = 2.0F + 2.0F * step;
                    float cy = (minH + maxH) * 0.5F;
                    float halfH = (maxH - minH) * 0.5F + pad;
                    // bs * bs * 0.5 is the squared half-diagonal of the block, so the sphere spans
                    // the block's footprint and its padded height range.
                    float rad = (float) Math.sqrt(bs * bs * 0.5F + halfH * halfH);
                    if (frustum.sphereInFrustum(bx0 + bs * 0.5F, cy, bz0 + bs * 0.5F, rad) == 0) {
                        continue;
                    }
                }
                if (count < MAX_CANDIDATES) {
                    candX[count] = bx;
                    candZ[count] = bz;
                    candD[count] = d;
                    count++;
                }
            }
        }
        // Insertion sort by distance, nearest first; equal distances keep their scan order.
        for (int i = 1; i < count; i++) {
            int cx = candX[i];
            int cz = candZ[i];
            float cd = candD[i];
            int j = i - 1;
            while (j >= 0 && candD[j] > cd) {
                candX[j + 1] = candX[j];
                candZ[j + 1] = candZ[j];
                candD[j + 1] = candD[j];
                j--;
            }
            candX[j + 1] = cx;
            candZ[j + 1] = cz;
            candD[j + 1] = cd;
        }
        return count;
    }

    private static void ensureTemplates() {
        if (grass.template == null) {
            // The grass template is made once, with one 3-float vertex per slot.
            VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.DECORATION, BLADES, true, false, false, false, false, 0, 0, true, true);
            FloatBuffer out = vbo.lock();
            out.rewind();
            // One point per slot; x holds the slot index.
            for (int i = 0; i < BLADES; i++) {
                out.put(i).put(0.0F).put(0.0F);
            }
            vbo.unlock();
            grass.template = vbo;

            // Every draw uses this matrix as its model matrix, since block positions come from the
            // gpgBlocks uniform.
            identity.identity();
        }

        if (flowers.material != null && flowers.template == null) {
            // Twelve vertices per flower: three quads of four vertices; z holds -1 or +1 for the
            // quad's two sides.
            VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.DECORATION, FLOWERS * 12, true, false, false, false, false, 0, 0, true, true);
            FloatBuffer out = vbo.lock();
            out.rewind();
            // Three quads per flower: two stacked stem quads (y 0..0.5 and 0.5..1) and a head quad (y 2..3).
            for (int i = 0; i < FLOWERS; i++) {
                for (int k = 0; k < 2; k++) {
                    float t0 = k * 0.5F;
                    float t1 = (k + 1) * 0.5F;
                    out.put(i).put(t0).put(-1.0F);
                    out.put(i).put(t0).put(1.0F);
                    out.put(i).put(t1).put(1.0F);
                    out.put(i).put(t1).put(-1.0F);
                }
                out.put(i).put(2.0F).put(-1.0F);
                out.put(i).put(2.0F).put(1.0F);
                out.put(i).put(3.0F).put(1.0F);
                out.put(i).put(3.0F).put(-1.0F);
            }
            vbo.unlock();
            flowers.template = vbo;
        }
    }

    private static Draw obtain(Layer layer, int l, int bucket, int page) {
        // Returns the cached binding for this layer, ring, bucket and page when there is one.
        Draw draw = layer.draws[l][bucket][page];
        if (draw != null) {
            return draw;
        }
        draw = new Draw();
        draw.mat = layer.material.instance();
        Program program = draw.mat.getProgram();
        ProgramBindings bindings = draw.mat.getProgramBindings();
        // Uniforms are bound by name; ones the program does not declare are skipped.
        bind(program, bindings, "gpgA", GrassField.uniformA());
        bind(program, bindings, "gpgB", GrassField.uniformB());
        bind(program, bindings, "gpgC", GrassField.uniformC());
        bind(program, bindings, "gpgD", GrassField.uniformD());
        bind(program, bindings, "gpgS", GrassField.uniformS());
        bind(program, bindings, "gpgGroundCol", GrassTint.uGround);
        bind(program, bindings, "gpgE", layer.flowers ? GrassField.uniformEFlower() : GrassField.uniformE());
        bind(program, bindings, "gpgG", GrassGround.uG);
        bind(program, bindings, "gpgGC", GrassGround.uGC);
        bind(program, bindings, "gpgL", draw.params);
        bind(program, bindings, "gpgLod", LOD);
        bind(program, bindings, "gpgBlocks", draw.blocks);
        Uniform g = program.getUniformByName("gpgGroundTex");
        if (g != null) {
            // Units 5 and 6 match the textures that queueDraw puts into prim.texture[5] and [6].
            bindings.bindUniformSampler(g.getLocation(), 5).unit = 5;
        }
        Uniform h = program.getUniformByName("gpgHeightTex");
        if (h != null) {
            bindings.bindUniformSampler(h.getLocation(), 6).unit = 6;
        }
        DeepSnow.bindGrass(program, bindings);
        layer.draws[l][bucket][page] = draw;
        return draw;
    }

    private static void bind(Program program, ProgramBindings bindings, String name, FloatBuffer values) {
        Uniform u = program.getUniformByName(name);
        if (u != null && values != null) {
            // Stores the FloatBuffer object itself; flush refills these same params and blocks
            // buffers each frame.
            bindings.bindUniformFloat(u.getLocation(), u.getDimension(), u.getType()).values = values;
        }
    }

    private static void queueDraw(Queue queue, Layer layer, Draw draw, int slots, int instances, float ringInner) {
        Primitive prim = queue.reservePrimitive();

        prim.vertex = layer.template;
        prim.offset = 0;
        if (layer.flowers) {
            prim.type = Primitive.Type.QUADS;
            prim.index = null;
            // Three quads per flower.
            prim.num = slots * 3;
        } else {
            prim.type = Primitive.Type.POINTS;
            prim.index = null;
            // One point per slot, drawn from the start of the template.
            prim.num = slots;
        }
        prim.texturematrix = null;
        prim.lightManager = null;
        // The default state is set first; the depth, blend and lighting settings below must follow
        // it so that they are the ones that stay in effect.
        prim.setDefaultState();

        prim.depthtest = Primitive.TestFunc.LESSEQUAL;
        prim.depthwrite = true;
        prim.blendmode = Primitive.BlendMode.OPAQUE;
        prim.twosided = true;
        prim.nolight = true;
        prim.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        // Clear all texture units, then bind the ground style and height textures.
        for (int i = 0; i < prim.texture.length; i++) {
            prim.texture[i] = null;
        }
        prim.texture[5] = GrassGround.styleTexture();
        prim.texture[6] = GrassGround.heightTexture();

        prim.materialInstance = draw.mat;
        prim.program = draw.mat.getProgram();
        prim.bindings = draw.mat.getProgramBindings();

        // Sorts draws by ring, with flowers just after the grass of the same ring: a ring starting
        // at 64 m gives 64000 for grass and 64001 for flowers; the max keeps the key at least 1.
        prim.statesort = Math.max(1, (int) (ringInner * 1000.0F) + (layer.flowers ? 1 : 0));
        prim.instanceCount = instances;

        queue.queue(prim, identity);
    }
}
