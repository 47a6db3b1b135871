/*
 * Produces the chain barding region mask image that BardingMetal turns into atlases. The first get
 * starts a single daemon thread that loads the PNG cache or, failing that, reads the chain barding
 * DDS variants through the client's resource manager, decodes and bakes them, then writes the
 * cache. The thread stores its result in the volatile mask field before setting the volatile state
 * to 2. A caller that sees done() true therefore also sees the final mask, which may be null.
 */
package com.torlenor.mod.client.graphics.material;

import com.torlenor.mod.client.graphics.core.ModResources;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.resources.ResourceUrl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Region mask for chain barding, baked from the metal variants of the chain barding texture. Texels whose colour
 * differs between the variants are metal (red channel); texels with strong local contrast are chain links (green
 * channel). The mask is baked on a background thread and cached as a PNG.
 */
final class BardingMetalMask {
    private static final Logger logger = Logger.getLogger(BardingMetalMask.class.getName());

    /**
     * Resource ids are "chain.barding." plus each name; the first readable variant fixes the size
     * the others must match.
     */
    private static final String[] METALS = {"steel", "silver", "copper", "gold", "bronze", "seryll", "adamantine",
            "glimmersteel", "brass", "lead", "tin", "zinc", "electrum"};

    /** Fewest readable variants needed to bake a mask. */
    private static final int MIN_VARIANTS = 4;

    /**
     * Compared with the 32-bit little-endian word at offset 84 of the file header.
     */
    private static final int FOURCC_DXT5 = 0x35545844;

    /**
     * A relative path, so it resolves against the working directory.
     */
    static final File CACHE = new File("mods/skloGraphics/cache/bardingMetal-v1.png");

    /** Colour spread between the variants that maps to no and to full metal coverage, and its blur radius. */
    private static final float SPREAD_LO = 17f, SPREAD_HI = 25f;
    /**
     * Radius 1 averages a 3x3 window.
     */
    private static final int SPREAD_BLUR = 1;

    /** Local contrast that maps to plate and to chain links, and its blur radius. */
    private static final float DETAIL_LO = 18f, DETAIL_HI = 32f;
    /**
     * Radius 2 averages a 5x5 window.
     */
    private static final int DETAIL_BLUR = 2;

    /** How many texels the measured values are grown into the transparent surroundings. */
    private static final int DILATE_PASSES = 6;

    /**
     * Written once by the bake thread; stays null when the bake fails or finds too few variants.
     */
    private static volatile BufferedImage mask;
    private static volatile int state; // 0 idle, 1 baking, 2 settled

    private BardingMetalMask() {}

    /** Starts the bake once and returns null until the mask is ready. */
    static BufferedImage get() {
        // Unsynchronized fast check; start rechecks under the lock, so only one thread is ever
        // launched.
        if (state == 0) start();
        return mask;
    }

    /** True once the bake has finished, whether or not it produced a mask. */
    static boolean done() {
        return state == 2;
    }

