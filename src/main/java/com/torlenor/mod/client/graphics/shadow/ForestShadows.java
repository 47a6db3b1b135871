/*
 * Computes, on a background pool, a map of forest shadow height intervals around the player and
 * feeds it to shaders through one float texture of two halves. prepareFrame runs every frame on
 * the render thread: it derives the sun direction, adopts a finished Result, uploads it a quarter
 * at a time into the hidden half through uploadNextSlice, asks needsRecompute whether to schedule
 * a new Job, and refreshes the uniform buffers that bindUniforms later hands to each program.
 * compute rasterizes near and distant trees into crown top and bottom height maps with splat,
 * builds per-block maxima and canopy cover, then marches every texel toward the sun. The render
 * thread and the pool share only the volatile fields busy, finished, measuredCrowns and
 * profileGeneration plus the Job, so all GL work stays with the render thread.
 */
package com.torlenor.mod.client.graphics.shadow;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TimeSpeed;
import com.torlenor.mod.client.graphics.sky.MoonLight;
import com.torlenor.mod.client.graphics.tree.BillboardFacing;
import com.torlenor.mod.client.graphics.tree.DistantTreeCell;
import com.torlenor.mod.client.graphics.tree.DistantTrees;
import com.torlenor.mod.client.graphics.tree.TreeFade;
import com.torlenor.mod.client.graphics.tree.TreeThinning;
import com.torrodex.client.game.DistantTerrainDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.FoliageAge;
import com.torrodex.mesh.Tiles;
import com.torrodex.mesh.TreeData;
import com.torrodex.mesh.TreeData.TreeType;
import com.torrodex.shared.util.TerrainUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Forest shadows: the trees around the player, rasterized from above into
 * a height map and marched along the sun direction, give every ground
 * texel the height interval in which it lies in tree shadow.
 *
 * ONE TEXTURE OF TWO HALVES, EACH 1024 TEXELS OF 2 METRES:
 *
 *   R   = top of the shadow interval
 *   G   = bottom of the shadow interval
 *   B   = canopy cover   (9x9-texel local average)
 *   A   = canopy height  (average crown-top height in the same window)
 *
 * Surfaces with no shadow get an interval 20 m below the ground.
 *
 * The maths runs on a background pool; the result is uploaded into the
 * half that is not shown, a quarter per frame, and the new half fades in
 * over the old one.  Every GL call stays on the render thread.
 *
 * COMMAND: #forest_shadows [toggle|lowsun] - logs and prints the live
 * state and writes a top-down debug PNG to mods/forestShadows.png.
 * toggle hides the shadows; lowsun computes them for a 12 degree test
 * sun while lighting keeps the real sun.
 */
public final class ForestShadows
{
    private static final Logger logger = Logger.getLogger(ForestShadows.class.getName());

    /**
     * Each half covers SIZE * TEXEL = 2048 m on a side; the texture is 2 * SIZE texels wide so
     * both halves sit side by side.
     */
    static final int SIZE = 1024;                       // texels per half
    static final float TEXEL = 2.0f;                    // metres per texel

    /**
     * bindTexture binds to GL_TEXTURE0 + this unit and bindUniforms points the gpForestShadow
     * sampler at the same number, so the two always have to agree.
     */
    private static final int TEXTURE_UNIT = 14;

    /**
     * compute snaps the grid centre to multiples of SNAP_TEXELS * TEXEL = 64 m, so small player
     * moves keep texels on the same world positions; e.g. player x = 100 gives floor(100 / 64 +
     * 0.5) = 2, centre 128.
     */
    private static final int SNAP_TEXELS = 32;          // 64 m grid
    /**
     * needsRecompute compares this against the squared distance from the position of the last
     * request, so no square root is taken.
     */
    private static final float RECENTER_METRES = 48.0f;
    /**
     * All sun thresholds are compared with dot products of unit sun vectors, so a larger cosine
     * allows a smaller angle; MOVE thresholds trigger a recompute, STALE thresholds hide the shown
     * result or block a crossfade.
     */
    private static final float SUN_MOVE_COS = 0.99999046f; // ~0.25 deg
    private static final float SUN_STALE_COS = 0.9975641f; // ~4 deg
    // While time speed runs the sun moves fast.
    private static final float SUN_MOVE_COS_FAST = 0.9999995f;
    /**
     * With time speed running the move cosine is tighter, so recomputes follow the sun more often,
     * while the looser stale cosine keeps the shown result visible across bigger jumps.
     */
    private static final float SUN_STALE_COS_FAST = 0.9063078f; // ~25 deg
    /**
     * Age after which needsRecompute asks for a new pass even when neither the sun nor the player
     * moved.
     */
    private static final long REFRESH_NANOS = 30_000_000_000L;  // safety refresh
    // Used while the tree data is still arriving.
    private static final long STREAMING_REFRESH_NANOS = 2_000_000_000L;
    /**
     * fade runs from 0 to 1 over this many seconds during a crossfade, and no new slice is
     * uploaded until it reaches 1.
     */
    private static final float FADE_SECONDS = 2.0f;
    /**
     * visibility moves by dt / VISIBILITY_SECONDS per frame, so a full ramp between 0 and 1 takes
     * 1.5 s.
     */
    private static final float VISIBILITY_SECONDS = 1.5f;
    /**
     * The sun vector is normalized, so sy is the sine of its elevation; below this no recompute is
     * scheduled and sunFade ramps strength from 0 at 0.02 to 1 at 0.06.
     */
    private static final float MIN_SUN_SIN = 0.02f;     // sun this close to the horizon casts nothing

    /**
     * SIZE / UPLOAD_SLICES = 256 rows per frame, so one result takes four frames to upload;
     * uploadBuffer is sized for exactly one slice.
     */
    private static final int UPLOAD_SLICES = 4;         // 256 rows/frame
    private static final int CHANNELS = 4;              // shadow top, shadow bottom, canopy cover, canopy height

    /**
     * Radius 4 gives a window of 2 * 4 + 1 = 9 texels per side, clipped at the grid edges.
     */
    private static final int COVER_RADIUS_TEXELS = 4;   // 9x9 local canopy average
    /**
     * Passed to the shaders in params3Buffer; the computation itself never reads it.
     */
    private static final float OCCLUSION_DEPTH = 8.0f;  // m
    /**
     * Step inside blocks holding crowns; empty blocks are crossed a whole TEXEL per step.
     */
    private static final float MARCH_STEP = 1.0f;       // m
    /**
     * Longest walk toward the sun; it also sets REACH_BLOCKS = ceil(320 / 64) = 5.
     */
    private static final float MAX_MARCH = 320.0f;      // m

    // 32-texel (64 m) blocks hold the highest crown top inside them, so
    // the march can skip empty blocks and bare texels skip the march.
    private static final int BLOCK_TEXELS = 32;
    /**
     * 1024 / 32 = 32 blocks per side.
     */
    private static final int BLOCKS = SIZE / BLOCK_TEXELS;
    // Blocks a march of MAX_MARCH metres can reach.
    private static final int REACH_BLOCKS = (int) Math.ceil(MAX_MARCH / (BLOCK_TEXELS * TEXEL));

    /**
     * march ignores crowns whose lowered shadow top falls below ground minus this, and stops once
     * no reachable crown can rise above that floor.
     */
    private static final float BELOW_GROUND = 1.5f;     // crowns this far below the ground are ignored
    /**
     * Both interval channels get ground - 20, so a test for the ground lying strictly between
     * bottom and top fails there.
     */
    private static final float EMPTY_BELOW = 20.0f;     // "no shadow" interval sits this far below the ground
    /**
     * Marks "no crown" in the top map and the block maxima; it is only ever assigned, never
     * computed, so the == comparisons against it hold.
     */
    private static final float NONE = -Float.MAX_VALUE;

    /**
     * Height bins of a crown profile, bin 0 at the foot of the tree.
     */
    private static final int PROFILE_BINS = 64;         // crown height profile resolution
    private static final int RHO_STEPS = 32;            // crown radius resolution
    /**
     * Multiplies a crown's measured widest radius to give maxRho.
     */
    private static final float CROWN_SPREAD = 1.15f;

    /**
     * Created on the first getInstance call, which submitAtlas and handleCommand also make.
     */
    private static ForestShadows instance;

