/*
 * Every call to process first checks the pixel format and the leaf name, then hashes the bytes to
 * name a cache file. A cache hit XORs the stored diff into the caller's array. A miss is baked on
 * the calling thread when there is no URL. Otherwise one background bake runs per cache file, its
 * diff is written to disk, and its URL is queued for drainReloads, which must be called repeatedly
 * to swap finished textures in. The bake decodes mip 0, grows colour outward into the holes in
 * rings, and re-encodes only blocks with low-alpha texels. Each mip is then rebuilt from
 * alpha-weighted sums of mip 0 and re-encoded where its footprint is not fully opaque.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.terrain.BakeProgress;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ResourceTextureLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Fills the transparent texels of DXT5 tree leaf textures with colour spread
 * outward from the opaque leaves, so filtering and mip averaging blend towards
 * leaf colour instead of whatever the holes held, and rebuilds the colour
 * blocks of the mip levels from alpha-weighted averages.
 *
 * <p>Only the colour half of a block is rewritten; alpha data, block count
 * and mip chain stay as they are. Results are cached on disk, keyed by a
 * CRC32 of the source bytes, as a Deflate-compressed XOR-diff against the
 * source. A cache hit is applied in place; a miss is baked in the background
 * and the texture is then swapped in via {@code ResourceTextureLoader.reload}.
 * Errors are logged, never thrown.
 */
public final class LeafTextureFix {

    private static final Logger logger = Logger.getLogger(LeafTextureFix.class.getName());

    private static final int FOURCC_DXT5 = 0x35545844; // "DXT5" read as a little-endian int
    /**
     * Also the mip-0 threshold in encodeLevel: a mip-0 block is re-encoded only when one of its
     * texels has alpha below this.
     */
    private static final int VALID_ALPHA = 128;        // alpha at or above this counts as opaque

    /**
     * Part of every cache file name, so a file written under another value is never looked up.
     */
    private static final int CACHE_VERSION = 1;
    /**
     * Checked by applyCached before anything else; a mismatch makes it report a miss.
     */
    private static final int CACHE_MAGIC = 0x534B4C46; // "SKLF" as written by DataOutputStream

    private LeafTextureFix() {
    }

    /**
     * Backslashes become slashes, case is folded and a query suffix is cut, so
     * "Trees\Oak\Leaf.DDS?x=1" becomes "trees/oak/leaf.dds" and matches, while
     * "trees/oak/leaf_n.dds" does not.
     */
    public static boolean isLeafTexture(String name) {
        if (name == null) {
            return false;
        }
        String normalized = name.replace('\\', '/').toLowerCase(Locale.ROOT);
        int query = normalized.indexOf('?');
        if (query >= 0) {
            normalized = normalized.substring(0, query);
        }
        return (normalized.startsWith("trees/") || normalized.contains("/trees/"))
                && normalized.endsWith(".dds") && !normalized.endsWith("_n.dds");
    }

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final File CACHE_DIR =
            new File("mods" + File.separator + "skloGraphics" + File.separator
                    + "cache" + File.separator + "leaves");

    private static final String PROGRESS_KEY = "leaves";

    /** Cache files already handled this session, so rebuilds never re-run. */
    private static final Set<String> attempted =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** URLs whose background bake finished and now carry fixed data. */
    private static final ConcurrentLinkedQueue<ResourceUrl> reloads =
            new ConcurrentLinkedQueue<>();

    /**
     * Only used to log the cache directory once, on the first hit of the session.
     */
    private static final AtomicInteger cacheHits = new AtomicInteger();

    /**
     * Created lazily by executor(); volatile because bakes are queued from whatever thread calls
     * process.
     */
    private static volatile ExecutorService executor;