    private static synchronized void start() {
        if (state != 0) return;
        state = 1;
        Thread t = new Thread(() -> {
            try {
                mask = loadOrBake();
            } catch (Throwable t2) {
                logger.log(Level.WARNING,
                        "Barding metal: could not bake the region mask, chain barding stays non-metallic", t2);
            } finally {
                // In finally so state reaches 2 even on failure; otherwise done() would stay false
                // and BardingMetal would keep holding barding items.
                state = 2;
            }
        }, "SkloGraphics barding mask");
        // Daemon, so the bake never keeps the process alive at exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Loads the cached mask if there is a readable one, otherwise bakes it from the game's chain barding textures
     * and caches the result. An unreadable cache file is baked again.
     */
    private static BufferedImage loadOrBake() throws IOException {
        if (CACHE.isFile()) {
            try {
                BufferedImage cached = ImageIO.read(CACHE);
                // ImageIO.read returns null when no reader accepts the file, and that case also
                // falls through to a fresh bake.
                if (cached != null) {
                    logger.info("Barding metal: region mask " + cached.getWidth() + "x" + cached.getHeight()
                            + " loaded from " + CACHE);
                    return cached;
                }
            } catch (IOException ex) {
                logger.warning("Barding metal: cached mask " + CACHE + " unreadable, baking it again: " + ex);
            }
        }
        long t0 = System.currentTimeMillis();
        List<Texels> variants = new ArrayList<>();
        for (String m : METALS) {
            Texels t = read("chain.barding." + m);
            if (t == null) continue;
            // All variants must share the first one's size, because bake indexes every variant
            // with one width and height.
            if (!variants.isEmpty() && (t.w != variants.get(0).w || t.h != variants.get(0).h)) {
                logger.warning("Barding metal: chain.barding." + m + " is " + t.w + "x" + t.h
                        + ", not " + variants.get(0).w + "x" + variants.get(0).h + ", skipped");
                continue;
            }
            variants.add(t);
        }
        // Nothing is cached in this case, so the next start tries the bake again.
        if (variants.size() < MIN_VARIANTS) {
            logger.warning("Barding metal: only " + variants.size() + " chain barding textures readable as DXT5,"
                    + " chain barding stays non-metallic");
            return null;
        }
        BufferedImage baked = bake(variants);
        logger.info("Barding metal: baked " + baked.getWidth() + "x" + baked.getHeight() + " region mask from "
                + variants.size() + " chain barding textures in " + (System.currentTimeMillis() - t0) + " ms");
        // Caching failures are logged inside write and never reach the caller.
        write(baked);
        return baked;
    }

    /**
     * Best effort: a failure only means the mask is baked again next start. The image is written to a temporary
     * file first and then moved over the cache, so a partial write never becomes the cache.
     */
    private static void write(BufferedImage image) {
        try {
            File dir = CACHE.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("could not create " + dir);
            File tmp = new File(CACHE.getPath() + ".tmp");
            if (!ImageIO.write(image, "png", tmp)) throw new IOException("no PNG writer");
            // The old cache is removed first because File.renameTo may fail when the target exists
            // on some platforms.
            if (CACHE.exists() && !CACHE.delete()) throw new IOException("could not replace " + CACHE);
            if (!tmp.renameTo(CACHE)) throw new IOException("could not rename " + tmp);
        } catch (IOException ex) {
            logger.warning("Barding metal: could not cache the region mask, it is baked again next start: " + ex);
        }
    }

    /** Decoded texels, row by row from the top left; colour as floats, alpha as 0..255. */
    static final class Texels {
        /**
         * Texel (x, y) sits at index y * w + x in every array.
         */
        final int w, h;
        final float[] r, g, b;
        final int[] a;

        Texels(int w, int h) {
            this.w = w;
            this.h = h;
            r = new float[w * h];
            g = new float[w * h];
            b = new float[w * h];
            a = new int[w * h];
        }
    }

    private static Texels read(String id) throws IOException {
        ResourceUrl url = WurmClientBase.getResourceManager().getResource(id);
        // A missing resource returns null and the caller skips it, just as it skips a file that
        // decodeDds rejects.
        if (url == null || !url.exists()) return null;
        byte[] bytes;
        // Reads the whole resource into memory; try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = url.openStream()) {
            bytes = ModResources.readAll(in);
        }
        return decodeDds(bytes);
    }

