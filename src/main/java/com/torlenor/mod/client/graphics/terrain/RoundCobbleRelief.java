/*
 * Special relief for round cobblestone. Its tiles get their normal map flipped and flattened
 * (paving mode 2) whenever terrain relief is on, and, once a height map of the stones exists,
 * parallax depth from that map instead of from texture brightness (mode 3). The height map is
 * derived from the round cobble tile texture itself: update reads the texture back when its GL
 * name changes, finds the stones as the parts brighter than their surroundings, gives each a
 * rounded dome from its distance to the mortar, and uploads the result with mipmaps as a
 * repeating 512x512 texture that stays bound on texture unit 22, where TerrainPOM points the
 * gpCobbleH sampler. A texture without a readable stone pattern is retried a few times and then
 * left at mode 2. All calls come from the GL thread through TerrainPOM.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.Tiles;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

/**
 * Round cobblestone relief: flipped normals and a stone height map on texture unit 22.
 */
public final class RoundCobbleRelief {

    private static final Logger logger = Logger.getLogger(RoundCobbleRelief.class.getName());

    /** Texture unit the gpCobbleH sampler reads; TerrainPOM binds the sampler to the same unit. */
    static final int UNIT = 22;

    /**
     * Side of the height map. The terrain shader picks its mip level as if one tile held 512
     * texels (128 per metre), so the map covers exactly one tile and repeats.
     */
    static final int SIZE = 512;

    /** Attempts per texture name before giving up on it, and frames between attempts. */
    private static final int MAX_ATTEMPTS = 12;
    private static final int ATTEMPT_INTERVAL = 32;

    /** Share of the map that must be stone for the pattern to count as readable. */
    private static final float MIN_STONE = 0.25f;
    private static final float MAX_STONE = 0.90f;

    private static final int ROUND_ID = Tiles.Tile.TILE_COBBLESTONE_ROUND.id & 0xFF;

    /** Current answers of flipNormals and heights; written by update only. */
    private static volatile boolean flip;
    private static volatile boolean heights;

    /** GL name of the height map, 0 until built. */
    private static int heightTexture;
    /** Name of the tile texture the height map was built from, or is being tried. */
    private static int sourceId = -1;
    private static int attempts;
    private static int frame;
    /** Set by an unexpected failure; heights stay off until restart. */
    private static boolean failed;

    private RoundCobbleRelief() {}

    /** True for the round cobblestone tile type (the low byte of its id). */
    public static boolean isRoundCobble(int tileTypeId) {
        return (tileTypeId & 0xFF) == ROUND_ID;
    }

    /** Whether round cobble normals are flipped, which gives paving mode 2 or 3. */
    public static boolean flipNormals() {
        return flip;
    }

    /** Whether the stone height map is bound on unit 22 and used for depth, which gives mode 3. */
    public static boolean heights() {
        return heights;
    }

    /**
     * Once per frame: builds or rebuilds the height map when the round cobble texture changes,
     * keeps it bound on unit 22, and returns true when flipNormals or heights changed, so that
     * the caller rebuilds its grid.
     */
    public static boolean update(World world) {
        boolean wantFlip = SkloGraphics.useTerrainPOM;
        boolean haveHeights = false;
        if (wantFlip && !failed && world != null) {
            try {
                refresh(world);
                haveHeights = heightTexture != 0;
                if (haveHeights)
                    bindUnit(heightTexture);
            } catch (Throwable t) {
                logger.warning("RoundCobbleRelief: disabling the cobble height map after failure: " + t);
                failed = true;
                haveHeights = false;
                if (heightTexture != 0) {
                    GL11.glDeleteTextures(heightTexture);
                    heightTexture = 0;
                }
            }
        }
        boolean wantHeights = wantFlip && haveHeights;
        boolean changed = wantFlip != flip || wantHeights != heights;
        flip = wantFlip;
        heights = wantHeights;
        return changed;
    }

    /** Rebuilds the height map when the tile texture's GL name is new, within the attempt budget. */
    private static void refresh(World world) {
        Texture source = TerrainTexture.getTileTexture(world, Tiles.Tile.TILE_COBBLESTONE_ROUND);
        if (source == null)
            return;
        int id = source.getId();
        if (id <= 0)
            return;
        if (id != sourceId) {
            // A new texture: the old map no longer matches its stones.
            sourceId = id;
            attempts = 0;
            frame = 0;
            if (heightTexture != 0) {
                GL11.glDeleteTextures(heightTexture);
                heightTexture = 0;
            }
        }
        if (heightTexture != 0 || attempts >= MAX_ATTEMPTS)
            return;
        if ((frame++ % ATTEMPT_INTERVAL) != 0)
            return;
        attempts++;
        float[] map = readHeights(id);
        if (map == null) {
            if (attempts >= MAX_ATTEMPTS)
                logger.info("RoundCobbleRelief: the round cobblestone texture shows no stone pattern, "
                        + "using flipped normals without a height map");
            return;
        }
        heightTexture = upload(map);
        logger.info("RoundCobbleRelief: stone height map built from texture " + id
                + ", texture id " + heightTexture);
    }