    /**
     * Fixes a DXT5 leaf texture in place, from the disk cache or by baking.
     * Never throws.
     *
     * @param url             the resource URL being loaded, or null to bake
     *                        on the calling thread
     * @param name            texture name, used for the leaf test and warnings
     * @param data            raw compressed blocks of all mip levels (DXT5 only)
     * @param width           mip-0 width in pixels
     * @param height          mip-0 height in pixels
     * @param mipLevels       number of mip levels present in {@code data}
     * @param pixelFormatFlag FourCC of the texture; only DXT5 is handled
     */
    public static void process(ResourceUrl url, String name, byte[] data, int width,
                               int height, int mipLevels, int pixelFormatFlag) {
        // Anything that is not DXT5, is empty-sized or is not a leaf name returns with data
        // untouched and no cache work.
        if (pixelFormatFlag != FOURCC_DXT5 || data == null
                || width <= 0 || height <= 0 || !isLeafTexture(name)) {
            return;
        }
        try {
            // A mipLevels of zero or less is treated as one level.
            int mips = Math.max(1, mipLevels);
            // levelOffset at level == mips is the size of the whole chain, e.g. 64x64 with 3 mips:
            // 4096 + 1024 + 256 = 5376 bytes; longer arrays are accepted and the extra bytes are
            // never rewritten.
            if (data.length < levelOffset(width, height, mips)) {
                logger.warning("LeafTextureFix: " + name
                        + " is shorter than its mip chain, left untouched");
                return;
            }

            // The key covers every byte and the length, so any change to the source picks a
            // different file instead of applying an old diff to it.
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            File cacheFile = cacheFile(name, crc.getValue(), data.length);

            // A cached diff is applied in place right away.
            if (cacheFile.isFile() && applyCached(cacheFile, data)) {
                if (cacheHits.incrementAndGet() == 1) {
                    logger.info("LeafTextureFix: using cached leaf textures from "
                            + CACHE_DIR.getPath());
                }
                return;
            }

            // A null URL takes the synchronous path even when a background bake for the same file
            // is already running.
            if (url == null) {
                /* Caller without a ResourceUrl cannot be reloaded; take the
                   slow path on this thread. The cache write ships the result
                   to the next session. */
                bake(name, data, width, height, mips, cacheFile);
                return;
            }

            /* Miss: one background bake per cache file this session. The
               caller keeps the vanilla bytes for now. */
            if (!attempted.add(cacheFile.getName())) {
                // The name stays in the set even if the bake fails, so a failed texture is not
                // retried until the next session.
                return;
            }

            // The task works only on copies, so the caller can keep and upload its own array while
            // the bake runs.
            final byte[] original = data.clone();
            final String textureName = name;
            final ResourceUrl reloadUrl = url;
            final int w = width;
            final int h = height;
            final int levels = mips;
            // Every queued bake adds one unit of work here, and the task's finally block calls
            // stepDone once, so each unit is closed even on failure.
            BakeProgress.begin(PROGRESS_KEY, "Preparing tree textures",
                    "Tree textures ready",
                    "One-time step, saved for next time - you can keep "
                    + "playing meanwhile.", 1, 400L);
            BakeProgress.addWork(PROGRESS_KEY, 1);
            executor().execute(new Runnable() {
                @Override public void run() {
                    try {
                        byte[] fixed = original.clone();
                        // A null cache file makes bake skip its own clone and write; the cache is
                        // written right after, from the untouched copy.
                        bake(textureName, fixed, w, h, levels, null);
                        // Diff against the unmodified copy.
                        writeCache(cacheFile, original, fixed);
                        // Queued only after writeCache returns, so a failed write never triggers a
                        // reload.
                        reloads.add(reloadUrl);
                    } catch (Throwable t) {
                        logger.warning("LeafTextureFix: background bake failed on "
                                + textureName + ": " + t);
                    } finally {
                        BakeProgress.stepDone(PROGRESS_KEY, shortName(textureName));
                    }
                }
            });
        } catch (Throwable t) {
            logger.warning("LeafTextureFix: failed on " + name + ", left untouched: " + t);
        }
    }

    /**
     * Reloads textures whose background bake finished, at most two per call.
     */
    public static void drainReloads() {
        ResourceUrl url;
        // The budget of two spreads a burst of finished bakes over several calls; the rest stay
        // queued for later calls.
        int budget = 2;
        while (budget-- > 0 && (url = reloads.poll()) != null) {
            try {
                ResourceTextureLoader.reload(url, url);
            } catch (Throwable t) {
                logger.warning("LeafTextureFix: could not swap in the fixed texture for "
                        + url + ": " + t);
            }
        }
    }

    // ------------------------------------------------------------------
    // The bake itself

    private static void bake(String name, byte[] data, int width, int height,
                             int mipLevels, File cacheFile) throws IOException {
        // Elapsed time feeds only the log line.
        long start = System.nanoTime();

        // The original is only needed when a cache diff is to be written.
        byte[] original = cacheFile == null ? null : data.clone();
        // rebuild edits data in place and returns the count of colour blocks re-encoded across all
        // levels.
        int rewritten = rebuild(data, width, height, mipLevels);

        // The background path passes null here and writes the cache itself.
        if (cacheFile != null) {
            writeCache(cacheFile, original, data);
        }
        logger.info("LeafTextureFix: " + name + " " + width + "x" + height + ", "
                + mipLevels + " mips, " + rewritten + " colour blocks rebuilt in "
                + (System.nanoTime() - start) / 1_000_000L + " ms, cached");
    }