    /**
     * Decodes the top mip level of a DXT5 DDS file. Returns null for other formats, odd or out-of-range sizes and
     * truncated data.
     */
    static Texels decodeDds(byte[] data) {
        // Requires at least the 128-byte header, the expected signature word at offset 0 and the
        // DXT5 FOURCC at offset 84.
        if (data.length < 128 || value(data, 0) != 0x20534444 || value(data, 84) != FOURCC_DXT5) return null;
        // The header stores the height at offset 12, before the width at offset 16.
        int h = value(data, 12), w = value(data, 16);
        // Even sizes let bake halve the texture with every 2x2 block complete.
        if (w < 8 || h < 8 || w > 4096 || h > 4096 || (w & 1) != 0 || (h & 1) != 0) return null;
        // DXT5 stores 16 bytes per 4x4 block, with sizes rounded up to whole blocks. Example:
        // 512x256 needs 128 + 128*64*16 = 131200 bytes.
        if (128 + ((w + 3) / 4) * ((h + 3) / 4) * 16 > data.length) return null;
        Texels t = new Texels(w, h);
        // Block data starts right after the 128-byte header, and the new Texels' channel arrays
        // are passed in to be filled.
        com.torlenor.mod.client.graphics.tree.LeafTextureFix.decodeLevel(
                data, 128, w, h, t.r, t.g, t.b, t.a);
        return t;
    }