    /**
     * A crown as seen from above: for each distance from the trunk
     * (RHO_STEPS rings out to maxRho, in tree widths) the highest and
     * lowest crown height, as fractions of the tree height.
     */
    static final class Crown
    {
        /**
         * Outer radius in tree widths; splat multiplies it by a tree's width to get metres.
         */
        final float maxRho;
        /**
         * Per ring, the highest crown height as a fraction of tree height; -1 marks a ring no bin
         * reaches, which splat skips.
         */
        final float[] top = new float[RHO_STEPS];
        /**
         * Per ring, the lowest crown height; 2 when the ring is empty.
         */
        final float[] bot = new float[RHO_STEPS];

        Crown(float maxRho)
        {
            this.maxRho = maxRho;
        }

        /** Builds from a height-bin->radius profile and its measured
         *  fill; null if the profile is flat or the silhouette is
         *  too sparse. */
        static Crown fromProfile(float[] radius, float density)
        {
            // Widest radius of any bin, in tree widths.
            float maxR = 0f;
            for (float r : radius) maxR = Math.max(maxR, r);
            // A null crown makes both rasterizers skip trees of that type, so the type casts no
            // shadow.
            if (maxR <= 0.01f || density < 0.12f) return null;
            // Sparser silhouettes get a narrower crown.
            float bellyScale = clamp((float) Math.sqrt(density / 0.55f), 0.55f, 1.0f);
            float scale = CROWN_SPREAD * bellyScale;
            int n = radius.length;
            int crownBase = 0;
            // Skip the trunk: the crown starts where the radius reaches
            // a fifth of the widest.
            while (crownBase < n && radius[crownBase] < maxR * 0.20f) crownBase++;
            Crown c = new Crown(maxR * scale);
            for (int i = 0; i < RHO_STEPS; i++)
            {
                // Rings sample the unscaled profile out to maxR, while splat stretches them over
                // maxRho, so the scale widens the silhouette without changing its height shape.
                float rho = (i + 0.5f) / RHO_STEPS * maxR;
                float top = -1f;
                float bot = 2f;
                for (int b = crownBase; b < n; b++)
                {
                    // A bin belongs to this ring when its radius reaches rho; top and bot end up
                    // spanning the highest and lowest such bins.
                    if (radius[b] > 0.005f && radius[b] >= rho)
                    {
                        // Bin centre as a fraction of tree height; with 64 bins, bin 0 is 0.0078
                        // and bin 63 is 0.992.
                        float h = (b + 0.5f) / n;
                        top = Math.max(top, h);
                        bot = Math.min(bot, h);
                    }
                }
                c.top[i] = top;
                // Rings with no bin keep top -1 and get bot 2, the empty marker splat tests.
                c.bot[i] = top < 0f ? 2f : bot;
            }
            return c;
        }
    }

    /** Analytic shapes, used while no measured crowns exist. */
    private static Crown fallbackCrown(TreeType type)
    {
        // Conifers get a cone: radius 0.02 below 12 % height, then falling linearly from 0.3 to 0
        // at the top; other types get a half-ellipse between lo and hi and 0.02 elsewhere.
        float[] radius = new float[PROFILE_BINS];
        boolean conifer = type == TreeType.PINE || type == TreeType.FIR || type == TreeType.CEDAR;
        boolean willow = type == TreeType.WILLOW;
        for (int b = 0; b < PROFILE_BINS; b++)
        {
            float h = (b + 0.5f) / PROFILE_BINS;
            if (conifer) radius[b] = h < 0.12f ? 0.02f : 0.3f * (1f - (h - 0.12f) / 0.88f);
            else
            {
                float lo = willow ? 0.18f : 0.3f;
                float hi = 0.97f;
                float r = willow ? 0.4f : 0.32f;
                // t maps lo..hi onto -1..1; e.g. broadleaf h = 0.635 gives (0.635 - 0.3) / 0.67 *
                // 2 - 1 = 0, the widest point at radius 0.32.
                float t = (h - lo) / (hi - lo) * 2f - 1f;
                radius[b] = Math.abs(t) < 1f ? r * (float) Math.sqrt(1f - t * t) : 0.02f;
            }
        }
        // A fill of 0.6 gives bellyScale 1, so fallback crowns keep the full CROWN_SPREAD.
        return Crown.fromProfile(radius, 0.6f);
    }

    // -- crown atlas measurement --------------------------------------

    private static volatile Crown[] measuredCrowns;
    /**
     * needsRecompute compares this with requestedProfiles, so each new measurement forces a
     * recompute with the new shapes.
     */
    private static volatile int profileGeneration;      // bumps when new crowns were measured