    /**
     * Synchronized so that two first callers cannot each create a pool. The worker count is cores
     * / 3, held to 1..3: 4 cores give 1, 8 give 2, 16 give 3.
     */
    private static synchronized ExecutorService executor() {
        if (executor == null) {
            // A third of the cores, one to three workers, minimum priority daemons.
            int threads = Math.max(1, Math.min(3,
                    Runtime.getRuntime().availableProcessors() / 3));
            executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
                // Only read and written inside the synchronized newThread, so thread numbers stay
                // unique.
                private int n;
                @Override public synchronized Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "SkloGraphics-LeafBake-" + (++n));
                    // Daemon threads let the JVM exit while a bake is still running.
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });
        }
        return executor;
    }

    /** Last two path segments, for the progress display. */
    private static String shortName(String name) {
        String n = name.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        int prev = slash > 0 ? n.lastIndexOf('/', slash - 1) : -1;
        return prev >= 0 ? n.substring(prev + 1) : n;
    }

    // ------------------------------------------------------------------
    // Cache: a Deflate-compressed XOR-diff of the source against the fix

    private static File cacheFile(String name, long crc, int length) {
        String key = name.replace('\\', '/').toLowerCase(Locale.ROOT);
        int query = key.indexOf('?');
        if (query >= 0) {
            key = key.substring(0, query);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Any other character, slashes included, becomes an underscore. Two distinct names can
            // therefore share a key, but the CRC and length parts still differ when the bytes
            // differ.
            sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' ? c : '_');
        }
        sb.append('-').append(Long.toHexString(crc))
          .append('-').append(Integer.toHexString(length))
          .append("-v").append(CACHE_VERSION).append(".bin");
        return new File(CACHE_DIR, sb.toString());
    }

    /** XORs the cached diff into {@code data}; false means rebuild instead. */
    private static boolean applyCached(File cacheFile, byte[] data) {
        try {
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(cacheFile)));
            InflaterInputStream z = new InflaterInputStream(in);
            try {
                if (in.readInt() != CACHE_MAGIC || in.readInt() != data.length) {
                    return false;
                }
                // Allocated only after the stored length matches, so the array is exactly the
                // diff's size.
                byte[] diff = new byte[data.length];
                // An inflater read may return fewer bytes than asked, so the loop runs until the
                // buffer is full.
                for (int read = 0; read < diff.length; ) {
                    int n = z.read(diff, read, diff.length - read);
                    // End of stream before the buffer is full means a truncated file; data is not
                    // touched in that case.
                    if (n < 0) {
                        return false;
                    }
                    read += n;
                }
                // Since the diff is fixed ^ original and data equals the original, XOR restores
                // the fix, e.g. original 0x3C, fixed 0x5A, diff 0x66, and 0x3C ^ 0x66 = 0x5A.
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= diff[i];
                }
                return true;
            } finally {
                z.close();
            }
        } catch (IOException e) {
            logger.warning("LeafTextureFix: unreadable cache file "
                    + cacheFile.getName() + ", rebaking: " + e);
            return false;
        }
    }

    private static void writeCache(File cacheFile, byte[] original, byte[] fixed)
            throws IOException {
        // The directory is created on the first write; failing to create it throws and so skips
        // the reload.
        if (!CACHE_DIR.isDirectory() && !CACHE_DIR.mkdirs()) {
            throw new IOException("cannot create " + CACHE_DIR.getPath());
        }
        // Untouched blocks and every alpha half XOR to zero bytes, which is why the diff
        // compresses far smaller than the texture.
        byte[] diff = new byte[fixed.length];
        for (int i = 0; i < fixed.length; i++) {
            diff[i] = (byte) (fixed[i] ^ original[i]);
        }
        // Writing to a .tmp file first means a partly written file never carries the name process
        // looks for.
        File tmp = new File(cacheFile.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp)));
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            out.writeInt(CACHE_MAGIC);
            out.writeInt(fixed.length);
            DeflaterOutputStream z = new DeflaterOutputStream(out,
                    deflater);
            z.write(diff);
            // finish emits the end of the Deflate stream into out before out is closed.
            z.finish();
        } finally {
            deflater.end();
            out.close();
        }
        // renameTo can fail when the target already exists, so an existing file is deleted first.
        if (cacheFile.exists() && !cacheFile.delete()) {
            throw new IOException("cannot replace " + cacheFile.getName());
        }
        if (!tmp.renameTo(cacheFile)) {
            throw new IOException("cannot rename " + tmp.getName());
        }
    }

    // ------------------------------------------------------------------
    // Recolouring transparent hole pixels

    private static int rebuild(byte[] data, int width, int height, int mipLevels) {
        // All working arrays are sized for mip 0; r, g and b hold decoded colour and are
        // overwritten in the holes.
        int pixels = width * height;
        float[] r = new float[pixels];
        float[] g = new float[pixels];
        float[] b = new float[pixels];
        int[] a = new int[pixels];
        decodeLevel(data, 0, width, height, r, g, b, a);

        boolean[] hasColor = new boolean[pixels];
        int[] frontier = new int[pixels];
        int frontierSize = 0;
        int opaque = 0;
        // Texels with alpha at or above VALID_ALPHA are the colour sources; all others are holes.
        for (int i = 0; i < pixels; i++) {
            if (a[i] >= VALID_ALPHA) {
                hasColor[i] = true;
                opaque++;
            }
        }
        if (opaque == 0 || opaque == pixels) {
            return 0; // a fully empty or fully solid atlas has no colour source/hole to fill
        }
        // Seed the fill one ring into the holes.
        for (int i = 0; i < pixels; i++) {
            // The first wave is every hole texel with at least one opaque texel among its eight
            // neighbours.
            if (!hasColor[i]
                    && hasFilledNeighbour(hasColor, i % width, i / width, width, height)) {
                frontier[frontierSize++] = i;
            }
        }

        // Marks texels already placed in a wave, so a hole touched by several filled texels enters
        // the next wave only once.
        boolean[] queued = new boolean[pixels];
        for (int i = 0; i < frontierSize; i++) {
            queued[frontier[i]] = true;
        }
        int[] nextFrontier = new int[pixels];
        float[] pendingR = new float[pixels];
        float[] pendingG = new float[pixels];
        float[] pendingB = new float[pixels];
        // Each wave averages the colours of already filled neighbours, e.g. a hole beside
        // (200,0,0) and (100,0,0) gets (150,0,0). Every frontier texel touches a filled one, so
        // count is never zero. The loop ends when every texel has colour, because the grid is
        // connected and opaque > 0.
        while (frontierSize > 0) {
            for (int i = 0; i < frontierSize; i++) {
                int index = frontier[i];
                int x = index % width;
                int y = index / width;
                float sumR = 0.0f;
                float sumG = 0.0f;
                float sumB = 0.0f;
                int count = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    int sy = y + oy;
                    if (sy < 0 || sy >= height) {
                        continue;
                    }
                    for (int ox = -1; ox <= 1; ox++) {
                        int sx = x + ox;
                        if ((ox != 0 || oy != 0) && sx >= 0 && sx < width
                                && hasColor[sy * width + sx]) {
                            int source = sy * width + sx;
                            sumR += r[source];
                            sumG += g[source];
                            sumB += b[source];
                            count++;
                        }
                    }
                }
                /* Snapshot the whole frontier before writing it back, so a
                   wave samples only texels filled before it. */
                pendingR[i] = sumR / count;
                pendingG[i] = sumG / count;
                pendingB[i] = sumB / count;
            }

            // The write-back below happens before the neighbour scan, so texels filled in this
            // wave are not picked again.
            int nextSize = 0;
            for (int i = 0; i < frontierSize; i++) {
                int index = frontier[i];
                r[index] = pendingR[i];
                g[index] = pendingG[i];
                b[index] = pendingB[i];
                hasColor[index] = true;
            }
            // Uncoloured, unqueued neighbours of this wave form the next ring.
            for (int i = 0; i < frontierSize; i++) {
                int index = frontier[i];
                int x = index % width;
                int y = index / width;
                for (int oy = -1; oy <= 1; oy++) {
                    int sy = y + oy;
                    if (sy < 0 || sy >= height) {
                        continue;
                    }
                    for (int ox = -1; ox <= 1; ox++) {
                        int sx = x + ox;
                        if (sx < 0 || sx >= width) {
                            continue;
                        }
                        int source = sy * width + sx;
                        if (!hasColor[source] && !queued[source]) {
                            queued[source] = true;
                            nextFrontier[nextSize++] = source;
                        }
                    }
                }
            }
            // Swapping the two buffers reuses them instead of allocating a frontier per wave.
            int[] swap = frontier; frontier = nextFrontier; nextFrontier = swap;
            frontierSize = nextSize;
        }

        int rewritten = 0;
        // Blocks whose texels all reach VALID_ALPHA keep their original colour bytes; the others
        // get the filled colours in their holes.
        rewritten += encodeLevel(data, levelOffset(width, height, 0),
                width, height, r, g, b, a, VALID_ALPHA);

        /* Mips: alpha-weighted 2x2 box filter. Each texel is weighted by its
           alpha, with a floor of 1/64 so transparent texels still count; the
           lowest alpha of the children decides which blocks are re-encoded. */
        float[] sr = new float[pixels];
        float[] sg = new float[pixels];
        float[] sb = new float[pixels];
        float[] sa = new float[pixels];
        int[] minAlpha = new int[pixels];
        for (int i = 0; i < pixels; i++) {
            // Alpha 255 weighs 1.0, alpha 64 about 0.25, and alpha 0 the floor of 0.015625. A
            // block with one opaque r=200 and three filled holes at r=100 therefore averages to
            // about 195.5 rather than 125.
            float weight = Math.max(a[i] / 255.0f, 1.0f / 64.0f);
            sr[i] = r[i] * weight;
            sg[i] = g[i] * weight;
            sb[i] = b[i] * weight;
            sa[i] = weight;
            // Mip alpha is taken from mip 0 as a running minimum, not decoded from each level's
            // own alpha.
            minAlpha[i] = a[i];
        }

        int levelWidth = width;
        int levelHeight = height;
        for (int level = 1; level < mipLevels; level++) {
            // Sizes halve with a floor of 1, matching levelOffset, so writes land on the same
            // blocks the chain length check covered.
            int nextWidth = Math.max(1, levelWidth / 2);
            int nextHeight = Math.max(1, levelHeight / 2);
            int nextPixels = nextWidth * nextHeight;
            float[] nextSr = new float[nextPixels];
            float[] nextSg = new float[nextPixels];
            float[] nextSb = new float[nextPixels];
            float[] nextSa = new float[nextPixels];
            int[] nextAlpha = new int[nextPixels];

            for (int y = 0; y < nextHeight; y++) {
                for (int x = 0; x < nextWidth; x++) {
                    float premultR = 0.0f;
                    float premultG = 0.0f;
                    float premultB = 0.0f;
                    float weight = 0.0f;
                    // Starts at the highest alpha so the first child sets it.
                    int min = 255;
                    for (int oy = 0; oy < 2; oy++) {
                        // The clamp lets a 1-wide or 1-high level read the same texel twice; e.g.
                        // from 1x4 to 1x2, column 0 is summed twice per output texel.
                        int sy = Math.min(levelHeight - 1, y * 2 + oy);
                        for (int ox = 0; ox < 2; ox++) {
                            int sx = Math.min(levelWidth - 1, x * 2 + ox);
                            int si = sy * levelWidth + sx;
                            premultR += sr[si];
                            premultG += sg[si];
                            premultB += sb[si];
                            weight += sa[si];
                            min = Math.min(min, minAlpha[si]);
                        }
                    }
                    int ni = y * nextWidth + x;
                    // Sums are kept unnormalised, so each level holds weighted totals of every
                    // mip-0 texel under it; dividing later gives their weighted mean.
                    nextSr[ni] = premultR;
                    nextSg[ni] = premultG;
                    nextSb[ni] = premultB;
                    nextSa[ni] = weight;
                    nextAlpha[ni] = min;
                }
            }

            sr = nextSr;
            sg = nextSg;
            sb = nextSb;
            sa = nextSa;
            minAlpha = nextAlpha;
            levelWidth = nextWidth;
            levelHeight = nextHeight;

            float[] outR = new float[nextPixels];
            float[] outG = new float[nextPixels];
            float[] outB = new float[nextPixels];
            for (int i = 0; i < nextPixels; i++) {
                // sa is at least 4 × 1/64 per step, so the division never hits zero.
                outR[i] = sr[i] / sa[i];
                outG[i] = sg[i] / sa[i];
                outB[i] = sb[i] / sa[i];
            }
            // A threshold of 255 re-encodes any mip block covering a texel that was not fully
            // opaque in mip 0; fully opaque blocks keep their bytes.
            rewritten += encodeLevel(data, levelOffset(width, height, level),
                    levelWidth, levelHeight, outR, outG, outB, minAlpha, 255);
        }
        return rewritten;
    }

    /**
     * Checks the 3x3 neighbourhood including the centre; rebuild calls it only for unfilled
     * texels, so only the eight neighbours matter.
     */
    private static boolean hasFilledNeighbour(boolean[] filled, int x, int y, int w, int h) {
        for (int oy = -1; oy <= 1; oy++) {
            int sy = y + oy;
            if (sy < 0 || sy >= h) {
                continue;
            }
            for (int ox = -1; ox <= 1; ox++) {
                int sx = x + ox;
                if (sx >= 0 && sx < w && filled[sy * w + sx]) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // DXT5 block layout (16 bytes each): alpha0, alpha1, 6 bytes of 3-bit
    // alpha indices, c0, c1 (RGB565), 4 bytes of 2-bit colour indices.

    private static int levelOffset(int width, int height, int level) {
        // Sums the byte sizes of all levels before the given one, e.g. 64x64 at level 2 is
        // 16·16·16 + 8·8·16 = 5120.
        int offset = 0;
        int w = width;
        int h = height;
        for (int i = 0; i < level; i++) {
            offset += blocks(w) * blocks(h) * 16;
            w = Math.max(1, w / 2);
            h = Math.max(1, h / 2);
        }
        return offset;
    }

    private static int blocks(int size) {
        // Rounds up to whole 4-texel blocks, with at least one, so sizes 1 to 4 take 1 block and 5
        // takes 2.
        return Math.max(1, (size + 3) / 4);
    }

    /** Decodes one compressed level into clean r/g/b and raw alpha 0..255. */
    public static void decodeLevel(byte[] data, int offset, int width, int height,
                                   float[] r, float[] g, float[] b, int[] a) {
        // Texels of partial edge blocks beyond width or height are dropped, so the arrays need
        // only width × height entries.
        int bw = blocks(width);
        int bh = blocks(height);
        int[] alut = new int[8];
        float[][] palette = new float[4][3];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                int block = offset + (by * bw + bx) * 16;
                int alpha0 = data[block] & 0xff;
                int alpha1 = data[block + 1] & 0xff;
                alut[0] = alpha0;
                alut[1] = alpha1;
                // With alpha0 > alpha1 there are six blends between them, e.g. 255 and 0 give 218
                // next. Otherwise there are four blends plus fixed 0 and 255.
                if (alpha0 > alpha1) {
                    for (int i = 1; i < 7; i++) {
                        alut[i + 1] = ((7 - i) * alpha0 + i * alpha1) / 7;
                    }
                } else {
                    for (int i = 1; i < 5; i++) {
                        alut[i + 1] = ((5 - i) * alpha0 + i * alpha1) / 5;
                    }
                    alut[6] = 0;
                    alut[7] = 255;
                }
                long alphaBits = 0;
                for (int i = 0; i < 6; i++) {
                    // The six index bytes form a 48-bit little-endian value with three bits per
                    // texel, texel p at bit 3p.
                    alphaBits |= (long) (data[block + 2 + i] & 0xff) << (8 * i);
                }
                // Endpoints are little-endian RGB565 shorts at bytes 8..11.
                int c0 = (data[block + 8] & 0xff) | ((data[block + 9] & 0xff) << 8);
                int c1 = (data[block + 10] & 0xff) | ((data[block + 11] & 0xff) << 8);
                palette(c0, c1, palette);
                int colorBits = (data[block + 12] & 0xff)
                        | ((data[block + 13] & 0xff) << 8)
                        | ((data[block + 14] & 0xff) << 16)
                        | ((data[block + 15] & 0xff) << 24);
                for (int p = 0; p < 16; p++) {
                    // Texels are row-major within the block: p & 3 is the column and p >> 2 the
                    // row.
                    int x = bx * 4 + (p & 3);
                    int y = by * 4 + (p >> 2);
                    if (x >= width || y >= height) {
                        continue; // texel outside a partial edge block
                    }
                    int pixel = y * width + x;
                    a[pixel] = alut[(int) (alphaBits >>> (3 * p) & 0x7)];
                    // Two bits per texel, texel p at bit 2p of the little-endian index word.
                    float[] color = palette[(colorBits >>> (2 * p)) & 0x3];
                    r[pixel] = color[0];
                    g[pixel] = color[1];
                    b[pixel] = color[2];
                }
            }
        }
    }

    /**
     * Always builds four colours: both endpoints, then the points one third and two thirds of the
     * way from colour0 to colour1.
     */
    private static void palette(int c0, int c1, float[][] out) {
        expand(c0, out[0]);
        expand(c1, out[1]);
        for (int i = 0; i < 3; i++) {
            out[2][i] = (2 * out[0][i] + out[1][i]) / 3.0f;
            out[3][i] = (out[0][i] + 2 * out[1][i]) / 3.0f;
        }
    }

    /**
     * Bit replication maps the ends of each range to 0 and 255: 5-bit 31 gives 248 | 7 = 255, 16
     * gives 132, and 6-bit 63 gives 255.
     */
    private static void expand(int c, float[] out) {
        int r5 = (c >> 11) & 0x1f;
        int g6 = (c >> 5) & 0x3f;
        int b5 = c & 0x1f;
        out[0] = (r5 << 3) | (r5 >> 2);
        out[1] = (g6 << 2) | (g6 >> 4);
        out[2] = (b5 << 3) | (b5 >> 2);
    }

    /**
     * Writes only the colour half of qualifying blocks and returns how many it rewrote; a is read
     * only for the threshold test.
     */
    private static int encodeLevel(byte[] data, int offset, int width, int height,
                                   float[] r, float[] g, float[] b, int[] a, int threshold) {
        int bw = blocks(width);
        int bh = blocks(height);
        int changed = 0;
        float[][] texels = new float[16][3];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                /* Only blocks with a texel below the threshold are re-encoded;
                   all others keep their original bytes. */
                boolean altered = false;
                for (int p = 0; p < 16; p++) {
                    // Positions past the edge of a partial block repeat the last column or row, so
                    // the encoder sees real colours there.
                    int x = Math.min(width - 1, bx * 4 + (p & 3));
                    int y = Math.min(height - 1, by * 4 + (p >> 2));
                    int i = y * width + x;
                    texels[p][0] = r[i];
                    texels[p][1] = g[i];
                    texels[p][2] = b[i];
                    altered |= a[i] < threshold;
                }
                if (!altered) {
                    continue;
                }
                // The +8 skips the alpha half, which keeps its original bytes.
                encodeColorBlock(texels, data, offset + (by * bw + bx) * 16 + 8);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Writes the colour endpoints (c0 >= c1, i.e. 4-colour mode) and indices
     * of one 16-texel block at {@code out[o]}. Endpoints come from the
     * principal axis of the block's colours, inset slightly, followed by one
     * least-squares refinement; the better of the two fits is kept.
     */
    private static void encodeColorBlock(float[][] texels, byte[] out, int o) {
        // The mean and covariance of the 16 colours feed the search for the axis they spread along
        // most.
        float meanR = 0.0f, meanG = 0.0f, meanB = 0.0f;
        for (float[] t : texels) {
            meanR += t[0];
            meanG += t[1];
            meanB += t[2];
        }
        meanR /= 16.0f;
        meanG /= 16.0f;
        meanB /= 16.0f;

        float xx = 0, xy = 0, xz = 0, yy = 0, yz = 0, zz = 0;
        for (float[] t : texels) {
            float dr = t[0] - meanR;
            float dg = t[1] - meanG;
            float db = t[2] - meanB;
            xx += dr * dr;
            xy += dr * dg;
            xz += dr * db;
            yy += dg * dg;
            yz += dg * db;
            zz += db * db;
        }

        // Eight power iterations from the grey diagonal; a flat block has zero covariance and
        // breaks out, keeping the start vector.
        float vr = 0.577f, vg = 0.577f, vb = 0.577f;
        for (int iteration = 0; iteration < 8; iteration++) {
            float nr = xx * vr + xy * vg + xz * vb;
            float ng = xy * vr + yy * vg + yz * vb;
            float nb = xz * vr + yz * vg + zz * vb;
            float length = (float) Math.sqrt(nr * nr + ng * ng + nb * nb);
            if (length < 1.0e-6f) {
                break;
            }
            vr = nr / length;
            vg = ng / length;
            vb = nb / length;
        }

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float[] t : texels) {
            float value = (t[0] - meanR) * vr + (t[1] - meanG) * vg + (t[2] - meanB) * vb;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // Pulls each end in by 1/32 of the projected range, e.g. a range of 0..64 becomes 2..62.
        float inset = (max - min) / 32.0f;
        min += inset;
        max -= inset;
        // end0 sits at the high end of the axis and end1 at the low end.
        float[] end0 = {meanR + vr * max, meanG + vg * max, meanB + vb * max};
        float[] end1 = {meanR + vr * min, meanG + vg * min, meanB + vb * min};

        int[] bestIdx = new int[16];
        int bestC0 = 0;
        int bestC1 = 0;
        float bestError = Float.MAX_VALUE;
        // Pass 0 fits the axis endpoints. Pass 1 fits endpoints refined from pass 0's indices. The
        // lower total error wins, and ties keep pass 0.
        for (int pass = 0; pass < 2; pass++) {
            int c0 = pack565(end0);
            int c1 = pack565(end1);
            // Ordering the packed values so c0 >= c1 keeps the block in the four-colour order the
            // Javadoc describes.
            if (c0 < c1) {
                int tmp = c0;
                c0 = c1;
                c1 = tmp;
            }
            int[] idx = new int[16];
            // Returns the summed squared RGB error of the nearest palette colours and fills idx.
            float error = assign(texels, c0, c1, idx);
            if (error < bestError) {
                bestError = error;
                bestC0 = c0;
                bestC1 = c1;
                System.arraycopy(idx, 0, bestIdx, 0, 16);
            }
            // On success leastSquares overwrites end0 and end1 for the second pass; a degenerate
            // system ends the search with pass 0's result.
            if (pass == 0 && !leastSquares(texels, idx, end0, end1)) {
                break;
            }
        }

        // Endpoints and the index word are stored little-endian, matching how decodeLevel reads
        // them.
        out[o] = (byte) (bestC0 & 0xff);
        out[o + 1] = (byte) (bestC0 >> 8);
        out[o + 2] = (byte) (bestC1 & 0xff);
        out[o + 3] = (byte) (bestC1 >> 8);
        int indices = 0;
        for (int p = 0; p < 16; p++) {
            // When both endpoints pack to the same value, every index is written as 0, so all
            // texels take colour0.
            indices |= (bestC0 == bestC1 ? 0 : bestIdx[p]) << (2 * p);
        }
        out[o + 4] = (byte) indices;
        out[o + 5] = (byte) (indices >>> 8);
        out[o + 6] = (byte) (indices >>> 16);
        out[o + 7] = (byte) (indices >>> 24);
    }

    /** Picks the nearest of the four block colours for each texel. */
    private static float assign(float[][] texels, int c0, int c1, int[] idx) {
        float[][] palette = new float[4][3];
        palette(c0, c1, palette);
        float total = 0.0f;
        for (int p = 0; p < 16; p++) {
            float best = Float.MAX_VALUE;
            int bestIndex = 0;
            for (int c = 0; c < 4; c++) {
                float dr = texels[p][0] - palette[c][0];
                float dg = texels[p][1] - palette[c][1];
                float db = texels[p][2] - palette[c][2];
                float distance = dr * dr + dg * dg + db * db;
                if (distance < best) {
                    best = distance;
                    bestIndex = c;
                }
            }
            idx[p] = bestIndex;
            total += best;
        }
        return total;
    }

    /**
     * Optimal colour0/colour1 for the current index assignment, via the
     * closed-form 2x2 solve (Cramer's rule).
     *
     * @return false when the system is degenerate and the caller should keep
     *         its current endpoints
     */
    private static boolean leastSquares(float[][] texels, int[] idx, float[] end0, float[] end1) {
        // Share of colour0 for each index: index 0 is pure colour0, 1 pure colour1, 2 two thirds
        // colour0, and 3 one third.
        float[] weight0 = {1.0f, 0.0f, 2.0f / 3.0f, 1.0f / 3.0f};
        float q00 = 0.0f, q10 = 0.0f, q11 = 0.0f;
        float[] t0 = new float[3];
        float[] t1 = new float[3];
        for (int p = 0; p < 16; p++) {
            float a0 = weight0[idx[p]];
            float a1 = 1.0f - a0;
            q00 += a0 * a0;
            q10 += a0 * a1;
            q11 += a1 * a1;
            for (int c = 0; c < 3; c++) {
                t0[c] += a0 * texels[p][c];
                t1[c] += a1 * texels[p][c];
            }
        }
        // The determinant is zero when every texel uses one weight, e.g. all index 0 gives q00 =
        // 16 and q10 = q11 = 0.
        float det = q00 * q11 - q10 * q10;
        if (Math.abs(det) < 1.0e-6f) {
            return false;
        }
        for (int channel = 0; channel < 3; channel++) {
            // Cramer's rule on the normal equations, solved separately for each channel.
            end0[channel] = (t0[channel] * q11 - t1[channel] * q10) / det;
            end1[channel] = (t1[channel] * q00 - t0[channel] * q10) / det;
        }
        return true;
    }

    private static int pack565(float[] c) {
        // Each channel is scaled to 5 or 6 bits and rounded, e.g. 128 red gives round(15.56) = 16,
        // and white packs to 0xFFFF.
        int r = Math.round(clamp(c[0]) * 31.0f / 255.0f);
        int g = Math.round(clamp(c[1]) * 63.0f / 255.0f);
        int b = Math.round(clamp(c[2]) * 31.0f / 255.0f);
        return (r << 11) | (g << 5) | b;
    }

    private static float clamp(float value) {
        // Needed because least-squares endpoints can land outside 0..255.
        return value < 0.0f ? 0.0f : (value > 255.0f ? 255.0f : value);
    }
}
