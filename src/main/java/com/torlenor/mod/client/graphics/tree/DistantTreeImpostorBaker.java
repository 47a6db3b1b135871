/*
 * Bakes the distant-tree impostor atlases for the current season. tick runs at the start of every
 * lighting pass: it reads the season's tree map back from GL once and hands it to a worker thread.
 * The worker either loads a matching bake from the disk cache or bakes afresh. A bake rebuilds each
 * tree type's crown as the intersection of two crossed extrusions of its tree-map picture, marches
 * that volume from VIEWS directions around the tree into an albedo, a normal and a light atlas (one
 * row per tree type, one column per view), measures a crop rectangle per type, and fills a small
 * light volume per type with the crown's visibility toward eight ring lights, the sky above and the
 * ambient sky, which TreeCanopy samples for 3D canopy lighting. The next tick uploads the result,
 * bumps the generation so built cards are rebuilt, and ForestShadows gets the albedo atlas to
 * measure crown shapes. The view helpers map a viewer direction and a tree's yaw to an atlas
 * column for the CPU and GPU card paths.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.shadow.ForestShadows;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.RawTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.Tiles;
import com.torrodex.mesh.TreeData;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.lwjgl.opengl.EXTTextureCompressionS3TC;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Bakes and holds the per-season impostor atlases of the distant trees.
 */
public final class DistantTreeImpostorBaker {

    private static final Logger logger = Logger.getLogger(DistantTreeImpostorBaker.class.getName());

    /** Baked view columns per tree type, from impostorViews held to 4..32. */
    public static final int VIEWS = Math.max(4, Math.min(32, SkloGraphics.impostorViews));
    /** Views per radian: an angle times this gives a view coordinate. */
    public static final float VIEW_INV_STEP = (float) (VIEWS / (2.0 * Math.PI));

    /** Atlas rows: one per TreeType ordinal, padded to a power of two. */
    private static final int ROWS = 16;
    /** Albedo tile edge in texels. */
    private static final int TILE = 128;
    /** Normal and light tile edge: full or half resolution. */
    private static final int MAP_TILE = SkloGraphics.impostorFullResMaps ? TILE : TILE / 2;
    /** Light volume cells per axis and per type, the layout TreeCanopy samples. */
    private static final int VOL = 16;
    private static final int VOL_WIDTH = VOL * VOL * 3;
    private static final int RING = 8;
    /** The ring lights stand 30 degrees above the horizon. */
    private static final float RING_ELEVATION_SINE = 0.5f;

    /** March steps per view ray and the crown's extinction per unit of half-width. */
    private static final int STEPS = 64;
    private static final float SIGMA = 12f;
    private static final float RAY_HALF = (float) Math.sqrt(2.0);

    private static final int CACHE_MAGIC = 0x534B4C49; // "SKLI"
    private static final int CACHE_VERSION = 1;
    private static final File CACHE_DIR = new File("mods" + File.separator + "skloGraphics" + File.separator
            + "cache" + File.separator + "impostors");
    /** Ticks to wait for the season's tree map before logging that it is missing. */
    private static final int SOURCE_WAIT_TICKS = 600;

    /** One season's uploaded bake. */
    private static final class Atlas {
        Texture albedo;
        Texture normal;
        Texture light;
        int volume;
        float[][] crops;
    }

    /** A finished bake or cache load, waiting for the render thread to upload it. */
    private static final class Baked {
        SeasonManager.Season season;
        byte[] albedo;
        byte[] normal;
        byte[] light;
        byte[] volume;
        float[][] crops;
        boolean forced;
    }

    private static final Atlas[] atlases = new Atlas[SeasonManager.Season.values().length];
    /** The atlas of the season in use, or null until it is uploaded. */
    private static volatile Atlas current;
    private static volatile Baked pending;
    /** A worker is loading or baking. */
    private static volatile boolean working;
    /** A worker is baking (not just loading the cache); drives the banner. */
    private static volatile boolean baking;
    private static volatile String item = "";
    private static volatile float fraction;
    private static volatile int generation;
    private static volatile boolean forceNext;
    /** Set when a bake failed; no new bake starts until forceRebake. */
    private static volatile boolean bakeFailed;
    /** Set when a GL step failed; the baker stays off for the session. */
    private static boolean failed;
    private static int sourceWaitTicks;

    private DistantTreeImpostorBaker() {
    }

    /**
     * Advances the baker: uploads a finished bake and starts the next one when the current season
     * has none. Runs on the render thread at the start of each lighting pass.
     */
    public static void tick(World world) {
        if (failed || world == null) {
            return;
        }
        try {
            Baked done = pending;
            if (done != null) {
                pending = null;
                upload(done);
            }
            SeasonManager.Season season = world.getSeasonManager().getSeason();
            Atlas atlas = atlases[season.ordinal()];
            current = atlas;
            if (!working && !bakeFailed && (atlas == null || forceNext)) {
                start(world, season);
            }
        } catch (Throwable t) {
            failed = true;
            current = null;
            logger.severe("DistantTreeImpostorBaker: disabled, distant trees keep the plain tree atlas: " + t);
        }
    }