    private static int value(byte[] b, int off) {
        // Little-endian: the byte at off is the lowest.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /**
     * Bakes the mask at half resolution. Per output texel: the colour spread of the 2x2 average across the
     * variants gives metal coverage, the mean difference of each texel's luma to its four neighbours gives chain
     * detail. Both are blurred and mapped through smoothsteps, and only opaque texels are measured; the rest is
     * filled in from their neighbours.
     */
    static BufferedImage bake(List<Texels> variants) {
        // The output is half the source size; 1024x1024 variants give a 512x512 mask.
        int mw = variants.get(0).w, mh = variants.get(0).h;
        int w = mw / 2, h = mh / 2;
        int n = variants.size();
        float[] spread = new float[w * h];
        float[] detail = new float[w * h];
        boolean[] input = new boolean[w * h];
        float[] mean = new float[3];
        // seen[i] holds variant i's 2x2 average colour for the current output texel.
        float[][] seen = new float[n][3];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                java.util.Arrays.fill(mean, 0f);
                float conjunction = 0f;
                int a = 0;
                for (int i = 0; i < n; i++) {
                    Texels t = variants.get(i);
                    java.util.Arrays.fill(seen[i], 0f);
                    for (int dy = 0; dy < 2; dy++)
                        for (int dx = 0; dx < 2; dx++) {
                            int sx = x * 2 + dx, sy = y * 2 + dy;
                            int s = sy * mw + sx;
                            seen[i][0] += t.r[s] * 0.25f;
                            seen[i][1] += t.g[s] * 0.25f;
                            seen[i][2] += t.b[s] * 0.25f;
                            // Alpha is the maximum over all variants and all four source texels,
                            // so one opaque source texel makes the output texel count as measured.
                            a = Math.max(a, t.a[s]);
                            // Mean luma of the four direct neighbours, clamped at the border, so
                            // an edge texel stands in for its missing neighbour.
                            float nb = (luma(t, Math.max(sx - 1, 0), sy)
                                    + luma(t, Math.min(sx + 1, mw - 1), sy)
                                    + luma(t, sx, Math.max(sy - 1, 0))
                                    + luma(t, sx, Math.min(sy + 1, mh - 1))) * 0.25f;
                            conjunction += Math.abs(luma(t, sx, sy) - nb);
                        }
                    // Running mean across variants, per channel.
                    for (int c = 0; c < 3; c++) mean[c] += seen[i][c] / n;
                }
                float var = 0f;
                for (int i = 0; i < n; i++)
                    for (int c = 0; c < 3; c++) {
                        float d = seen[i][c] - mean[c];
                        var += d * d;
                    }
                int i = y * w + x;
                // Root mean square deviation over all variants and the three channels. Example:
                // four variants whose averages differ only in red, at 0, 0, 40 and 40, have mean
                // 20 and squared sum 1600; dividing by 12 and taking the root gives about 11.5,
                // below SPREAD_LO, so there is no coverage.
                spread[i] = (float) Math.sqrt(var / (n * 3));
                // conjunction summed four texels per variant, so this is the mean contrast per
                // source texel.
                detail[i] = conjunction / (n * 4);
                input[i] = a >= 128;
            }
        // The blur runs over every texel, transparent ones included, before the opacity test
        // below.
        spread = boxBlur(spread, w, h, SPREAD_BLUR);
        detail = boxBlur(detail, w, h, DETAIL_BLUR);

        float[] cov = new float[w * h];
        float[] chain = new float[w * h];
        // Unmeasured texels keep 0 until dilate fills them. Example: a spread of 21 lies halfway
        // between 17 and 25 and maps to 0.5.
        for (int i = 0; i < w * h; i++) if (input[i]) {
            cov[i] = smoothstep(SPREAD_LO, SPREAD_HI, spread[i]);
            chain[i] = smoothstep(DETAIL_LO, DETAIL_HI, detail[i]);
        }
        // Texels more than six steps from any measured texel stay 0.
        dilate(cov, chain, input, w, h, DILATE_PASSES);

        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Red carries coverage and green carries the chain weight, each 0..255, while blue
                // is always 0; BardingMetal.atlas reads exactly these two channels.
                out.setRGB(x, y, (Math.round(cov[i] * 255f) << 16) | (Math.round(chain[i] * 255f) << 8));
            }
        return out;
    }

    private static float luma(Texels t, int x, int y) {
        int s = y * t.w + x;
        // A plain average of the three channels, with no perceptual weights.
        return (t.r[s] + t.g[s] + t.b[s]) * (1f / 3f);
    }

    private static float smoothstep(float lo, float hi, float v) {
        // Clamped to 0..1 before the cubic, so v at or below lo gives 0 and v at or above hi gives
        // 1; hi must exceed lo.
        float t = Math.max(0f, Math.min(1f, (v - lo) / (hi - lo)));
        return t * t * (3f - 2f * t);
    }

    private static float[] boxBlur(float[] src, int w, int h, int rad) {
        // Separable box blur: a horizontal pass into tmp, then a vertical pass into out, equal to
        // a square window with sides of 2*rad+1.
        float[] tmp = new float[w * h];
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float sum = 0;
                // Indexes are clamped at the borders, so texels near an edge count the border
                // value more than once.
                for (int d = -rad; d <= rad; d++) sum += src[y * w + Math.max(0, Math.min(w - 1, x + d))];
                tmp[y * w + x] = sum / (2 * rad + 1);
            }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int d = -rad; d <= rad; d++) sum += tmp[Math.max(0, Math.min(h - 1, y + d)) * w + x];
                out[y * w + x] = sum / (2 * rad + 1);
            }
        return out;
    }

    /**
     * Grows the measured values into unmeasured texels, one ring per pass, leaving the measured texels untouched.
     * The input flags are updated as texels get filled.
     */
    private static void dilate(float[] cov, float[] chain, boolean[] input,
                               int w, int h, int passes) {
        // known is a snapshot per pass: texels filled during a pass become sources only in the
        // next pass, so the fill grows exactly one ring per pass.
        boolean[] known = input.clone();
        for (int pass = 0; pass < passes; pass++) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (known[i]) continue;
                    float cs = 0f, rs = 0f;
                    int seen = 0;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int sx = x + dx, sy = y + dy;
                            // Eight-neighbourhood; only texels known at the start of the pass
                            // contribute.
                            if (sx < 0 || sy < 0 || sx >= w || sy >= h || !known[sy * w + sx]) continue;
                            cs += cov[sy * w + sx];
                            rs += chain[sy * w + sx];
                            seen++;
                        }
                    // No known neighbour yet, so a later pass may reach this texel.
                    if (seen == 0) continue;
                    cov[i] = cs / seen;
                    chain[i] = rs / seen;
                    input[i] = true;
                }
            // Copies this pass's fills into the snapshot for the next pass.
            System.arraycopy(input, 0, known, 0, known.length);
        }
    }
}
