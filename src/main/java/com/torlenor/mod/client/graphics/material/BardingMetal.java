/*
 * Attaches metal surface atlases to chain barding and horseshoe textures. register only classifies
 * a texture path and adds an entry to a concurrent queue. prepare must run where the GL context is
 * current: it drains that queue, builds or reuses an atlas, and hands it to
 * MetalSurfaces.putSurfaceAtlas. Horseshoe atlases are a tiny uniform texture. Chain barding
 * atlases are derived from the red and green channels of the BardingMetalMask image, so barding
 * entries are held back until that mask's background bake settles.
 */
package com.torlenor.mod.client.graphics.material;

import com.torrodex.client.resources.textures.Texture;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.BufferUtils;

/**
 * Gives chain barding and horseshoe textures a metal surface atlas. Textures are matched by path, queued, and
 * get their atlas on the render thread.
 */
public final class BardingMetal {
    private static final Logger logger = Logger.getLogger(BardingMetal.class.getName());

    /**
     * Matches a chain barding file name at the end of the path, with an optional lowercase metal
     * word before the trailing number; find() is used, so any directory prefix is allowed.
     * Example: "chain_barding_gold_2.dds" gives group 1 "gold", while "chain_barding_2.dds" gives
     * null.
     */
    private static final java.util.regex.Pattern BARDING =
            java.util.regex.Pattern.compile("chain_barding(?:_([a-z]+))?_\\d+\\.dds$");
    /**
     * Matches the horse shoe texture as png or dds, again with an optional metal word;
     * "creatures/horse/shoe_gold.png" gives "gold".
     */
    private static final java.util.regex.Pattern SHOE =
            java.util.regex.Pattern.compile("creatures/horse/shoe(?:_([a-z]+))?\\.(?:png|dds)$");

    /**
     * Extra roughness of the chain links over the plate roughness, applied before the 0.85 cap.
     */
    private static final float CHAIN_ROUGHNESS = 0.08f;

    /** Edge length of the uniform horseshoe atlas. */
    private static final int SHOE_SIZE = 4;

    /**
     * Entries are {Texture, Boolean shoe, Integer size, String path}, and prepare reads them back
     * by these indexes. The queue is concurrent, so register need not run on the render thread.
     */
    private static final ConcurrentLinkedQueue<Object[]> pending = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by kind and size (see atlas); it is touched only from prepare, so it needs the GL
     * thread.
     */
    private static final Map<Integer, Texture> atlases = new HashMap<>();
    /**
     * Limits the info log to the first eight atlases attached.
     */
    private static int logsLeft = 8;

    private BardingMetal() {}

    /**
     * Queues a chain barding or horseshoe texture, identified by its path. A path without a metal suffix is taken
     * as metal 1; suffixes that name no known metal are ignored.
     */
    static void register(Texture texture, String path) {
        try {
            java.util.regex.Matcher m = BARDING.matcher(path);
            // Barding is tried first; the shoe pattern is checked only when it fails.
            if (m.find()) {
                queue(texture, false, m.group(1), path);
                return;
            }
            m = SHOE.matcher(path);
            if (m.find()) queue(texture, true, m.group(1), path);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Barding metal: could not classify " + path, t);
        }
    }

    private static void queue(Texture texture, boolean shoe, String name, String path) {
        // No metal word means size 1; otherwise MetalSurfaces decides, and a result of zero or
        // less drops the texture without queueing it.
        int size = name == null ? 1 : MetalSurfaces.forModelName(name);
        if (size <= 0) return;
        pending.add(new Object[]{texture, shoe, size, path});
    }

    /**
     * Builds and attaches atlases for the queued textures; needs the GL context. Chain barding stays queued while
     * the region mask is still being baked, horseshoes never wait.
     */
    public static void prepare() {
        if (pending.isEmpty()) return;
        List<Object[]> waiting = null;
        Object[] item;
        // Held-back items go to a local list and are re-added only after the loop; re-adding them
        // inside it would let poll hand them straight back, and the loop would never end.
        while ((item = pending.poll()) != null) {
            try {
                Texture texture = (Texture) item[0];
                boolean shoe = (Boolean) item[1];
                int size = (Integer) item[2];
                // The first barding item seen here also starts the mask bake. Barding waits while
                // the bake runs; once the bake has settled without a mask, atlas returns null and
                // the item is dropped.
                if (!shoe && BardingMetalMask.get() == null && !BardingMetalMask.done()) {
                    if (waiting == null) waiting = new ArrayList<>();
                    waiting.add(item);
                    continue;
                }
                Texture atlas = atlas(shoe, size);
                // Null only for barding with no mask, so the texture gets no atlas and is not
                // queued again.
                if (atlas == null) continue;
                MetalSurfaces.putSurfaceAtlas(texture, atlas);
                if (logsLeft > 0) {
                    logsLeft--;
                    logger.info("Barding metal: " + item[3] + " -> " + (shoe ? "horseshoe" : "chain barding")
                            + " metal " + size + " rough " + plateRoughness(size));
                }
            } catch (Throwable t) {
                // A failing item is logged and dropped, and the rest of the queue is still
                // processed.
                logger.log(Level.WARNING, "Barding metal: atlas setup failed for " + item[3], t);
            }
        }
        if (waiting != null) pending.addAll(waiting);
    }