    /**
     * Drops every cached bake and bakes the current season again on the next tick. The old atlas
     * stays in use until the new one is uploaded; other seasons bake again when they come.
     */
    public static void forceRebake(World world) {
        File[] files = CACHE_DIR.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".bin") && !f.delete()) {
                    logger.warning("DistantTreeImpostorBaker: could not delete " + f.getPath());
                }
            }
        }
        bakeFailed = false;
        forceNext = true;
        logger.info("DistantTreeImpostorBaker: rebake requested" + (world == null ? ", waiting for a world" : ""));
    }

    public static boolean isReady() {
        return current != null;
    }

    public static boolean isBaking() {
        return baking;
    }

    /** What is being baked, such as "Chestnut - autumn". */
    public static String bakeItem() {
        return item;
    }

    public static float bakeFraction() {
        return fraction;
    }

    /** Changes whenever a new bake is uploaded. */
    public static int generation() {
        return generation;
    }

    public static Texture getAlbedoTexture(SeasonManager.Season season) {
        Atlas a = atlasFor(season);
        return a != null ? a.albedo : null;
    }

    public static Texture getNormalTexture(SeasonManager.Season season) {
        Atlas a = atlasFor(season);
        return a != null ? a.normal : null;
    }

    public static Texture getLightTexture(SeasonManager.Season season) {
        Atlas a = atlasFor(season);
        return a != null ? a.light : null;
    }

    /** That season's atlas, or the one in use when the season has none. */
    private static Atlas atlasFor(SeasonManager.Season season) {
        Atlas a = season != null ? atlases[season.ordinal()] : null;
        return a != null ? a : current;
    }

    /** {minU, minV, maxU, maxV} of the type's used area, as fractions of its tile. */
    public static float[] getCrop(TreeData.TreeType type) {
        Atlas a = current;
        if (a == null || a.crops[type.ordinal()] == null) {
            return new float[]{0f, 0f, 1f, 1f};
        }
        return a.crops[type.ordinal()].clone();
    }

    public static float getTileWidth() {
        return 1f / VIEWS;
    }

    public static float getTileHeight() {
        return 1f / ROWS;
    }

    /** V of the top of the type's atlas row. */
    public static float getSlotV(TreeData.TreeType type) {
        return type.ordinal() * getTileHeight();
    }

    /** U of the left edge of a view column. */
    public static float getTileU(int view) {
        return Math.floorMod(view, VIEWS) * getTileWidth();
    }

    /**
     * View coordinate of a tree with yaw dir (degrees) seen from (xDelta, yDelta), the direction
     * from the tree to the viewer: the integer part is the view, the fraction the blend toward the
     * next view. Always in 0..VIEWS.
     */
    public static float viewCoordinate(float dir, float xDelta, float yDelta) {
        float angle = (float) Math.atan2(yDelta, xDelta);
        return wrapViews(angle * VIEW_INV_STEP + viewPhase(dir));
    }

    /**
     * The yaw (degrees) as a view offset in 0..VIEWS, so the shader's view coordinate is the
     * viewer angle times VIEW_INV_STEP plus this phase. Never negative, since -1 marks a card
     * without a phase.
     */
    public static float viewPhase(float yawOrDir) {
        return wrapViews((float) -Math.toRadians(yawOrDir) * VIEW_INV_STEP);
    }

    private static float wrapViews(float c) {
        float w = c % VIEWS;
        if (w < 0f) {
            w += VIEWS;
        }
        // Rounding can land exactly on VIEWS; that is view 0.
        return w >= VIEWS ? 0f : w;
    }

    /** GL name of the current season's light volume, 0 while there is none. */
    public static int getVolumeTexture() {
        Atlas a = current;
        return a != null ? a.volume : 0;
    }

    public static int ringLights() {
        return RING;
    }

    /** {x, z} of the horizontal direction toward ring light index. */
    public static float[] ringLightToward(int index) {
        double a = index * 2.0 * Math.PI / RING;
        return new float[]{(float) Math.cos(a), (float) Math.sin(a)};
    }

    public static float ringLightElevationSine() {
        return RING_ELEVATION_SINE;
    }

    // ------------------------------------------------------------------
    // Render thread: source readback and upload

    /** Reads the season's tree map back and starts a worker on it. */
    private static void start(World world, final SeasonManager.Season season) {
        Texture source = ResourceTextureLoader.getTexture("img.terrain.treemap"
                + world.getSeasonManager().getSeasonAppendix());
        final int[] size = new int[2];
        final byte[] pixels = source != null && source.getId() > 0 ? readTexture(source.getId(), size) : null;
        if (pixels == null) {
            if (++sourceWaitTicks == SOURCE_WAIT_TICKS) {
                logger.warning("DistantTreeImpostorBaker: the " + seasonName(season)
                        + " tree map is still not loaded, waiting");
            }
            return;
        }
        sourceWaitTicks = 0;
        final boolean force = forceNext;
        forceNext = false;
        working = true;
        item = "";
        fraction = 0f;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work(season, pixels, size[0], size[1], force);
            }
        }, "SkloGraphics-ImpostorBake");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /** Level 0 of a 2D texture as RGBA bytes, rows from t = 0; null when it has no size yet. */
    private static byte[] readTexture(int id, int[] size) {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            if (w < 4 || h < 4) {
                return null;
            }
            ByteBuffer buffer = BufferUtil.newByteBuffer(w * h * 4);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            byte[] out = new byte[w * h * 4];
            buffer.rewind();
            buffer.get(out);
            size[0] = w;
            size[1] = h;
            return out;
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
    }

    /** Uploads a bake, reusing the season's texture names when it had one. */
    private static void upload(Baked b) {
        Atlas old = atlases[b.season.ordinal()];
        Atlas a = new Atlas();
        boolean compress = SkloGraphics.impostorCompressAtlas;
        a.albedo = texture(b.albedo, VIEWS * TILE, ROWS * TILE, compress, old != null ? old.albedo : null);
        a.normal = texture(b.normal, VIEWS * MAP_TILE, ROWS * MAP_TILE, false, old != null ? old.normal : null);
        a.light = texture(b.light, VIEWS * MAP_TILE, ROWS * MAP_TILE, compress, old != null ? old.light : null);
        a.volume = volumeTexture(b.volume, old != null ? old.volume : 0);
        a.crops = b.crops;
        atlases[b.season.ordinal()] = a;
        if (b.forced) {
            // A forced rebake invalidates the other seasons too; they are not in use, so their
            // textures can go at once.
            for (int s = 0; s < atlases.length; s++) {
                if (s != b.season.ordinal() && atlases[s] != null) {
                    delete(atlases[s]);
                    atlases[s] = null;
                }
            }
        }
        generation++;
        logger.info("DistantTreeImpostorBaker: " + seasonName(b.season) + " impostors ready (" + VIEWS
                + " views, " + TILE + " px tiles" + (compress ? ", compressed" : "") + ")");
    }

    private static Texture texture(byte[] rgba, int w, int h, boolean compress, Texture reuse) {
        ByteBuffer buffer = BufferUtil.newByteBuffer(rgba.length);
        buffer.put(rgba).flip();
        int id = reuse != null ? reuse.getId() : GL11.glGenTextures();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            // The driver compresses to DXT5 on upload when compression is asked for.
            int format = compress ? EXTTextureCompressionS3TC.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT : GL11.GL_RGBA8;
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR && compress) {
                // A driver without S3TC keeps the atlas uncompressed.
                logger.warning("DistantTreeImpostorBaker: atlas compression unavailable (GL error " + error + "), storing it uncompressed");
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            }
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("atlas upload failed, GL error " + error);
            }
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
        return reuse != null ? reuse : new RawTexture(id, new PreProcessedTextureData(null, w, h, true));
    }

    /** The light volumes as one VOL_WIDTH x ROWS*VOL texture, filtered linearly, no mipmaps. */
    private static int volumeTexture(byte[] texels, int reuse) {
        ByteBuffer buffer = BufferUtil.newByteBuffer(texels.length);
        buffer.put(texels).flip();
        int id = reuse != 0 ? reuse : GL11.glGenTextures();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, VOL_WIDTH, ROWS * VOL, 0, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, buffer);
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
        return id;
    }

    private static void delete(Atlas a) {
        GL11.glDeleteTextures(a.albedo.getId());
        GL11.glDeleteTextures(a.normal.getId());
        GL11.glDeleteTextures(a.light.getId());
        GL11.glDeleteTextures(a.volume);
    }

    // ------------------------------------------------------------------
    // Worker thread: cache and bake

    private static void work(SeasonManager.Season season, byte[] pixels, int w, int h, boolean force) {
        try {
            File file = cacheFile(season, pixels);
            Baked b = force ? null : readCache(file);
            if (b == null) {
                baking = true;
                long startNanos = System.nanoTime();
                b = bake(season, pixels, w, h);
                logger.info("DistantTreeImpostorBaker: baked " + seasonName(season) + " in "
                        + (System.nanoTime() - startNanos) / 1_000_000L + " ms");
                try {
                    writeCache(file, b);
                } catch (IOException e) {
                    logger.warning("DistantTreeImpostorBaker: could not save the bake, it runs again next start: " + e);
                }
            }
            b.season = season;
            b.forced = force;
            pending = b;
            ForestShadows.submitAtlas(image(b.albedo), VIEWS, TILE);
        } catch (Throwable t) {
            bakeFailed = true;
            logger.severe("DistantTreeImpostorBaker: bake failed, distant trees keep the plain tree atlas: " + t);
        } finally {
            baking = false;
            working = false;
        }
    }

    /** Bakes all tree types of one season from its tree map (w x h RGBA, rows top down). */
    private static Baked bake(SeasonManager.Season season, byte[] map, int w, int h) {
        int atlasW = VIEWS * TILE;
        Baked b = new Baked();
        b.albedo = new byte[atlasW * ROWS * TILE * 4];
        b.normal = new byte[VIEWS * MAP_TILE * ROWS * MAP_TILE * 4];
        b.light = new byte[b.normal.length];
        b.volume = new byte[VOL_WIDTH * ROWS * VOL * 4];
        b.crops = new float[ROWS][];
        TreeData.TreeType[] types = TreeData.TreeType.values();
        float[] normalTile = new float[TILE * TILE * 4];
        float[] lightTile = new float[TILE * TILE * 4];
        for (int t = 0; t < types.length; t++) {
            TreeData.TreeType type = types[t];
            item = capitalize(type.name()) + " - " + seasonName(season);
            fraction = t / (float) types.length;
            Crown crown = Crown.of(type, map, w, h);
            if (crown == null) {
                continue;
            }
            crown.light();
            crown.writeVolume(b.volume, type.ordinal());
            int minX = TILE;
            int minY = TILE;
            int maxX = -1;
            int maxY = -1;
            for (int view = 0; view < VIEWS; view++) {
                int base = (type.ordinal() * TILE * atlasW + view * TILE) * 4;
                crown.render(view, b.albedo, base, atlasW, normalTile, lightTile);
                dilate(b.albedo, base, atlasW);
                for (int y = 0; y < TILE; y++) {
                    for (int x = 0; x < TILE; x++) {
                        if ((b.albedo[base + (y * atlasW + x) * 4 + 3] & 0xFF) >= 128) {
                            minX = Math.min(minX, x);
                            maxX = Math.max(maxX, x);
                            minY = Math.min(minY, y);
                            maxY = Math.max(maxY, y);
                        }
                    }
                }
                storeMap(normalTile, b.normal, type.ordinal(), view);
                storeMap(lightTile, b.light, type.ordinal(), view);
                fraction = (t + (view + 1f) / VIEWS) / types.length;
            }
            if (maxX >= 0) {
                b.crops[type.ordinal()] = new float[]{minX / (float) TILE, minY / (float) TILE,
                        (maxX + 1) / (float) TILE, (maxY + 1) / (float) TILE};
            }
        }
        fraction = 1f;
        return b;
    }

    /** Writes a TILE-sized float tile into a map atlas, averaging 2x2 blocks at half resolution. */
    private static void storeMap(float[] tile, byte[] atlas, int row, int view) {
        int scale = TILE / MAP_TILE;
        int atlasW = VIEWS * MAP_TILE;
        float norm = 255f / (scale * scale);
        for (int y = 0; y < MAP_TILE; y++) {
            for (int x = 0; x < MAP_TILE; x++) {
                int o = ((row * MAP_TILE + y) * atlasW + view * MAP_TILE + x) * 4;
                for (int c = 0; c < 4; c++) {
                    float sum = 0f;
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            sum += tile[((y * scale + dy) * TILE + x * scale + dx) * 4 + c];
                        }
                    }
                    atlas[o + c] = (byte) Math.round(Math.max(0f, Math.min(255f, sum * norm)));
                }
            }
        }
    }

    /**
     * Gives transparent albedo texels the mean colour of their opaque neighbours, two rings deep,
     * so filtering and mipmaps blend toward leaf colour instead of black.
     */
    private static void dilate(byte[] atlas, int base, int stride) {
        for (int pass = 0; pass < 2; pass++) {
            byte[] filled = new byte[TILE * TILE];
            for (int y = 0; y < TILE; y++) {
                for (int x = 0; x < TILE; x++) {
                    int o = base + (y * stride + x) * 4;
                    if ((atlas[o + 3] & 0xFF) > 0 || atlas[o] != 0 || atlas[o + 1] != 0 || atlas[o + 2] != 0) {
                        filled[y * TILE + x] = 1;
                    }
                }
            }
            for (int y = 0; y < TILE; y++) {
                for (int x = 0; x < TILE; x++) {
                    if (filled[y * TILE + x] != 0) {
                        continue;
                    }
                    int r = 0;
                    int g = 0;
                    int bl = 0;
                    int n = 0;
                    for (int k = 0; k < 4; k++) {
                        int nx = x + (k == 0 ? -1 : k == 1 ? 1 : 0);
                        int ny = y + (k == 2 ? -1 : k == 3 ? 1 : 0);
                        if (nx < 0 || ny < 0 || nx >= TILE || ny >= TILE || filled[ny * TILE + nx] == 0) {
                            continue;
                        }
                        int o = base + (ny * stride + nx) * 4;
                        r += atlas[o] & 0xFF;
                        g += atlas[o + 1] & 0xFF;
                        bl += atlas[o + 2] & 0xFF;
                        n++;
                    }
                    if (n > 0) {
                        int o = base + (y * stride + x) * 4;
                        atlas[o] = (byte) (r / n);
                        atlas[o + 1] = (byte) (g / n);
                        atlas[o + 2] = (byte) (bl / n);
                    }
                }
            }
        }
    }

    /**
     * One tree type's crown, rebuilt from its tree-map picture. Coordinates: x and z across the
     * picture's width in -1..1, y up in the same unit (0..2 for the picture's height, since tiles
     * are square). The density at (x, y, z) is the picture's coverage at (x, y) times that at
     * (z, y): the crown seen from the front and from the side is the picture.
     */
    private static final class Crown {
        final int w;
        final int h;
        final float[] alpha;
        final float[] rgb;
        /** Card height over card width for a square picture: vertical units per y unit. */
        float aspect = 1f;
        /** Crown box: -radius..radius across, bottom..top up. */
        float radius;
        float bottom;
        float top;
        /** Light volume: per cell, the density, then visibility toward ring 0..7, sky and ambient. */
        final float[] density = new float[VOL * VOL * VOL];
        final float[][] visibility = new float[RING + 2][VOL * VOL * VOL];

        private Crown(int w, int h) {
            this.w = w;
            this.h = h;
            this.alpha = new float[w * h];
            this.rgb = new float[w * h * 3];
        }

        /** Cuts the type's picture out of the tree map; null when no tile shows the type. */
        static Crown of(TreeData.TreeType type, byte[] map, int mapW, int mapH) {
            Tiles.Tile source = null;
            for (Tiles.Tile tile : Tiles.Tile.values()) {
                if (tile.isTree() && tile.getTreeType((byte) 0) == type) {
                    source = tile;
                    break;
                }
            }
            if (source == null) {
                return null;
            }
            // The tree map is a 4 x 4 grid of pictures, the same cells the plain atlas cards use.
            int cw = mapW / 4;
            int ch = mapH / 4;
            int x0 = Math.round(source.getTexturePosX((byte) 0) * cw);
            int y0 = Math.round(source.getTexturePosY((byte) 0) * ch);
            Crown c = new Crown(cw, ch);
            int opaque = 0;
            float minX = 1f;
            float maxX = -1f;
            float minY = 2f;
            float maxY = 0f;
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    int o = ((y0 + y) * mapW + x0 + x) * 4;
                    if (o + 3 >= map.length) {
                        continue;
                    }
                    int i = y * cw + x;
                    float a = (map[o + 3] & 0xFF) / 255f;
                    c.alpha[i] = a;
                    c.rgb[i * 3] = (map[o] & 0xFF) / 255f;
                    c.rgb[i * 3 + 1] = (map[o + 1] & 0xFF) / 255f;
                    c.rgb[i * 3 + 2] = (map[o + 2] & 0xFF) / 255f;
                    if (a >= 0.5f) {
                        opaque++;
                        float u = (x + 0.5f) / cw * 2f - 1f;
                        float v = (1f - (y + 0.5f) / ch) * 2f;
                        minX = Math.min(minX, u);
                        maxX = Math.max(maxX, u);
                        minY = Math.min(minY, v);
                        maxY = Math.max(maxY, v);
                    }
                }
            }
            if (opaque == 0) {
                return null;
            }
            // The picture is square but its card is not; heights are scaled to the card's shape
            // wherever distances along y matter.
            c.aspect = source.getTreeImageHeight((byte) 0) / Math.max(0.01f, source.getTreeImageWidth((byte) 0));
            c.radius = Math.max(0.05f, Math.max(-minX, maxX));
            c.bottom = minY;
            c.top = Math.max(maxY, minY + 0.05f);
            return c;
        }

        /** Picture coverage at across-position u (-1..1) and height y (0..2). */
        float coverage(float u, float y) {
            int px = (int) ((u + 1f) * 0.5f * w);
            int py = (int) ((1f - y * 0.5f) * h);
            if (px < 0 || px >= w || py < 0 || py >= h) {
                return 0f;
            }
            return alpha[py * w + px];
        }

        /** Light volume cell of a point, clamped into the box. */
        int cell(float x, float y, float z) {
            int ix = clampCell((x + radius) / (2f * radius) * VOL);
            int iy = clampCell((y - bottom) / (top - bottom) * VOL);
            int iz = clampCell((z + radius) / (2f * radius) * VOL);
            return (iy * VOL + iz) * VOL + ix;
        }

        /** Fills the density cells, then marches from every cell toward each light. */
        void light() {
            float cx = 2f * radius / VOL;
            float cy = (top - bottom) / VOL;
            for (int iy = 0; iy < VOL; iy++) {
                for (int iz = 0; iz < VOL; iz++) {
                    for (int ix = 0; ix < VOL; ix++) {
                        // Eight samples per cell smooth the picture's pixels into the coarse grid.
                        float sum = 0f;
                        for (int s = 0; s < 8; s++) {
                            float x = -radius + (ix + 0.25f + 0.5f * (s & 1)) * cx;
                            float y = bottom + (iy + 0.25f + 0.5f * ((s >> 1) & 1)) * cy;
                            float z = -radius + (iz + 0.25f + 0.5f * ((s >> 2) & 1)) * cx;
                            sum += coverage(x, y) * coverage(z, y);
                        }
                        density[(iy * VOL + iz) * VOL + ix] = sum / 8f;
                    }
                }
            }
            float cosE = (float) Math.sqrt(1.0 - RING_ELEVATION_SINE * RING_ELEVATION_SINE);
            float step = 0.5f * Math.min(cx, cy * aspect);
            for (int l = 0; l <= RING; l++) {
                float lx = 0f;
                float ly = 1f;
                float lz = 0f;
                if (l < RING) {
                    float[] toward = ringLightToward(l);
                    lx = toward[0] * cosE;
                    ly = RING_ELEVATION_SINE;
                    lz = toward[1] * cosE;
                }
                for (int iy = 0; iy < VOL; iy++) {
                    for (int iz = 0; iz < VOL; iz++) {
                        for (int ix = 0; ix < VOL; ix++) {
                            float x = -radius + (ix + 0.5f) * cx;
                            float y = bottom + (iy + 0.5f) * cy;
                            float z = -radius + (iz + 0.5f) * cx;
                            float depth = 0f;
                            // Light is absorbed half as strongly as view rays, so deep leaves
                            // are dim rather than black.
                            while (true) {
                                x += lx * step;
                                y += ly * step / aspect;
                                z += lz * step;
                                if (x < -radius || x > radius || z < -radius || z > radius || y < bottom || y > top) {
                                    break;
                                }
                                depth += 0.5f * SIGMA * density[cell(x, y, z)] * step;
                            }
                            visibility[l][(iy * VOL + iz) * VOL + ix] = (float) Math.exp(-depth);
                        }
                    }
                }
            }
            // Ambient: the sky above counts twice as much as each ring light.
            float[] ambient = visibility[RING + 1];
            for (int i = 0; i < ambient.length; i++) {
                float sum = 2f * visibility[RING][i];
                for (int l = 0; l < RING; l++) {
                    sum += visibility[l][i];
                }
                ambient[i] = sum / (RING + 2f);
            }
        }

        /**
         * Writes this type's band of the light volume: texel (g * VOL^2 + z * VOL + x, row * VOL +
         * y), where group 0 holds ring lights 0..3, group 1 ring lights 4..7 and group 2 the sky
         * and the ambient.
         */
        void writeVolume(byte[] volume, int row) {
            for (int iy = 0; iy < VOL; iy++) {
                for (int iz = 0; iz < VOL; iz++) {
                    for (int ix = 0; ix < VOL; ix++) {
                        int c = (iy * VOL + iz) * VOL + ix;
                        for (int g = 0; g < 3; g++) {
                            int o = ((row * VOL + iy) * VOL_WIDTH + g * VOL * VOL + iz * VOL + ix) * 4;
                            for (int k = 0; k < 4; k++) {
                                float v;
                                if (g < 2) {
                                    v = visibility[g * 4 + k][c];
                                } else {
                                    v = k == 0 ? visibility[RING][c] : k == 1 ? visibility[RING + 1][c] : k == 2 ? density[c] : 1f;
                                }
                                volume[o + k] = (byte) Math.round(v * 255f);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Marches one view into the albedo atlas (rows top down, straight alpha) and into float
         * tiles for the normal (view space: x right, y up, z toward the viewer, then alpha) and the
         * light map (ambient, sky visibility, thickness, alpha).
         */
        void render(int view, byte[] albedo, int base, int stride, float[] normalTile, float[] lightTile) {
            double angle = view * 2.0 * Math.PI / VIEWS;
            // V points from the tree to the viewer, R to the viewer's right.
            float vx = (float) Math.cos(angle);
            float vz = (float) Math.sin(angle);
            float rx = vz;
            float rz = -vx;
            float dt = 2f * RAY_HALF / STEPS;
            float cy = 0.5f * (bottom + top);
            float hy = Math.max(0.05f, 0.5f * (top - bottom));
            Arrays.fill(normalTile, 0f);
            Arrays.fill(lightTile, 0f);
            for (int j = 0; j < TILE; j++) {
                float y = (1f - (j + 0.5f) / TILE) * 2f;
                if (y < bottom - 0.02f || y > top + 0.02f) {
                    continue;
                }
                for (int i = 0; i < TILE; i++) {
                    float s = (i + 0.5f) / TILE * 2f - 1f;
                    float accA = 0f;
                    float r = 0f;
                    float g = 0f;
                    float b = 0f;
                    float nx = 0f;
                    float ny = 0f;
                    float nz = 0f;
                    float sx = 0f;
                    float sy = 0f;
                    float sz = 0f;
                    float depth = 0f;
                    for (int k = 0; k < STEPS; k++) {
                        float t = RAY_HALF - (k + 0.5f) * dt;
                        float x = s * rx + vx * t;
                        float z = s * rz + vz * t;
                        float ax = coverage(x, y);
                        if (ax <= 0f) {
                            continue;
                        }
                        float az = coverage(z, y);
                        if (az <= 0f) {
                            continue;
                        }
                        float d = ax * az;
                        depth += SIGMA * d * dt;
                        float weight = (1f - accA) * (1f - (float) Math.exp(-SIGMA * d * dt));
                        if (weight < 1e-4f) {
                            continue;
                        }
                        // Colour from both pictures, each weighted by its own coverage.
                        int px = pixel(x, y);
                        int pz = pixel(z, y);
                        float wx = ax / (ax + az);
                        float wz = 1f - wx;
                        r += weight * (rgb[px * 3] * wx + rgb[pz * 3] * wz);
                        g += weight * (rgb[px * 3 + 1] * wx + rgb[pz * 3 + 1] * wz);
                        b += weight * (rgb[px * 3 + 2] * wx + rgb[pz * 3 + 2] * wz);
                        // Crown normal: the gradient of the box's ellipsoid, leaned toward the
                        // viewer so edge texels do not turn fully sideways.
                        float ex = x / (radius * radius) + 0.3f * vx;
                        float ey = (y - cy) / (hy * hy * aspect) * 0.8f;
                        float ez = z / (radius * radius) + 0.3f * vz;
                        float len = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
                        if (len > 1e-5f) {
                            nx += weight * (ex * rx + ez * rz) / len;
                            ny += weight * ey / len;
                            nz += weight * (ex * vx + ez * vz) / len;
                        }
                        sx += weight * x;
                        sy += weight * y;
                        sz += weight * z;
                        accA += weight;
                    }
                    if (accA < 1e-3f) {
                        continue;
                    }
                    int o = base + (j * stride + i) * 4;
                    albedo[o] = (byte) Math.round(Math.min(1f, r / accA) * 255f);
                    albedo[o + 1] = (byte) Math.round(Math.min(1f, g / accA) * 255f);
                    albedo[o + 2] = (byte) Math.round(Math.min(1f, b / accA) * 255f);
                    albedo[o + 3] = (byte) Math.round(Math.min(1f, accA) * 255f);
                    float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    if (nl < 1e-5f) {
                        nx = 0f;
                        ny = 0f;
                        nz = 1f;
                        nl = 1f;
                    }
                    int q = (j * TILE + i) * 4;
                    normalTile[q] = nx / nl * 0.5f + 0.5f;
                    normalTile[q + 1] = ny / nl * 0.5f + 0.5f;
                    normalTile[q + 2] = nz / nl * 0.5f + 0.5f;
                    normalTile[q + 3] = Math.min(1f, accA);
                    // Lighting at the mean depth of what the ray saw, filtered between cells.
                    lightTile[q] = sample(visibility[RING + 1], sx / accA, sy / accA, sz / accA);
                    lightTile[q + 1] = sample(visibility[RING], sx / accA, sy / accA, sz / accA);
                    lightTile[q + 2] = 1f - (float) Math.exp(-depth);
                    lightTile[q + 3] = Math.min(1f, accA);
                }
            }
        }

        /** Trilinear lookup in a light volume array at a crown point. */
        float sample(float[] field, float x, float y, float z) {
            float fx = clampCoord((x + radius) / (2f * radius) * VOL - 0.5f);
            float fy = clampCoord((y - bottom) / (top - bottom) * VOL - 0.5f);
            float fz = clampCoord((z + radius) / (2f * radius) * VOL - 0.5f);
            int x0 = Math.min((int) fx, VOL - 2);
            int y0 = Math.min((int) fy, VOL - 2);
            int z0 = Math.min((int) fz, VOL - 2);
            float tx = fx - x0;
            float ty = fy - y0;
            float tz = fz - z0;
            float sum = 0f;
            for (int k = 0; k < 8; k++) {
                int ox = k & 1;
                int oy = (k >> 1) & 1;
                int oz = (k >> 2) & 1;
                float w = (ox == 1 ? tx : 1f - tx) * (oy == 1 ? ty : 1f - ty) * (oz == 1 ? tz : 1f - tz);
                sum += w * field[((y0 + oy) * VOL + z0 + oz) * VOL + x0 + ox];
            }
            return sum;
        }

        int pixel(float u, float y) {
            int px = Math.max(0, Math.min(w - 1, (int) ((u + 1f) * 0.5f * w)));
            int py = Math.max(0, Math.min(h - 1, (int) ((1f - y * 0.5f) * h)));
            return py * w + px;
        }
    }

    private static float clampCoord(float f) {
        return f < 0f ? 0f : (f > VOL - 1 ? VOL - 1 : f);
    }

    private static int clampCell(float f) {
        int i = (int) f;
        return i < 0 ? 0 : (i >= VOL ? VOL - 1 : i);
    }

    // ------------------------------------------------------------------
    // Disk cache: one Deflate-compressed file per season and tree map

    /** Named by season and a checksum of the tree map and the bake layout. */
    private static File cacheFile(SeasonManager.Season season, byte[] pixels) {
        CRC32 crc = new CRC32();
        crc.update(pixels);
        int[] layout = {CACHE_VERSION, VIEWS, TILE, MAP_TILE, ROWS, VOL, STEPS};
        for (int v : layout) {
            crc.update(v);
        }
        return new File(CACHE_DIR, season.name().toLowerCase(Locale.ROOT) + "-" + Long.toHexString(crc.getValue()) + ".bin");
    }

    /** A cached bake, or null when the file is missing, stale or unreadable. */
    private static Baked readCache(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(
                new BufferedInputStream(new FileInputStream(file))))) {
            int[] layout = {CACHE_MAGIC, CACHE_VERSION, VIEWS, TILE, MAP_TILE, ROWS, VOL};
            for (int v : layout) {
                if (in.readInt() != v) {
                    return null;
                }
            }
            Baked b = new Baked();
            b.crops = new float[ROWS][];
            for (int r = 0; r < ROWS; r++) {
                if (in.readBoolean()) {
                    b.crops[r] = new float[]{in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()};
                }
            }
            b.volume = new byte[VOL_WIDTH * ROWS * VOL * 4];
            b.albedo = new byte[VIEWS * TILE * ROWS * TILE * 4];
            b.normal = new byte[VIEWS * MAP_TILE * ROWS * MAP_TILE * 4];
            b.light = new byte[b.normal.length];
            in.readFully(b.volume);
            in.readFully(b.albedo);
            in.readFully(b.normal);
            in.readFully(b.light);
            return b;
        } catch (IOException e) {
            logger.warning("DistantTreeImpostorBaker: unreadable cache " + file.getName() + ", baking again: " + e);
            return null;
        }
    }

    /** Writes through a .tmp file, so a partly written cache never carries the real name. */
    private static void writeCache(File file, Baked b) throws IOException {
        if (!CACHE_DIR.isDirectory() && !CACHE_DIR.mkdirs()) {
            throw new IOException("cannot create " + CACHE_DIR.getPath());
        }
        File tmp = new File(file.getPath() + ".tmp");
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp)), deflater))) {
            int[] layout = {CACHE_MAGIC, CACHE_VERSION, VIEWS, TILE, MAP_TILE, ROWS, VOL};
            for (int v : layout) {
                out.writeInt(v);
            }
            for (float[] crop : b.crops) {
                out.writeBoolean(crop != null);
                if (crop != null) {
                    for (float f : crop) {
                        out.writeFloat(f);
                    }
                }
            }
            out.write(b.volume);
            out.write(b.albedo);
            out.write(b.normal);
            out.write(b.light);
        } finally {
            deflater.end();
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file.getName());
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot rename " + tmp.getName());
        }
    }

    /** The albedo atlas as an ARGB image, the form ForestShadows measures crowns from. */
    private static BufferedImage image(byte[] rgba) {
        int w = VIEWS * TILE;
        int h = ROWS * TILE;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = (y * w + x) * 4;
                row[x] = (rgba[o + 3] & 0xFF) << 24 | (rgba[o] & 0xFF) << 16 | (rgba[o + 1] & 0xFF) << 8 | (rgba[o + 2] & 0xFF);
            }
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        return img;
    }

    private static String seasonName(SeasonManager.Season season) {
        return season == SeasonManager.Season.FALL ? "autumn" : season.name().toLowerCase(Locale.ROOT);
    }

    private static String capitalize(String name) {
        String lower = name.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