    /** Reads the tile texture back and derives the stone heights, or null without a stone pattern. */
    private static float[] readHeights(int id) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        int w0 = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h0 = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        if (w0 < 16 || h0 < 16) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            return null;
        }
        // The smallest level that is still at least SIZE wide, or level 0 for smaller textures.
        int level = 0;
        while ((w0 >> (level + 1)) >= SIZE && (h0 >> (level + 1)) >= 1)
            level++;
        int w = Math.max(1, w0 >> level);
        int h = Math.max(1, h0 >> level);
        ByteBuffer rgba = BufferUtil.newByteBuffer(w * h * 4);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        float[] luma = new float[w * h];
        for (int i = 0; i < w * h; i++) {
            int o = i * 4;
            luma[i] = (0.299f * (rgba.get(o) & 0xFF) + 0.587f * (rgba.get(o + 1) & 0xFF)
                    + 0.114f * (rgba.get(o + 2) & 0xFF)) / 255f;
        }
        return stoneHeights(luma, w, h);
    }

    /**
     * Turns a tile texture's brightness into stone heights of SIZE x SIZE, 0 in the mortar and 1
     * at the top of a stone, or null when the stones cannot be told from the mortar. The texture
     * repeats across tiles, so every filter wraps around its edges.
     */
    static float[] stoneHeights(float[] luma, int w, int h) {
        final int n = SIZE;
        // Resample to SIZE x SIZE (bilinear, wrapping).
        float[] l = new float[n * n];
        for (int y = 0; y < n; y++) {
            float fy = (y + 0.5f) * h / n - 0.5f;
            int y0 = (int) Math.floor(fy);
            float ty = fy - y0;
            for (int x = 0; x < n; x++) {
                float fx = (x + 0.5f) * w / n - 0.5f;
                int x0 = (int) Math.floor(fx);
                float tx = fx - x0;
                float a = luma[wrap(y0, h) * w + wrap(x0, w)];
                float b = luma[wrap(y0, h) * w + wrap(x0 + 1, w)];
                float c = luma[wrap(y0 + 1, h) * w + wrap(x0, w)];
                float d = luma[wrap(y0 + 1, h) * w + wrap(x0 + 1, w)];
                l[y * n + x] = (a + (b - a) * tx) * (1 - ty) + (c + (d - c) * tx) * ty;
            }
        }
        // Stones are what is brighter than its neighbourhood: subtract a wide local mean, then
        // smooth the difference a little so speckles inside a stone do not split it.
        float[] mean = boxBlur(boxBlur(l, n, n / 16), n, n / 16);
        float[] detail = new float[n * n];
        for (int i = 0; i < n * n; i++)
            detail[i] = l[i] - mean[i];
        detail = boxBlur(boxBlur(detail, n, 2), n, 2);

        // Stone and mortar are split at the Otsu threshold of the detail values.
        float threshold = otsu(detail);

        // Distance of every stone texel to the nearest mortar texel (3-4 chamfer on the torus).
        final int inf = Integer.MAX_VALUE / 4;
        int[] dist = new int[n * n];
        int stone = 0;
        for (int i = 0; i < n * n; i++) {
            if (detail[i] > threshold) {
                dist[i] = inf;
                stone++;
            }
        }
        float share = stone / (float) (n * n);
        if (share < MIN_STONE || share > MAX_STONE)
            return null;
        // Two rounds of both passes carry distances across the wrapped edges.
        for (int round = 0; round < 2; round++) {
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    int i = y * n + x;
                    if (dist[i] == 0) continue;
                    int up = wrap(y - 1, n) * n;
                    int d = dist[i];
                    d = Math.min(d, dist[y * n + wrap(x - 1, n)] + 3);
                    d = Math.min(d, dist[up + x] + 3);
                    d = Math.min(d, dist[up + wrap(x - 1, n)] + 4);
                    d = Math.min(d, dist[up + wrap(x + 1, n)] + 4);
                    dist[i] = d;
                }
            }
            for (int y = n - 1; y >= 0; y--) {
                for (int x = n - 1; x >= 0; x--) {
                    int i = y * n + x;
                    if (dist[i] == 0) continue;
                    int down = wrap(y + 1, n) * n;
                    int d = dist[i];
                    d = Math.min(d, dist[y * n + wrap(x + 1, n)] + 3);
                    d = Math.min(d, dist[down + x] + 3);
                    d = Math.min(d, dist[down + wrap(x + 1, n)] + 4);
                    d = Math.min(d, dist[down + wrap(x - 1, n)] + 4);
                    dist[i] = d;
                }
            }
        }
        // The dome radius follows the typical stone size. Over a round stone of radius R the mean
        // distance to its edge is R / 3, so three times the mean inner distance gives a dome
        // over the whole stone (chamfer units are a third of a texel).
        double sum = 0;
        for (int i = 0; i < n * n; i++)
            if (dist[i] > 0 && dist[i] < inf) sum += dist[i];
        float radius = (float) (3.0 * sum / Math.max(1, stone) / 3.0);
        radius = Math.max(3f, Math.min(48f, radius));
        float[] out = new float[n * n];
        for (int i = 0; i < n * n; i++) {
            if (dist[i] <= 0 || dist[i] >= inf) continue;
            // A circular profile: steep at the mortar, flat on top.
            float t = Math.min(1f, dist[i] / 3f / radius);
            float u = 1f - t;
            out[i] = (float) Math.sqrt(Math.max(0f, 1f - u * u));
        }
        // A light blur removes the staircase of the distance steps.
        out = boxBlur(out, n, 1);
        float max = 0f;
        for (float v : out)
            max = Math.max(max, v);
        if (max <= 0f)
            return null;
        for (int i = 0; i < n * n; i++)
            out[i] = Math.min(1f, out[i] / max);
        return out;
    }

    /** The threshold that best splits the values into two classes (Otsu's method, 256 bins). */
    private static float otsu(float[] values) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float v : values) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        if (!(hi > lo))
            return lo;
        int[] histogram = new int[256];
        float scale = 255.999f / (hi - lo);
        for (float v : values)
            histogram[(int) ((v - lo) * scale)]++;
        double total = values.length;
        double sumAll = 0;
        for (int i = 0; i < 256; i++)
            sumAll += i * (double) histogram[i];
        double sumBelow = 0, countBelow = 0, best = -1;
        int bestBin = 0;
        for (int i = 0; i < 256; i++) {
            countBelow += histogram[i];
            if (countBelow == 0)
                continue;
            double countAbove = total - countBelow;
            if (countAbove == 0)
                break;
            sumBelow += i * (double) histogram[i];
            double meanBelow = sumBelow / countBelow;
            double meanAbove = (sumAll - sumBelow) / countAbove;
            double between = countBelow * countAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (between > best) {
                best = between;
                bestBin = i;
            }
        }
        // The upper edge of the best bin: values above it are the bright class.
        return lo + (bestBin + 1) / scale;
    }

    /** Separable box blur of radius r on a wrapping n x n map. */
    private static float[] boxBlur(float[] src, int n, int r) {
        if (r <= 0)
            return src.clone();
        float[] tmp = new float[n * n];
        float[] dst = new float[n * n];
        float k = 1f / (2 * r + 1);
        for (int y = 0; y < n; y++) {
            float acc = 0f;
            for (int x = -r; x <= r; x++)
                acc += src[y * n + wrap(x, n)];
            for (int x = 0; x < n; x++) {
                tmp[y * n + x] = acc * k;
                acc += src[y * n + wrap(x + r + 1, n)] - src[y * n + wrap(x - r, n)];
            }
        }
        for (int x = 0; x < n; x++) {
            float acc = 0f;
            for (int y = -r; y <= r; y++)
                acc += tmp[wrap(y, n) * n + x];
            for (int y = 0; y < n; y++) {
                dst[y * n + x] = acc * k;
                acc += tmp[wrap(y + r + 1, n) * n + x] - tmp[wrap(y - r, n) * n + x];
            }
        }
        return dst;
    }

    private static int wrap(int i, int n) {
        int m = i % n;
        return m < 0 ? m + n : m;
    }

    /** Uploads the map with a full mip chain (2x2 box filtered), repeating, and returns its name. */
    private static int upload(float[] map) {
        int id = GL11.glGenTextures();
        int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        int size = SIZE;
        int level = 0;
        float[] current = map;
        while (true) {
            ByteBuffer pixels = BufferUtil.newByteBuffer(size * size * 4);
            for (int i = 0; i < size * size; i++) {
                byte v = (byte) Math.round(Math.max(0f, Math.min(1f, current[i])) * 255f);
                pixels.put(v).put(v).put(v).put((byte) 255);
            }
            pixels.flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA8, size, size, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            if (size == 1)
                break;
            int half = size / 2;
            float[] next = new float[half * half];
            for (int y = 0; y < half; y++)
                for (int x = 0; x < half; x++) {
                    int s = (2 * y) * size + 2 * x;
                    next[y * half + x] = 0.25f * (current[s] + current[s + 1] + current[s + size] + current[s + size + 1]);
                }
            current = next;
            size = half;
            level++;
        }
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, level);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL13.glActiveTexture(previous);
        return id;
    }

    /**
     * Keeps the map bound on unit 22. Primitives only fill the low units, so the binding stays
     * until something else takes the unit; it is renewed every frame in case something did.
     */
    private static void bindUnit(int id) {
        int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL13.glActiveTexture(previous);
    }
}