    /** Roughness of the solid plate parts: the metal's roughness scaled down, capped at 0.85. */
    static float plateRoughness(int size) {
        // Example: a metal roughness of 0.5 gives 0.4 and 1.0 gives 0.8; the cap only applies
        // above 1.0625.
        return Math.min(MetalSurfaces.roughness(size) * 0.8f, 0.85f);
    }

    /**
     * One cached RGBA8 atlas per kind and metal: red is metal coverage, green is roughness times coverage. The
     * horseshoe is uniformly metal; chain barding follows the baked mask, rougher where the mask marks links.
     */
    private static Texture atlas(boolean shoe, int size) {
        // Shoes are offset by 100 so both kinds share one map: shoe size 3 is key 103 and barding
        // size 3 is key 3, which keeps keys distinct while size stays below 100.
        Integer key = (shoe ? 100 : 0) + size;
        Texture cached = atlases.get(key);
        if (cached != null) return cached;
        float plate = plateRoughness(size);
        // Example: plate 0.4 gives links 0.48, while plate 0.8 gives 0.88, capped to 0.85.
        float links = Math.min(plate + CHAIN_ROUGHNESS, 0.85f);
        ByteBuffer buf;
        int w;
        int h;
        if (shoe) {
            w = h = SHOE_SIZE;
            buf = BufferUtils.createByteBuffer(w * h * 4);
            // Each texel is written as R, G, B, A bytes: full coverage, plate roughness, zero,
            // opaque. Plate 0.4 stores green 102.
            for (int i = 0; i < w * h; i++)
                buf.put((byte) 0xFF).put((byte) Math.round(plate * 255f)).put((byte) 0).put((byte) 0xFF);
        } else {
            BufferedImage mask = BardingMetalMask.get();
            // Reached only after the bake settled without a mask, because prepare holds barding
            // items back while the bake runs.
            if (mask == null) return null;
            w = mask.getWidth();
            h = mask.getHeight();
            buf = BufferUtils.createByteBuffer(w * h * 4);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int rgb = mask.getRGB(x, y);
                    // Red is coverage and green is the chain-link weight, as BardingMetalMask.bake
                    // writes them.
                    float cov = ((rgb >> 16) & 0xFF) / 255f;
                    float ch = ((rgb >> 8) & 0xFF) / 255f;
                    // Roughness blends from plate to links by the link weight, then is multiplied
                    // by coverage. Example: plate 0.4, links 0.48, red 255, green 128 give rough
                    // about 0.440 and a stored green byte of 112; a texel with red 0 stores zero
                    // in both.
                    float rough = plate + (links - plate) * ch;
                    buf.put((byte) Math.round(cov * 255f)).put((byte) Math.round(cov * rough * 255f))
                            .put((byte) 0).put((byte) 0xFF);
                }
        }
        // Rewinds the buffer so the upload starts at its first byte.
        buf.flip();
        // The current 2D binding is saved and rebound at the end, so the caller's GL binding is
        // left as it was.
        int previous = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
        int id = org.lwjgl.opengl.GL11.glGenTextures();
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, id);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL11.GL_REPEAT);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL11.GL_REPEAT);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR);
        // Rows are tightly packed; the default alignment is restored after the upload.
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 1);
        org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_RGBA8,
                w, h, 0, org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, buf);
        // The mipmap minification filter needs these levels; without them the texture would be
        // incomplete.
        org.lwjgl.opengl.GL30.glGenerateMipmap(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 4);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, previous);
        com.torrodex.client.resources.textures.PreProcessedTextureData pre = new com.torrodex.client.resources.textures.PreProcessedTextureData(
                new byte[][]{new byte[0]}, new int[]{0}, w, h, 1, true);
        cached = new Texture(id, pre);
        // Never removed from the map, so each kind and size is built and uploaded once.
        atlases.put(key, cached);
        return cached;
    }
}