    /**
     * Measures the crown shapes from the impostor atlas on the pool;
     * the next recompute uses them.
     */
    public static void submitAtlas(final BufferedImage albedo, final int views, final int tile)
    {
        // Does nothing when forest shadows are off or no image is given, leaving the analytic
        // shapes in use.
        if (!SkloGraphics.useForestShadows || albedo == null) return;
        getInstance().pool.submit(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    // measuredCrowns is written before the generation bump; a render thread that
                    // reads the new generation also sees the new array, since both fields are
                    // volatile.
                    measuredCrowns = measure(albedo, views, tile);
                    profileGeneration++;
                }
                catch (Throwable t)
                {
                    // On failure measuredCrowns keeps its previous value, which is null until a
                    // measurement succeeds.
                    logger.warning("ForestShadows: could not measure crowns from the impostor atlas, using analytic shapes: " + t);
                }
            }
        });
    }

    /**
     * Expects one atlas row per TreeType ordinal and one column per view, each cell tile x tile
     * pixels, and averages the per-row silhouette half-width over all views into one profile per
     * type.
     */
    private static Crown[] measure(BufferedImage img, int views, int tile)
    {
        TreeType[] types = TreeType.values();
        Crown[] crowns = new Crown[types.length];
        // One row per getRGB call.
        int[] row = new int[tile];
        float half = tile * 0.5f;
        StringBuilder log = new StringBuilder();
        for (TreeType type : types)
        {
            int ty = type.ordinal() * tile;
            // Types whose row or views lie outside the image stay null; compute only falls back to
            // analytic shapes when the whole array is null, so those types then cast no shadow.
            if (ty + tile > img.getHeight() || views * tile > img.getWidth()) continue;
            float[] sum = new float[PROFILE_BINS];
            int[] count = new int[PROFILE_BINS];
            double filled = 0, extent = 0;
            for (int v = 0; v < views; v++)
            {
                int tx = v * tile;
                for (int y = 0; y < tile; y++)
                {
                    img.getRGB(tx, ty + y, tile, 1, row, 0, tile);
                    int left = -1, right = -1, opaque = 0;
                    for (int x = 0; x < tile; x++)
                    {
                        // A pixel with alpha of 128 or more counts as opaque.
                        if ((row[x] >>> 24) >= 128)
                        {
                            if (left < 0) left = x;
                            right = x;
                            opaque++;
                        }
                    }
                    // Image rows run top-down while bins run bottom-up; e.g. with tile 128, y = 0
                    // gives (1 - 0.5 / 128) * 64 = 63.75, bin 63.
                    int bin = Math.min(PROFILE_BINS - 1, (int) ((1f - (y + 0.5f) / tile) * PROFILE_BINS));
                    // Half-width from the tile centre to the farther opaque edge, in tiles; e.g.
                    // tile 128, left 40, right 100 gives max(24, 37) / 128 = 0.289; empty rows
                    // give 0.
                    float r = left < 0 ? 0 : Math.max(half - left, (right + 1) - half) / tile;
                    sum[bin] += r;
                    count[bin]++;
                    // Opaque pixels over the span between the edges, summed over all rows, give
                    // the fill that fromProfile compares against 0.12 and 0.55.
                    if (left >= 0) { filled += opaque; extent += right - left + 1; }
                }
            }
            float[] radius = new float[PROFILE_BINS];
            // Bins no row mapped into get radius 0.
            for (int b = 0; b < PROFILE_BINS; b++) radius[b] = count[b] > 0 ? sum[b] / count[b] : 0;
            float density = extent > 0 ? (float) (filled / extent) : 0;
            crowns[type.ordinal()] = Crown.fromProfile(radius, density);
            log.append(' ').append(type.name().toLowerCase()).append('=')
                    .append(crowns[type.ordinal()] == null ? "none" : String.format("%.2f", density));
        }
        logger.info("ForestShadows: crown shapes measured from the impostor atlas (fill:" + log + ")");
        return crowns;
    }

    // -- data ----------------------------------------------------------

    /** Everything one background pass needs, captured on the render thread.
     *  vanillaReach is how many 64 m cells around the player the vanilla
     *  tree rendering reaches (see {@link #vanillaTreeCellReach}). */
    private static final class Job
    {
        final World world;
        /**
         * px, py are the player position; sx, sy, sz the unit sun, with sy vertical and sx, sz
         * along world x and y.
         */
        final float px, py, sx, sy, sz;
        /**
         * Snapshot of measuredCrowns taken when scheduling; null means compute uses fallbackCrown
         * for every type.
         */
        final Crown[] measured;
        final int vanillaReach;

        Job(World world, float px, float py, float sx, float sy, float sz, Crown[] measured, int vanillaReach)
        {
            this.world = world;
            this.px = px;
            this.py = py;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.measured = measured;
            this.vanillaReach = vanillaReach;
        }
    }

    private static final class Result
    {
        /**
         * Four floats per texel, rows in order, the same layout uploadNextSlice copies into the
         * texture.
         */
        final float[] data = new float[SIZE * SIZE * CHANNELS];
        /**
         * Ground height per texel, kept for stats and the debug PNG.
         */
        final float[] ground = new float[SIZE * SIZE];
        /**
         * World position of the corner of texel (0, 0).
         */
        float minX, minY;
        /**
         * Sun the result was computed for; uploadNextSlice compares it with shownSun to decide on
         * a crossfade.
         */
        final float[] sun = new float[3];
        int trees;
        // Diagnostics from the compute itself (see stats()).
        String stats = "";
    }

    /**
     * Returns null without a distant terrain buffer; the near buffer may be null, in which case
     * only distant trees are rasterized.
     */
    private Result compute(Job job) throws Exception
    {
        float snap = SNAP_TEXELS * TEXEL;
        float cx = (float) Math.floor(job.px / snap + 0.5) * snap;
        float cy = (float) Math.floor(job.py / snap + 0.5) * snap;
        // The grid spans 1024 m either side of the snapped centre.
        final float minX = cx - SIZE * TEXEL / 2f;
        final float minY = cy - SIZE * TEXEL / 2f;
        final DistantTerrainDataBuffer distant = job.world.getDistantTerrainBuffer();
        final NearTerrainDataBuffer near = job.world.getNearTerrainBuffer();
        if (distant == null) return null;

        Crown[] crowns = new Crown[TreeType.values().length];
        for (TreeType type : TreeType.values())
        {
            Crown measuredCrown = job.measured != null ? job.measured[type.ordinal()] : null;
            // With measured crowns present a null entry stays null rather than falling back.
            crowns[type.ordinal()] = job.measured != null ? measuredCrown : fallbackCrown(type);
        }

        final float[] top = new float[SIZE * SIZE];
        final float[] bot = new float[SIZE * SIZE];
        // Empty texels start at NONE for top and MAX_VALUE for bot so the max and min merges in
        // splat take any crown.
        Arrays.fill(top, NONE);
        Arrays.fill(bot, Float.MAX_VALUE);
        // Both rasterizers write into the same maps, so overlapping crowns merge into the highest
        // top and the lowest bottom per texel.
        int trees = rasterizeVanillaTrees(job, crowns, near, minX, minY, top, bot)
                + rasterizeTrees(job, crowns, distant, minX, minY, top, bot);

        // Highest crown top per block.
        final float[] blockMax = new float[BLOCKS * BLOCKS];
        Arrays.fill(blockMax, NONE);
        for (int y = 0; y < SIZE; y++)
        {
            for (int x = 0; x < SIZE; x++)
            {
                float t = top[y * SIZE + x];
                // Block index: the texel's block row times BLOCKS plus its block column.
                int b = y / BLOCK_TEXELS * BLOCKS + x / BLOCK_TEXELS;
                if (t > blockMax[b]) blockMax[b] = t;
            }
        }
        // Highest crown top any march from a block can reach.
        final float[] reachMax = new float[BLOCKS * BLOCKS];
        // A march covers at most MAX_MARCH metres, five blocks, so the highest top within an 11 x
        // 11 block window bounds every crown a march from this block can meet.
        for (int by = 0; by < BLOCKS; by++)
        {
            for (int bx = 0; bx < BLOCKS; bx++)
            {
                float m = NONE;
                for (int dy = -REACH_BLOCKS; dy <= REACH_BLOCKS; dy++)
                {
                    int yy = by + dy;
                    if (yy < 0 || yy >= BLOCKS) continue;
                    for (int dx = -REACH_BLOCKS; dx <= REACH_BLOCKS; dx++)
                    {
                        int xx = bx + dx;
                        if (xx < 0 || xx >= BLOCKS) continue;
                        m = Math.max(m, blockMax[yy * BLOCKS + xx]);
                    }
                }
                reachMax[by * BLOCKS + bx] = m;
            }
        }

        final float[] cover = new float[SIZE * SIZE];
        final float[] canopyTop = new float[SIZE * SIZE];
        canopyCover(top, cover, canopyTop);

        // Horizontal length of the sun vector; dirX, dirY point toward the sun on the ground and
        // tanSun is the rise per metre, e.g. 1 for a 45 degree sun, capped at 50 when the sun is
        // nearly overhead.
        float hl = (float) Math.sqrt(job.sx * job.sx + job.sz * job.sz);
        final float dirX = hl > 1e-5f ? job.sx / hl : 0f;
        final float dirY = hl > 1e-5f ? job.sz / hl : 0f;
        final float tanSun = hl > 1e-5f ? Math.min(job.sy / hl, 50.0f) : 50.0f;

        final Result result = new Result();
        result.minX = minX;
        result.minY = minY;
        result.sun[0] = job.sx;
        result.sun[1] = job.sy;
        result.sun[2] = job.sz;
        result.trees = trees;
        final Job fjob = job;
        // Runs on a pool thread; runRows spreads the rows over the remaining threads, which is why
        // the pool holds threads + 1.
        runRows(new RowTask()
        {
            @Override public void row(int y)
            {
                float wy = minY + (y + 0.5f) * TEXEL;
                for (int x = 0; x < SIZE; x++)
                {
                    float wx = minX + (x + 0.5f) * TEXEL;
                    int o = (y * SIZE + x) * CHANNELS;
                    result.data[o + 2] = cover[y * SIZE + x];
                    result.data[o + 3] = canopyTop[y * SIZE + x];
                    // Highest crown any march from this texel's block can reach; NONE means no
                    // crown in range, so the march is skipped and the empty interval written.
                    float bound = reachMax[y / BLOCK_TEXELS * BLOCKS + x / BLOCK_TEXELS];
                    if (bound == NONE)
                    {
                        float g = TerrainShadows.height(near, distant, fjob.px, fjob.py, wx, wy);
                        result.ground[y * SIZE + x] = g;
                        result.data[o] = g - EMPTY_BELOW;
                        result.data[o + 1] = g - EMPTY_BELOW;
                    }
                    else
                    {
                        float g = TerrainShadows.height(near, distant, fjob.px, fjob.py, wx, wy);
                        result.ground[y * SIZE + x] = g;
                        // march writes the top and bottom channels at offset o directly.
                        march(top, bot, blockMax, minX, minY, wx, wy, g, bound, dirX, dirY, tanSun, result.data, o);
                    }
                }
            }
        });
        // Stats are taken over the whole result before it is published.
        result.stats = stats(result, top);
        return result;
    }

    /** Local canopy cover and average crown top over a square window,
     *  from summed-area tables. */
    private static void canopyCover(float[] top, float[] cover, float[] canopyTop)
    {
        // The summed-area tables get an extra zero row and column, so lookups at window index 0
        // need no special case.
        int w = SIZE + 1;
        int[] count = new int[w * w];
        double[] sum = new double[w * w];
        for (int y = 0; y < SIZE; y++)
        {
            int rowCount = 0;
            double rowSum = 0;
            for (int x = 0; x < SIZE; x++)
            {
                float t = top[y * SIZE + x];
                if (t != NONE)
                {
                    rowCount++;
                    rowSum += t;
                }
                // Each entry is the one above it plus the running sum of the current row, giving
                // the count of crown texels in the rectangle from the origin.
                count[(y + 1) * w + x + 1] = count[y * w + x + 1] + rowCount;
                sum[(y + 1) * w + x + 1] = sum[y * w + x + 1] + rowSum;
            }
        }
        int r = COVER_RADIUS_TEXELS;
        for (int y = 0; y < SIZE; y++)
        {
            // Windows are clipped at the grid edge, so area shrinks there and cover stays a
            // fraction of the clipped window.
            int y0 = Math.max(0, y - r);
            int y1 = Math.min(SIZE, y + r + 1);
            for (int x = 0; x < SIZE; x++)
            {
                int x0 = Math.max(0, x - r);
                int x1 = Math.min(SIZE, x + r + 1);
                // Inclusion-exclusion over the four corners gives the crown texel count inside the
                // window.
                int n = count[y1 * w + x1] - count[y0 * w + x1] - count[y1 * w + x0] + count[y0 * w + x0];
                int area = (y1 - y0) * (x1 - x0);
                int i = y * SIZE + x;
                if (n == 0)
                {
                    // With no crown in the window both channels are 0.
                    cover[i] = 0f;
                    canopyTop[i] = 0f;
                }
                else
                {
                    double s = sum[y1 * w + x1] - sum[y0 * w + x1] - sum[y1 * w + x0] + sum[y0 * w + x0];
                    // Example: 27 crown texels in a full 81-texel window give cover 0.333;
                    // canopyTop is the mean absolute crown top over those 27 texels only, not a
                    // height above ground.
                    cover[i] = (float) n / area;
                    canopyTop[i] = (float) (s / n);
                }
            }
        }
    }

    /**
     * Each figure is a percentage of all SIZE * SIZE texels; the crown height average is taken
     * over crown texels only.
     */
    private static String stats(Result r, float[] top)
    {
        int crown = 0;
        int interval = 0;
        int shadowed = 0;
        double crownAboveGround = 0;
        for (int i = 0; i < SIZE * SIZE; i++)
        {
            float g = r.ground[i];
            float upper = r.data[i * CHANNELS];
            float lower = r.data[i * CHANNELS + 1];
            if (top[i] != NONE)
            {
                crown++;
                crownAboveGround += top[i] - g;
            }
            // Counts texels whose top rose more than 0.5 m above the empty marker, i.e. that got a
            // real interval.
            if (upper > g - EMPTY_BELOW + 0.5f) interval++;
            // The ground lies strictly inside its own interval, the same test the debug PNG paints
            // red.
            if (g > lower && g < upper) shadowed++;
        }
        // One percent of the texel count, so dividing by it gives a percentage.
        float n = SIZE * SIZE / 100f;
        return String.format("crown texels %.1f%%, shadow intervals %.1f%%, ground shadowed %.1f%%, crown top above ground %.1f m avg",
                crown / n, interval / n, shadowed / n, crown > 0 ? crownAboveGround / crown : 0.0);
    }

    /**
     * Takes the tree rendering distance option, raised to treeCloseRadius when wider trees are on,
     * and returns twice it plus one; e.g. a value of 2 gives 5.
     */
    private static int vanillaTreeCellReach()
    {
        int cap = Options.treeRenderingDistance.value();
        if (SkloGraphics.useWiderTrees) cap = Math.max(cap, SkloGraphics.treeCloseRadius);
        return cap * 2 + 1;
    }

    /** The trees the vanilla renderer draws near the player, placed and
     *  scaled as it does. */
    private static int rasterizeVanillaTrees(Job job, Crown[] crowns, NearTerrainDataBuffer near, float minX,
            float minY, float[] top, float[] bot)
    {
        // Without the near buffer no near trees are added.
        if (near == null) return 0;
        // Cells are 64 m, 16 tiles of 4 m.
        int playerCellX = (int) Math.floor(job.px / 64f);
        int playerCellY = (int) Math.floor(job.py / 64f);
        Random random = new Random();
        int count = 0;
        // Covers a 16 x 16 cell window around the player's cell, further limited to cells whose
        // larger offset is within vanillaReach.
        for (int yd = -8; yd <= 7; yd++)
        {
            for (int xd = -8; xd <= 7; xd++)
            {
                if (Math.max(Math.abs(xd), Math.abs(yd)) > job.vanillaReach) continue;
                int x0 = (playerCellX + xd) * 16;
                int y0 = (playerCellY + yd) * 16;
                // Cells at negative tile coordinates are skipped.
                if (x0 < 0 || y0 < 0) continue;
                for (int tx = x0; tx < x0 + 16; tx++)
                {
                    for (int ty = y0; ty < y0 + 16; ty++)
                    {
                        Tiles.Tile tile = near.getTileType(tx, ty);
                        if (tile == null || !tile.isTree()) continue;
                        byte data = near.getData(tx, ty);
                        TreeType type = tile.getTreeType(data);
                        if (type == null) continue;
                        Crown crown = crowns[type.ordinal()];
                        if (crown == null) continue;
                        float x;
                        float y;
                        // Centre trees stand in the middle of their tile; others are offset inside
                        // the tile by TerrainUtilities, and tile units are turned into metres by
                        // multiplying by 4.
                        if (tile.usesNewData() && TreeData.isCentre(data))
                        {
                            x = (tx + 0.5f) * 4f;
                            y = (ty + 0.5f) * 4f;
                        }
                        else
                        {
                            x = (tx + TerrainUtilities.getTreePosX(tx, ty)) * 4f;
                            y = (ty + TerrainUtilities.getTreePosY(tx, ty)) * 4f;
                        }
                        float h = near.getInterpolatedHeight(x, y);
                        // A height of -1 is taken as missing terrain data and the tree is skipped.
                        if (h == -1f) continue;
                        // The per-tile seed and the discarded draws keep xScale and hScale at
                        // fixed positions of the sequence, so a tile always gets the same scales;
                        // dropping a draw shifts both.
                        random.setSeed(near.getRandomSeed(tx, ty));
                        random.nextFloat();
                        float scale = (FoliageAge.getAgeAsByte(data) + 1) / 16f * 16f;
                        // Random factors between 0.9 and 1.1 on the age-based scale.
                        float xScale = (random.nextFloat() * 0.2f - 0.1f + 1f) * scale;
                        random.nextFloat();
                        float hScale = (random.nextFloat() * 0.2f - 0.1f + 1f) * scale;
                        // Dividing by the tree image size gives the width and height splat
                        // multiplies the crown fractions by.
                        float width = xScale / tile.getTreeImageWidth(data);
                        float height = hScale / tile.getTreeImageHeight(data);
                        // The crown base is placed one metre below the sampled ground height.
                        if (width > 0f && height > 0f
                                && splat(crown, x, y, h - 1f, width, height, minX, minY, top, bot))
                        {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /** The distant-LOD trees of every cell inside the forest range. */
    private static int rasterizeTrees(Job job, Crown[] crowns, DistantTerrainDataBuffer distant, float minX, float minY,
            float[] top, float[] bot)
    {
        // Far edges of the grid in world metres.
        float maxX = minX + SIZE * TEXEL;
        float maxY = minY + SIZE * TEXEL;
        // One extra cell of range so cells whose centre lies just beyond the forest range still
        // count.
        float range = forestRangeMetres() + 64f;
        int cellX0 = (int) Math.floor(minX / 64f);
        int cellY0 = (int) Math.floor(minY / 64f);
        // The small offset keeps an edge exactly on a cell boundary from pulling in the next cell.
        int cellX1 = (int) Math.floor((maxX - 0.001f) / 64f);
        int cellY1 = (int) Math.floor((maxY - 0.001f) / 64f);
        int playerTileX = (int) Math.floor(job.px / 4f);
        int playerTileY = (int) Math.floor(job.py / 4f);
        int worldSize = job.world.getWorldSize();
        boolean thinning = BillboardFacing.gpuActive();
        int count = 0;
        for (int cyc = cellY0; cyc <= cellY1; cyc++)
        {
            for (int cxc = cellX0; cxc <= cellX1; cxc++)
            {
                float ccx = (cxc + 0.5f) * 64f;
                float ccy = (cyc + 0.5f) * 64f;
                float cdx = ccx - job.px;
                float cdy = ccy - job.py;
                if (cdx * cdx + cdy * cdy > range * range) continue;
                int startTileX = cxc * 16;
                int startTileY = cyc * 16;
                // Skips cells at negative coordinates, cells outside the ring DistantTreeCell
                // reports for the player, and cells whose corner has no height.
                if (startTileX < 0 || startTileY < 0
                        || !DistantTreeCell.inRingFor(cxc, cyc, playerTileX, playerTileY, worldSize)
                        || distant.getInterpolatedHeight(startTileX * 4, startTileY * 4) == -1f)
                {
                    continue;
                }
                // Records are built with the same density scale for the player's distance that
                // DistantTreeCell applies.
                float density = DistantTreeCell.densityScaleFor(startTileX, startTileY, playerTileX, playerTileY);
                DistantTreeCell.TreeRecords rec = DistantTreeCell.computeRecords(startTileX, startTileY, distant, density);
                for (int i = 0; i < rec.count; i++)
                {
                    Tiles.Tile t = rec.tile[i];
                    if (!t.isTree()) continue;
                    // Distant records carry no per-tile data, so type and image size are taken
                    // with data 0.
                    TreeType type = t.getTreeType((byte) 0);
                    if (type == null) continue;
                    Crown crown = crowns[type.ordinal()];
                    if (crown == null) continue;
                    float width = rec.xScale[i] / t.getTreeImageWidth((byte) 0);
                    float height = rec.hScale[i] / t.getTreeImageHeight((byte) 0);
                    if (width <= 0f || height <= 0f) continue;
                    if (thinning)
                    {
                        // Skip the trees the thinned rendering hides.
                        float tdx = rec.x[i] - job.px;
                        float tdy = rec.y[i] - job.py;
                        // Thinning keeps a fraction that depends on the tree's distance from the
                        // player, and a tree survives when its rank passes that fraction.
                        float keep = TreeThinning.keepAt((float) Math.sqrt(tdx * tdx + tdy * tdy));
                        if (!TreeThinning.visible(rec.rank[i], keep)) continue;
                    }
                    // The base is one metre below the recorded height, as for the near trees.
                    if (splat(crown, rec.x[i], rec.y[i], rec.h[i] - 1f, width, height, minX, minY, top, bot)) count++;
                }
            }
        }
        return count;
    }

    /** Writes one crown into the top/bottom height maps; true if it
     *  covered any texel. */
    private static boolean splat(Crown crown, float tx, float ty, float base, float width, float height, float minX,
            float minY, float[] top, float[] bot)
    {
        // Crown radius in metres.
        float radius = crown.maxRho * width;
        if (radius <= 0f) return false;
        // Texel bounding box of the crown disk, clipped to the grid.
        int x0 = Math.max(0, (int) Math.floor((tx - radius - minX) / TEXEL));
        int x1 = Math.min(SIZE - 1, (int) Math.floor((tx + radius - minX) / TEXEL));
        int y0 = Math.max(0, (int) Math.floor((ty - radius - minY) / TEXEL));
        int y1 = Math.min(SIZE - 1, (int) Math.floor((ty + radius - minY) / TEXEL));
        // A crown wholly outside the grid covers nothing and does not count as a tree.
        if (x0 > x1 || y0 > y1) return false;
        boolean any = false;
        for (int y = y0; y <= y1; y++)
        {
            float dy = minY + (y + 0.5f) * TEXEL - ty;
            for (int x = x0; x <= x1; x++)
            {
                float dx = minX + (x + 0.5f) * TEXEL - tx;
                float rho = (float) Math.sqrt(dx * dx + dy * dy);
                // The texel holding the trunk always gets the crown.
                if (rho > radius && !(Math.abs(dx) <= 1f && Math.abs(dy) <= 1f)) continue;
                // Ring index from distance; e.g. radius 6 m and rho 3 m give 3 / 6 * 32 = 16;
                // trunk texels beyond the radius clamp to the last ring.
                int step = Math.min(RHO_STEPS - 1, (int) (Math.min(rho, radius) / radius * RHO_STEPS));
                float tf = crown.top[step];
                // An empty ring adds nothing.
                if (tf < 0f) continue;
                float hTop = base + tf * height;
                float hBot = base + crown.bot[step] * height;
                int i = y * SIZE + x;
                // Max and min merging keeps the result independent of the order trees are
                // splatted.
                if (hTop > top[i]) top[i] = hTop;
                if (hBot < bot[i]) bot[i] = hBot;
                any = true;
            }
        }
        return any;
    }

    /** Walks from a ground point towards the sun and collects the height
     *  interval the crowns on the way shadow at this point. */
    private static void march(float[] top, float[] bot, float[] blockMax, float minX, float minY, float wx, float wy,
            float ground, float bound, float dirX, float dirY, float tanSun, float[] out, int o)
    {
        // A crown shadow counts only when its lowered top reaches at least 1.5 m below this ground
        // point.
        float floor = ground - BELOW_GROUND;
        float upper = NONE;
        float lower = Float.MAX_VALUE;
        float d = 0f;
        while (d <= MAX_MARCH)
        {
            // A crown d metres away toward the sun shadows this point up to its height minus d *
            // tanSun; e.g. tanSun 0.5 and a 20 m top at d = 10 give 15 m.
            float lift = d * tanSun;
            // Once even the highest reachable crown, lowered by lift, is below the floor, no later
            // sample can add to the interval.
            if (bound - lift < floor) break;
            float sx = wx + dirX * d;
            float sy = wy + dirY * d;
            int ix = (int) Math.floor((sx - minX) / TEXEL);
            int iy = (int) Math.floor((sy - minY) / TEXEL);
            // Leaving the grid ends the march.
            if (ix < 0 || iy < 0 || ix >= SIZE || iy >= SIZE) break;
            // Empty blocks are crossed a texel at a time without reading the maps.
            if (blockMax[iy / BLOCK_TEXELS * BLOCKS + ix / BLOCK_TEXELS] == NONE)
            {
                d += TEXEL;
                continue;
            }
            int i = iy * SIZE + ix;
            float t = top[i];
            if (t != NONE)
            {
                float hi = t - lift;
                // Only crowns whose shadow reaches the floor widen the interval, so low shrubs far
                // away leave it untouched.
                if (hi >= floor)
                {
                    if (hi > upper) upper = hi;
                    float lo = bot[i] - lift;
                    if (lo < lower) lower = lo;
                }
            }
            d += MARCH_STEP;
        }
        // With nothing collected, the empty interval 20 m below ground is written.
        if (upper == NONE)
        {
            out[o] = ground - EMPTY_BELOW;
            out[o + 1] = ground - EMPTY_BELOW;
        }
        else
        {
            out[o] = upper;
            // The bottom is clamped to at most the top and at least the empty marker.
            out[o + 1] = Math.max(Math.min(lower, upper), ground - EMPTY_BELOW);
        }
    }

    /** Runs the rows interleaved over the worker threads. */
    private void runRows(final RowTask task) throws Exception
    {
        // Thread t takes rows t, t + threads, t + 2 * threads and so on, spreading dense and
        // sparse parts of the grid over all threads.
        List<Callable<Void>> parts = new ArrayList<>();
        for (int t = 0; t < threads; t++)
        {
            final int first = t;
            parts.add(new Callable<Void>()
            {
                @Override public Void call()
                {
                    for (int r = first; r < SIZE; r += threads) task.row(r);
                    return null;
                }
            });
        }
        // With one thread the rows run directly on the calling pool thread.
        if (parts.size() == 1)
        {
            parts.get(0).call();
            return;
        }
        // invokeAll waits for every part; get rethrows a worker's exception, which reaches the
        // catch in schedule.
        for (Future<Void> f : pool.invokeAll(parts)) f.get();
    }

    // -- the texture ---------------------------------------------------

    private int texture;                                // GL name, render thread only
    private boolean textureFailed;                      // don't retry a failed allocation

    private boolean ensureTexture()
    {
        // Created once and kept for all later results.
        if (texture != 0) return true;
        // After one failed allocation prepareFrame also returns early, so creation is never tried
        // again.
        if (textureFailed) return false;
        try
        {
            // Drain stale GL error flags so they don't fail the creation check.
            for (int i = 0; i < 16 && GL11.glGetError() != GL11.GL_NO_ERROR; i++) ;
            int id = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            // Linear filtering, no mipmaps.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // One RGBA32F image 2 * SIZE wide and SIZE high holds both halves; the null buffer
            // allocates it without data.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, SIZE * 2, SIZE, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            int err = GL11.glGetError();
            // Any error from creation throws, which marks the texture as failed.
            if (err != GL11.GL_NO_ERROR) throw new IllegalStateException("GL error " + err);
            texture = id;
            logger.info("ForestShadows: texture created (1024 texels of 2.0 m, " + threads + " worker threads)");
            return true;
        }
        catch (Throwable t)
        {
            textureFailed = true;
            // Strength 0 tells the shaders to draw no forest shadow.
            paramsBuffer.put(2, 0f);
            logger.severe("ForestShadows: texture creation failed, forest shadows off: " + t);
            return false;
        }
    }

    /** Uploads the next quarter of the pending result; after the last
     *  one the new half becomes the shown one. */
    private void uploadNextSlice()
    {
        // Without a texture the pending result is dropped.
        if (!ensureTexture())
        {
            pending = null;
            return;
        }
        // Before any valid half the result goes into newHalf, half 1 at start; afterwards into the
        // other half, so the shown one is never overwritten.
        int target = !oldValid && !newValid ? newHalf : 1 - newHalf;
        int rows = SIZE / UPLOAD_SLICES;
        int row0 = pendingSlice * rows;
        uploadBuffer.clear();
        // Slice k copies rows k * 256 to k * 256 + 255 out of the interleaved data.
        uploadBuffer.put(pending.data, row0 * SIZE * CHANNELS, rows * SIZE * CHANNELS);
        uploadBuffer.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // The x offset target * SIZE selects the half.
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, target * SIZE, row0, SIZE, rows, GL11.GL_RGBA, GL11.GL_FLOAT,
                uploadBuffer);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // The result is adopted only after the fourth slice.
        if (++pendingSlice < UPLOAD_SLICES) return;

        shownResult = pending;
        halfOrigin[target][0] = pending.minX;
        halfOrigin[target][1] = pending.minY;
        boolean firstResult = !newValid;
        boolean fast = TimeSpeed.isRunning();
        // The old half stays blendable only when its sun and the new one are within the stale
        // angle.
        boolean continuous = newValid
                && dot(shownSun, pending.sun[0], pending.sun[1], pending.sun[2])
                        >= (fast ? SUN_STALE_COS_FAST : SUN_STALE_COS);
        // From here the new result is shown and the other half becomes the old one.
        newHalf = target;
        oldValid = continuous;
        newValid = true;
        shownSun[0] = pending.sun[0];
        shownSun[1] = pending.sun[1];
        shownSun[2] = pending.sun[2];
        pending = null;
        // Crossfade only between results for nearly the same sun.
        if (!firstResult && continuous && !fast)
        {
            fade = 0f;
            fadeStart = System.nanoTime();
        }
        else
        {
            fade = 1f;
        }
    }

    // -- state ---------------------------------------------------------

    private final int threads;
    /**
     * One thread more than threads, for the compute task that runRows runs on.
     */
    private final ExecutorService pool;
    /**
     * Holds one slice, reused for every upload.
     */
    private final FloatBuffer uploadBuffer = BufferUtil.newFloatBuffer(SIZE * SIZE * CHANNELS / UPLOAD_SLICES);
    /**
     * The half shown as new; 1 - newHalf is the old one.
     */
    private int newHalf = 1;
    /**
     * oldValid allows the shader to blend with the old half; newValid turns true with the first
     * complete upload and never back.
     */
    private boolean oldValid, newValid;
    /**
     * World minX, minY of the result held in each half.
     */
    private final float[][] halfOrigin = new float[2][2];
    private final float[] shownSun = new float[3];      // the sun of the shown result
    /**
     * nanoTime when the current crossfade began.
     */
    private long fadeStart;
    /**
     * 0 to 1; multiplies the strength and reaches 0 before a far-sun result is uploaded.
     */
    private float visibility;
    /**
     * 0 before the first frame, which then gets dt = 0.
     */
    private long lastFrameNanos;
    /**
     * 1 means no crossfade in progress; uploads and recomputes wait for it.
     */
    private float fade = 1;
    private Result pending;                             // computed, uploading slice by slice
    /**
     * Next slice of pending to upload, 0 to 3.
     */
    private int pendingSlice;
    private Result shownResult;                         // what #forest_shadows debugs
    /**
     * The sun, position and time of the last request; needsRecompute measures changes from these.
     */
    private final float[] requestedSun = new float[3];
    /**
     * NaN until the first request, which makes needsRecompute return true.
     */
    private float requestedX = Float.NaN, requestedY = Float.NaN;
    private long requestedAt;
    /**
     * -1 so the first needsRecompute sees a differing generation.
     */
    private int requestedProfiles = -1;
    /**
     * Set on the render thread before submitting, cleared in the task's finally, so only one
     * compute runs at a time.
     */
    private volatile boolean busy;
    /**
     * Hand-off from the pool; the render thread takes it only once the previous result is fully
     * uploaded.
     */
    private volatile Result finished;
    /**
     * Only the first three successful passes are logged.
     */
    private volatile int loggedComputations;
    private volatile int lastTreeCount = -1;
    /**
     * Starts true so the early refreshes use the 2 s interval while tree data streams in.
     */
    private volatile boolean dataSettling = true;
    /**
     * Shared by frame and compute failures, so only the first of either is logged.
     */
    private boolean loggedFailure;

    /**
     * xy: origin of the old half, zw: origin of the new half, both relative to the render origin.
     */
    private final FloatBuffer originBuffer = BufferUtil.newFloatBuffer(4);
    /**
     * x: new half index, y: blend weight, z: strength, w: texel size in metres.
     */
    private final FloatBuffer paramsBuffer = BufferUtil.newFloatBuffer(4);
    /**
     * x and y: start and end of the distance fade in metres, then two fixed values for the shader.
     */
    private final FloatBuffer params2Buffer = BufferUtil.newFloatBuffer(4);
    /**
     * xy: horizontal sun direction, z: tanSun, w: SIZE.
     */
    private final FloatBuffer sunBuffer = BufferUtil.newFloatBuffer(4);
    /**
     * xy: centre of the near and distant tree band, z and w: its start and end radius.
     */
    private final FloatBuffer bandBuffer = BufferUtil.newFloatBuffer(4);
    /**
     * x: occlusion strength, y: OCCLUSION_DEPTH.
     */
    private final FloatBuffer params3Buffer = BufferUtil.newFloatBuffer(4);

    public static ForestShadows getInstance()
    {
        if (instance == null) instance = new ForestShadows();
        return instance;
    }

    private ForestShadows()
    {
        // Half the processors, kept between 1 and 2; e.g. 8 processors give 2, one processor gives
        // 1.
        threads = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2));
        pool = Executors.newFixedThreadPool(threads + 1, new ThreadFactory() // + 1: the compute task itself
        {
            private int n;
            @Override public synchronized Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, "SkloGraphics-ForestShadows-" + n++);
                // Daemon, low-priority threads, so the pool does not hold the JVM open and
                // competes little with rendering.
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        setDefaults();
    }

    /**
     * Until the first publish the shaders see blend 1, strength 0 and the texel size.
     */
    private void setDefaults()
    {
        for (FloatBuffer b : new FloatBuffer[] { originBuffer, paramsBuffer, params2Buffer, sunBuffer, bandBuffer, params3Buffer })
        {
            for (int i = 0; i < 4; i++) b.put(i, 0f);
        }
        paramsBuffer.put(0, 1f);
        paramsBuffer.put(1, 1f);
        paramsBuffer.put(3, TEXEL);
    }

    /**
     * Called every frame before anything is drawn: adopts and uploads
     * finished results, schedules recomputes and updates the uniforms.
     */
    public void prepareFrame(final World world, final float renderOriginX, final float renderOriginY)
    {
        // Each early return writes strength 0 so shaders draw nothing while skipped.
        if (!SkloGraphics.useForestShadows || world == null || textureFailed) { paramsBuffer.put(2, 0f); return; }
        try
        {
        // -- sun direction --
        RenderVector sv = MoonLight.lightVector(Weather.getInstance().sky);
        // The light vector's axes are remapped so sy is vertical and sx, sz are the horizontal
        // world x and y.
        float sx = sv.getX(), sy = -sv.getZ(), sz = sv.getY();
        float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (len < 1e-6f) { paramsBuffer.put(2, 0f); return; }
        sx /= len;
        sy /= len;
        sz /= len;

        // #forest_shadows lowsun: compute for a 12 degree sun in the same azimuth.
        if (testLowSun && sy > MIN_SUN_SIN)
        {
            float hl = (float) Math.sqrt(sx * sx + sz * sz);
            float c = (float) Math.cos(Math.toRadians(12.0));
            // With the sun straight up there is no azimuth, so the test sun faces along x.
            sx = hl > 1e-5f ? sx / hl * c : c;
            sz = hl > 1e-5f ? sz / hl * c : 0f;
            sy = (float) Math.sin(Math.toRadians(12.0));
        }

        // -- adopt a finished computation -------------------------------
        Result done = finished;
        // A finished result waits until the previous pending one is fully uploaded.
        if (done != null && pending == null)
        {
            finished = null;
            pending = done;
            pendingSlice = 0;
        }

        // A result for a sun far from the shown one: hide the shadows
        // before uploading it.
        boolean jump = pending != null && pendingSlice == 0 && newValid
                && dot(shownSun, pending.sun[0], pending.sun[1], pending.sun[2]) < staleCos();

        // -- upload next slice ------------------------------------------
        if (pending != null && fade >= 1 && (!jump || visibility <= 0f)) uploadNextSlice();

        // -- should we recompute? ---------------------------------------
        float px = world.getPlayerPosX();
        float py = world.getPlayerPosY();
        // A new pass starts only with nothing computing, waiting or uploading, no fade running and
        // the sun high enough.
        if (!busy && pending == null && finished == null && fade >= 1
                && sy > MIN_SUN_SIN && needsRecompute(sx, sy, sz, px, py))
        {
            schedule(world, sx, sy, sz, px, py);
        }

        // -- fade, visibility, params (every frame) ---------------------
        if (fade < 1) fade = Math.min(1f, (System.nanoTime() - fadeStart) / (FADE_SECONDS * 1e9f));
        // Stale means no result yet or the live sun has left the stale angle around the shown sun.
        boolean stale = !newValid || dot(shownSun, sx, sy, sz) < staleCos();
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.25 so a stall does not jump visibility.
        float dt = (lastFrameNanos == 0) ? 0f : Math.min(0.25f, (now - lastFrameNanos) / 1e9f);
        lastFrameNanos = now;
        float step = (dt / VISIBILITY_SECONDS);
        // Example at 60 fps: dt 0.0167 gives a step of 0.011 per frame, 90 frames for a full ramp.
        visibility = (stale || jump) ? Math.max(0f, visibility - step) : Math.min(1f, visibility + step);

        // Example: sy = 0.04 gives (0.04 - 0.02) / 0.04 = 0.5.
        float sunFade = clamp((sy - MIN_SUN_SIN) / (2f * MIN_SUN_SIN), 0f, 1f);
        float strength = testHidden ? 0f
                : clamp(SkloGraphics.forestShadowStrength, 0f, 1f)
                        * sunFade
                        * SunShadows.cloudShadowFadeFactor()
                        * visibility;
        publishUniforms(world, renderOriginX, renderOriginY, strength);
        }
        catch (Throwable t)
        {
            paramsBuffer.put(2, 0f);
            if (!loggedFailure)
            {
                loggedFailure = true;
                logger.severe("ForestShadows: frame update failed, forest shadows off: " + t);
            }
        }
    }

    private static float staleCos() { return TimeSpeed.isRunning() ? SUN_STALE_COS_FAST : SUN_STALE_COS; }

    /**
     * Checked in order: never requested, new crown shapes, sun moved, player moved, then age.
     */
    private boolean needsRecompute(float sx, float sy, float sz, float px, float py)
    {
        if (Float.isNaN(requestedX)) return true;
        if (requestedProfiles != profileGeneration) return true; // crowns measured since
        if (dot(requestedSun, sx, sy, sz) < (TimeSpeed.isRunning() ? SUN_MOVE_COS_FAST : SUN_MOVE_COS)) return true;
        float dx = px - requestedX, dy = py - requestedY;
        if (dx * dx + dy * dy > RECENTER_METRES * RECENTER_METRES)
        {
            // A move over 512 m switches back to the short 2 s refresh.
            if (dx * dx + dy * dy > 512 * 512) dataSettling = true; // far move: new tree data will stream in
            return true;
        }
        long age = System.nanoTime() - requestedAt;
        // Refresh after 2 s while data settles, otherwise after 30 s.
        return age > (dataSettling ? STREAMING_REFRESH_NANOS : REFRESH_NANOS);
    }

    /**
     * Records the request before submitting, so needsRecompute measures from it even while the
     * pass runs.
     */
    private void schedule(World world, float sx, float sy, float sz, float px, float py)
    {
        requestedSun[0] = sx;
        requestedSun[1] = sy;
        requestedSun[2] = sz;
        requestedX = px;
        requestedY = py;
        requestedAt = System.nanoTime();
        requestedProfiles = profileGeneration;
        // vanillaTreeCellReach reads the options on the render thread and passes the result in the
        // Job.
        final Job job = new Job(world, px, py, sx, sy, sz, measuredCrowns, vanillaTreeCellReach());
        // Set before submitting so the next frame cannot schedule a second pass.
        busy = true;
        pool.submit(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    long start = System.nanoTime();
                    Result r = compute(job);
                    if (r != null && loggedComputations < 3)
                    {
                        loggedComputations++;
                        logger.info("ForestShadows: " + r.trees + " trees, computed in "
                                + (System.nanoTime() - start) / 1000000L + " ms on " + threads
                                + " background threads; " + r.stats);
                    }
                    if (r != null)
                    {
                        // Keep refreshing often while the tree count still changes.
                        dataSettling = r.trees == 0 || r.trees != lastTreeCount;
                        lastTreeCount = r.trees;
                    }
                    // A null result, from missing terrain data, also lands here and is cleared by
                    // the render thread without being uploaded.
                    finished = r;
                }
                catch (Throwable t)
                {
                    if (!loggedFailure)
                    {
                        loggedFailure = true;
                        logger.severe("ForestShadows: computation failed, keeping the previous result: " + t);
                        t.printStackTrace();
                    }
                }
                finally
                {
                    busy = false;
                }
            }
        });
    }

    private void publishUniforms(World world, float renderOriginX, float renderOriginY, float strength)
    {
        int oldHalf = 1 - newHalf;
        // Origins are relative to the render origin so the shader can work in render-local
        // coordinates.
        originBuffer.put(0, halfOrigin[oldHalf][0] - renderOriginX);
        originBuffer.put(1, halfOrigin[oldHalf][1] - renderOriginY);
        originBuffer.put(2, halfOrigin[newHalf][0] - renderOriginX);
        originBuffer.put(3, halfOrigin[newHalf][1] - renderOriginY);
        paramsBuffer.put(0, newHalf);
        // Without a blendable old half the blend weight is 1.
        paramsBuffer.put(1, oldValid ? fade : 1f);
        paramsBuffer.put(3, TEXEL);

        // Distance fade of the forest shadows.
        float range = forestRangeMetres();
        // Example: distance 100 tiles gives a 400 m range and a fade from 280 to 400 m.
        params2Buffer.put(0, Math.max(0f, range - 120f));
        params2Buffer.put(1, range);
        params2Buffer.put(2, 0.9f);
        params2Buffer.put(3, 4f);

        // Uses the sun of the shown result, not the live sun, so the shader's direction matches
        // the stored intervals.
        float hl = (float) Math.sqrt(shownSun[0] * shownSun[0] + shownSun[2] * shownSun[2]);
        sunBuffer.put(0, hl > 1e-5f ? shownSun[0] / hl : 0f);
        sunBuffer.put(1, hl > 1e-5f ? shownSun[2] / hl : 0f);
        sunBuffer.put(2, hl > 1e-5f ? Math.min(shownSun[1] / hl, 50.0f) : 50.0f);
        sunBuffer.put(3, SIZE);

        // The band where the close trees fade into the distant ones.
        float cx;
        float cy;
        float bandStart;
        float bandEnd;
        // TreeFade's band is used whenever its end radius is positive; otherwise one is built
        // around the player here.
        if (TreeFade.uniform.get(3) > 0f)
        {
            cx = TreeFade.uniform.get(0);
            cy = TreeFade.uniform.get(1);
            bandStart = TreeFade.uniform.get(2);
            bandEnd = TreeFade.uniform.get(3);
        }
        else
        {
            cx = world.getPlayerPosX() - renderOriginX;
            cy = world.getPlayerPosY() - renderOriginY;
            int cells = SkloGraphics.useWiderTrees ? Math.max(1, SkloGraphics.treeCloseRadius) : 1;
            // Example: treeCloseRadius 3 with wider trees gives a band from 192 to 224 m.
            bandStart = cells * 64f;
            bandEnd = bandStart + 32f;
        }
        bandBuffer.put(0, cx);
        bandBuffer.put(1, cy);
        bandBuffer.put(2, bandStart);
        // The band is kept at least 1 m wide.
        bandBuffer.put(3, Math.max(bandEnd, bandStart + 1f));

        // Strength stays 0 until a result has been uploaded.
        paramsBuffer.put(2, newValid ? strength : 0f);
        params3Buffer.put(0, newValid && !testHidden ? clamp(SkloGraphics.forestOcclusionStrength, 0f, 1f) : 0f);
        params3Buffer.put(1, OCCLUSION_DEPTH);
    }

    static float forestRangeMetres()
    {
        // forestShadowDistance in tiles, clamped to 32..250, gives 128 to 1000 m.
        float tiles = clamp(SkloGraphics.forestShadowDistance, 32f, 250f);
        return tiles * 4f;
    }

    private static void bindFloat(ProgramBindings bindings, Uniform uniform, FloatBuffer value)
    {
        // Programs without the uniform are skipped.
        if (uniform != null) bindings.bindUniformFloat(uniform, value);
    }

    /** Call once per program bind, before its draw calls run. */
    public void bindUniforms(Program program, ProgramBindings bindings)
    {
        // Binds nothing while forest shadows are off or without a program or bindings.
        if (!SkloGraphics.useForestShadows || program == null || bindings == null) return;
        Uniform sampler = program.getUniformByName("gpForestShadow");
        // The sampler is pointed at TEXTURE_UNIT, where bindTexture places the texture.
        if (sampler != null) bindings.bindUniformSampler(sampler.getLocation(), TEXTURE_UNIT);

        bindFloat(bindings, program.getUniformByName("gpFSOrigin"), originBuffer);
        bindFloat(bindings, program.getUniformByName("gpFSParams"), paramsBuffer);
        bindFloat(bindings, program.getUniformByName("gpFSParams2"), params2Buffer);
        bindFloat(bindings, program.getUniformByName("gpFSSun"), sunBuffer);
        bindFloat(bindings, program.getUniformByName("gpFSBand"), bandBuffer);
        bindFloat(bindings, program.getUniformByName("gpFSParams3"), params3Buffer);
    }

    /** True once a forest-shadow half has been uploaded. */
    public boolean hasTexture()
    {
        // False until the first result is fully uploaded, even when the texture exists.
        return SkloGraphics.useForestShadows && texture != 0 && newValid;
    }

    /** Binds the shadow texture to its texture unit. */
    public void bindTexture()
    {
        if (!hasTexture()) return;
        // The active unit is restored to 0 afterwards, so later binds elsewhere are not
        // redirected.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + TEXTURE_UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    public void unbindTexture()
    {
        if (!hasTexture()) return;
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + TEXTURE_UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    // -- diagnostics ---------------------------------------------------

    private static volatile boolean testHidden, testLowSun;

    /** #forest_shadows [toggle|lowsun]; false for any other command. */
    public static boolean handleCommand(String command, String[] parameters)
    {
        // Any other command is left to other handlers.
        if (!"forest_shadows".equalsIgnoreCase(command)) return false;
        ForestShadows fs = getInstance();
        // The second parameter is the argument; without one the status report runs.
        String arg = (parameters != null && parameters.length > 1) ? parameters[1] : "";
        if ("toggle".equalsIgnoreCase(arg))
        {
            // Only forces strength and occlusion to 0 in the uniforms; computing and uploading go
            // on.
            testHidden = !testHidden;
            say("forest shadows " + (testHidden ? "HIDDEN (test)" : "shown"));
            return true;
        }
        if ("lowsun".equalsIgnoreCase(arg))
        {
            // prepareFrame reads the flag on its next call; the shadows change only after the next
            // pass.
            testLowSun = !testLowSun;
            say("forest shadows computed for " + (testLowSun
                    ? "a 12 degree test sun (lighting keeps the real sun)" : "the real sun")
                    + " - takes a few seconds to appear");
            return true;
        }

        StringBuilder sb = new StringBuilder("forest_shadows:");
        sb.append(" enabled=").append(SkloGraphics.useForestShadows)
                .append(" texture=").append(fs.texture)
                .append(" newValid=").append(fs.newValid)
                .append(" busy=").append(fs.busy)
                .append(" params=").append(vec(fs.paramsBuffer))
                .append(" params2=").append(vec(fs.params2Buffer))
                .append(" origin=").append(vec(fs.originBuffer))
                .append(" sun=").append(vec(fs.sunBuffer))
                .append(" band=").append(vec(fs.bandBuffer))
                .append(" cloudFade=").append(SunShadows.cloudShadowFadeFactor())
                .append(" measuredCrowns=").append(measuredCrowns != null);
        // The last fully uploaded result, null before the first.
        Result r = fs.shownResult;
        if (r != null)
        {
            sb.append(" trees=").append(r.trees)
                    .append(" grid=").append(r.minX).append(',').append(r.minY)
                    .append(' ').append(r.stats);
            // Top-down debug PNG: red = shadowed ground, green = shadow
            // interval above the ground, black = no shadow.
            try
            {
                BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < SIZE; y++)
                {
                    for (int x = 0; x < SIZE; x++)
                    {
                        int i = y * SIZE + x;
                        float g = r.ground[i];
                        float upper = r.data[i * CHANNELS];
                        float lower = r.data[i * CHANNELS + 1];
                        int c = 0;
                        // Red where the ground lies inside its interval, green where an interval
                        // exists above it, black elsewhere.
                        if (g > lower && g < upper) c = 0xD02020;
                        else if (upper > g - EMPTY_BELOW + 0.5f) c = 0x208020;
                        img.setRGB(x, y, c);
                    }
                }
                // A relative path, resolved against the working directory.
                ImageIO.write(img, "png", new File("mods/forestShadows.png"));
                sb.append(" -> mods/forestShadows.png");
            }
            catch (Throwable t)
            {
                sb.append(" (png failed: ").append(t).append(')');
            }
        }
        say(sb.toString());
        return true;
    }

    private static void say(String message)
    {
        logger.info(message);
        // Console output is written only once DistantTrees has a display set.
        if (DistantTrees.headsUpDisplay != null) DistantTrees.headsUpDisplay.consoleOutput("[SkloGraphics] " + message);
    }

    private static String vec(FloatBuffer b)
    {
        // Absolute get calls, so the buffer positions are left unchanged.
        return "(" + b.get(0) + ", " + b.get(1) + ", " + b.get(2) + ", " + b.get(3) + ")";
    }

    // -- helpers -------------------------------------------------------

    private interface RowTask { void row(int y); }

    private static float dot(float[] a, float x, float y, float z)
    {
        // Cosine of the angle between two unit vectors, as all the sun thresholds use it.
        return a[0] * x + a[1] * y + a[2] * z;
    }

    private static float clamp(float v, float lo, float hi)
    {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
