/*
 * Maps every ground type to a layer of a GL 2D texture array and fills those layers, one at a
 * time, from the game's own ground textures. The constructor groups types by texture resource
 * string, writes the initial type table and allocates the empty array with its whole mip chain, so
 * it needs a current GL context. After that, tick is called each frame. On its first call it fills
 * in the roughness classes. Every two seconds it marks layers whose game texture object has been
 * replaced, and on even frames it loads one pending layer: read back, box-filtered, uploaded,
 * mipmaps rebuilt. encode and takeTable hand the renderer the state that tick builds up.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.grass.GrassField;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.Tiles;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

/**
 * The shared material layers of near ground: one layer per distinct ground
 * texture of the game, held in a 2D texture array. Each layer is loaded in the
 * background from the game's own ground texture, resampled once to a power of
 * two square and uploaded with a full mipmap chain.
 *
 * The type table maps every ground type to its layer; the value FF says that no
 * layer is ready for that type, so the ground of that type keeps the game's own
 * colour. A layer is reloaded when the game texture of its type changes (for
 * example on a season turn), found by comparing the texture object the layer was
 * made of to the one the game currently returns; until the new layer is there the
 * type falls back to FF.
 */
final class GroundLayers
{
    private static final Logger logger = Logger.getLogger(GroundLayers.class.getName());
    /**
     * Interval in milliseconds between the identity checks of each loaded layer's source against
     * the game's current texture.
     */
    private static final long SEASON_CHECK_MS = 2000L;
    /**
     * After this many load tries a layer is skipped by tick and no longer holds back ready(); a
     * season swap resets its count to zero.
     */
    private static final int MAX_ATTEMPTS = 30;

    /**
     * Side of every square layer in texels, always a power of two from 64 to 1024.
     */
    private final int size;
    private final int layerCount;
    /** type id to layer, or -1 for the types that must always keep the game colour. */
    private final int[] layerOfType = new int[256];
    /** Representative type id of each layer (the first type mapped to it). */
    private final int[] representative;
    /** The game native texture object each layer was made of; identity tracks re-loads after season turns. */
    private final Texture[] source;
    /**
     * A layer's texels are in the array only while its flag is set; encode answers 0xFF for its
     * types otherwise.
     */
    private final boolean[] loaded;
    /**
     * Incremented at the start of every load call, so early returns (texture not valid yet, no
     * data yet) also use up tries.
     */
    private final int[] attempts;
    /** Mean luma of each loaded layer. */
    private final float[] meanOfLayer;

    /** Per type info: {layer, roughness class, mean luma, 0} x 256. */
    private final ByteBuffer table = BufferUtil.newByteBuffer(256 * 4);
    /**
     * Starts true so the first takeTable returns the initial table; any write to the table sets it
     * again.
     */
    private boolean tableDirty = true;

    /**
     * GL name of the array texture.
     */
    private int texture = -1;
    /**
     * Set by buildInfo on the first tick, because roughness needs a World, which the constructor
     * does not have.
     */
    private boolean infoReady;
    private long lastSeasonCheck;
    /**
     * Only the low bit is read, so overflow after many frames is harmless.
     */
    private int frame;
    /**
     * Keeps the summary line to one message per instance, even after layers are reloaded.
     */
    private boolean loggedReady;

    GroundLayers(int requestedSize)
    {
        // Smallest power of two from 64 up that covers the requested size, capped at 1024.
        int s = 64;
        while (s < requestedSize && s < 1024) s <<= 1;
        // Example: a request of 300 doubles 64, 128, 256, 512 and stops at 512; 2000 stops at
        // 1024; zero or negative stays at 64.
        size = s;

        // Collect the distinct ground textures, one layer each and at most 254
        // layers; types beyond that keep the game texture.
        Map<String, Integer> byResource = new HashMap<String, Integer>();
        // rep[n] is the first type id that introduced layer n; only the first count entries are
        // copied out.
        int[] rep = new int[256];
        int count = 0;
        for (int id = 0; id < 256; id++)
        {
            layerOfType[id] = -1;
            Tiles.Tile tile = Tiles.getTile((byte)id);
            if (tile == null || tile.getTextureResource() == null) continue;
            Integer layer = byResource.get(tile.getTextureResource());
            // Once 254 layers exist, types with an already known resource still share that layer;
            // only new resources are left unmapped at -1.
            if (layer == null && count >= 254) continue;
            if (layer == null)
            {
                // Layers are numbered in the order their resource first appears by type id.
                // Example: types 2 and 5 share a resource and type 3 has another, so 2 and 5 get
                // layer 0 and 3 gets layer 1.
                layer = count;
                byResource.put(tile.getTextureResource(), layer);
                rep[count] = id;
                count++;
            }
            layerOfType[id] = layer;
        }
        // At least one layer, so the GL array and the per layer arrays are never zero sized; with
        // no textured types, representative[0] stays type 0.
        layerCount = Math.max(1, count);
        representative = new int[layerCount];
        System.arraycopy(rep, 0, representative, 0, count);
        source = new Texture[layerCount];
        loaded = new boolean[layerCount];
        attempts = new int[layerCount];
        meanOfLayer = new float[layerCount];

        // Every entry starts with R = 0xFF, so no type samples the array before a layer has
        // loaded.
        for (int i = 0; i < 256; i++)
        {
            table.put(i * 4, (byte)-1);
            table.put(i * 4 + 1, (byte)0);
            table.put(i * 4 + 2, (byte)0x4d); // placeholder luma, replaced once the layer loads
            table.put(i * 4 + 3, (byte)0);
        }
        createTexture();
    }

    int size() { return size; }
    int layerCount() { return layerCount; }
    int texture() { return texture; }

    /** True once every layer is loaded (or given up on) and the type info is final. */
    boolean ready()
    {
        if (!infoReady) return false;
        for (int layer = 0; layer < layerCount; layer++)
        {
            if (!loaded[layer] && attempts[layer] < MAX_ATTEMPTS) return false;
        }
        return true;
    }

    /** The shader layer of a ground type: its own layer once loaded, otherwise 0xFF, which keeps the game colour. */
    int encode(int type)
    {
        // The mask folds any int, including a sign-extended byte type, into 0..255; encode(-3)
        // reads entry 253.
        int layer = layerOfType[type & 0xff];
        // Unmapped types (-1) and types whose layer is not loaded, or has been marked stale, all
        // get 0xFF.
        return layer >= 0 && loaded[layer] ? layer : 0xff;
    }

    /**
     * Returns the dirty type table once (256 RGBA texels, R = layer or 0xFF, G =
     * roughness class, B = layer mean luma * 255), null till the next change.
     */
    ByteBuffer takeTable()
    {
        if (!tableDirty) return null;
        tableDirty = false;
        // Returns the live table buffer, not a copy, rewound so that reading starts at texel 0.
        table.rewind();
        return table;
    }

    private void createTexture()
    {
        // The previous array binding is restored in finally, so the caller's binding survives even
        // if creation throws.
        int prev = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        try
        {
            while (GL11.glGetError() != GL11.GL_NO_ERROR) ;
            // The drain loop just above clears older GL errors, so the check at the end reports
            // only errors from this creation.
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, texture);
            int levels = 0;
            // Allocates every level from size down to 1 with no data. For example, size 512 gives
            // 10 levels (0..9), and MAX_LEVEL becomes 9.
            for (int s = size; s >= 1; s >>= 1)
            {
                GL12.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, levels, GL11.GL_RGBA8,
                    s, s, layerCount, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer)null);
                levels++;
            }
            // MAX_LEVEL equals the last allocated level, so the mipmapped min filter sees a
            // complete chain.
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL12.GL_TEXTURE_MAX_LEVEL, levels - 1);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            ContextCapabilities caps = GLContext.getCapabilities();
            if (caps.GL_EXT_texture_filter_anisotropic)
            {
                float max = GL11.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
                // Anisotropy is set to 8, or to the driver maximum if that is lower, and only when
                // the extension exists.
                GL11.glTexParameterf(GL30.GL_TEXTURE_2D_ARRAY, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(8.0f, max));
            }
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) throw new IllegalStateException("ground texture array creation failed, GL error " + err);
        }
        finally
        {
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, prev);
        }
    }

    /** Called once per frame; loads at most one layer, and only every other frame. */
    void tick(World world)
    {
        // buildInfo runs once, on the first tick that has a World.
        if (!infoReady) buildInfo(world);

        // Season turns swap the game's ground texture objects: comparing each
        // loaded layer's source to the current game texture every couple of
        // seconds marks stale layers for reloading.
        long now = System.currentTimeMillis();
        if (now - lastSeasonCheck > SEASON_CHECK_MS)
        {
            lastSeasonCheck = now;
            for (int layer = 0; layer < layerCount; layer++)
            {
                // The comparison is by reference: a different Texture object for the
                // representative type makes the layer stale. It then reloads with a fresh try
                // budget, and encode returns 0xFF until that is done.
                if (loaded[layer] && TerrainTexture.getTileTexture(world, Tiles.getTile((byte)representative[layer])) != source[layer])
                {
                    loaded[layer] = false;
                    attempts[layer] = 0;
                }
            }
        }

        // GL work only runs on alternate frames.
        if ((frame++ & 1) != 0) return;

        // Picks the lowest numbered layer that is neither loaded nor out of tries; an even frame
        // that loads one layer returns right away.
        for (int layer = 0; layer < layerCount; layer++)
        {
            if (loaded[layer] || attempts[layer] >= MAX_ATTEMPTS) continue;
            load(world, layer);
            return; // one layer per frame
        }
        // Reached only on an even frame with nothing left to load.
        if (!loggedReady)
        {
            loggedReady = true;
            int ok = 0;
            for (boolean b : loaded) ok += b ? 1 : 0;
            logger.info("SharpGround: " + ok + " of " + layerCount + " ground textures loaded (" + size + " px)");
        }
    }

    private void buildInfo(World world)
    {
        for (int id = 0; id < 256; id++)
        {
            Tiles.Tile tile = Tiles.getTile((byte)id);
            if (tile == null) continue;
            // Each type's roughness style comes from GrassField with data byte 0; style 3 is
            // folded into 1.
            int style = GrassField.styleOf(world, tile, (byte)0);
            if (style == 3) style = 1; // style 3 is treated as style 1 here
            int layer = layerOfType[id];
            // Types without a layer, or with style 0, leave byte 1 of the entry at zero.
            if (layer < 0 || style == 0) continue;
            // A layer keeps the first roughness class assigned to it.
            if (table.get(layer * 4 + 1) == 0) table.put(layer * 4 + 1, (byte)style);
        }
        // infoReady is set after one pass even if every style was 0.
        infoReady = true;
        tableDirty = true;
    }

    private void load(World world, int layer)
    {
        // Counting first means every early return below, including a texture that never becomes
        // valid, moves the layer toward giving up.
        attempts[layer]++;
        Tiles.Tile tile = Tiles.getTile((byte)representative[layer]);
        Texture tex = TerrainTexture.getTileTexture(world, tile);
        // A null texture spends all tries at once, so ready() stops waiting for this layer.
        if (tex == null) { attempts[layer] = MAX_ATTEMPTS; return; } // no texture, no layer: the type keeps the game colour
        if (!tex.isValid())
        {
            // Ask the game to load the texture; later frames retry until it is valid.
            tex.reinit();
            // If reinit did not make the texture valid, a later even frame tries again while tries
            // remain.
            if (!tex.isValid()) return;
        }

        // Both bindings and both alignments are saved and restored in finally, so the game's GL
        // state is the same after any return or throw.
        int prev2d = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevArray = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        int prevPack = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        int prevUnpack = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        try
        {
            // Alignment 4 matches rows of 4-byte RGBA texels, so readback and upload rows carry no
            // padding.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex.getId());
            int w0 = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h0 = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Returning inside try still runs the finally restore; the try is already counted.
            if (w0 <= 0 || h0 <= 0) return; // texture has no data yet, retry later

            // Pick the smallest existing mip level that is still at least the
            // target size in both dimensions.
            int level = 0;
            // Example: a 2048 x 2048 texture with size 512 moves to level 1 (1024) and level 2
            // (512), then stops because level 3 would be 256. Each step also needs that level to
            // report a nonzero width.
            while (w0 >> (level + 1) >= size && h0 >> (level + 1) >= size
                && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level + 1, GL11.GL_TEXTURE_WIDTH) > 0) level++;
            int w = Math.max(1, w0 >> level);
            int h = Math.max(1, h0 >> level);

            // Sized to the chosen level at 4 bytes per texel, the layout glGetTexImage writes for
            // RGBA and UNSIGNED_BYTE.
            ByteBuffer src = BufferUtil.newByteBuffer(w * h * 4);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, src);

            ByteBuffer dst = BufferUtil.newByteBuffer(size * size * 4);
            double mean = resample(src, w, h, dst);

            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, texture);
            // Writes level 0 of the single layer at z offset layer; the smaller levels come from
            // glGenerateMipmap, which rebuilds them for every layer.
            GL12.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, layer, size, size, 1,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, dst);
            // Rebuild the mip chain of the array after the new layer.
            GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D_ARRAY);

            // State is recorded only after the upload succeeded, so a GL exception leaves the
            // layer unloaded and able to be retried.
            source[layer] = tex;
            loaded[layer] = true;
            meanOfLayer[layer] = (float)mean;
            table.put(layer * 4, (byte)layer);
            // The mean luma is scaled to a byte and clamped to 1..255: a mean of 0.5 gives 128,
            // and 0.0 gives 1.
            table.put(layer * 4 + 2, (byte)Math.max(1, Math.min(255, Math.round(mean * 255.0))));
            tableDirty = true;
        }
        finally
        {
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, prevPack);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevUnpack);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev2d);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, prevArray);
        }
    }

    /** Box-filter resample of the source level to the square target. Returns the mean luma of the resampled texels. */
    private double resample(ByteBuffer src, int w, int h, ByteBuffer dst)
    {
        // lum adds up each target texel's luma; the sum is normalised at the end.
        double lum = 0.0;
        for (int y = 0; y < size; y++)
        {
            // Source rows for target row y run from sy0 up to sy1, not including sy1. With h=1024
            // and size=512, row 3 covers rows 6..7. With h=256, row 3 gets sy0=1 and
            // sy1=max(2,2)=2, so one row. The max keeps n at least 1.
            int sy0 = y * h / size;
            int sy1 = Math.max(sy0 + 1, (y + 1) * h / size);
            for (int x = 0; x < size; x++)
            {
                int sx0 = x * w / size;
                // Columns use the same spans as rows, so upscaling repeats source texels and
                // downscaling averages blocks.
                int sx1 = Math.max(sx0 + 1, (x + 1) * w / size);
                int r = 0, g = 0, b = 0, a = 0, n = 0;
                for (int sy = sy0; sy < sy1; sy++)
                {
                    for (int sx = sx0; sx < sx1; sx++)
                    {
                        int o = (sy * w + sx) * 4;
                        r += src.get(o) & 255;
                        g += src.get(o + 1) & 255;
                        b += src.get(o + 2) & 255;
                        a += src.get(o + 3) & 255;
                        n++;
                    }
                }
                int o = (y * size + x) * 4;
                // Integer division truncates each averaged channel.
                dst.put(o, (byte)(r / n));
                dst.put(o + 1, (byte)(g / n));
                dst.put(o + 2, (byte)(b / n));
                dst.put(o + 3, (byte)(a / n));
                // Rec. 601 weights are applied to the channel sums divided by n, that is, to the
                // texel's average colour before truncation.
                lum += (0.299 * r + 0.587 * g + 0.114 * b) / n;
            }
        }
        // Dividing by 255 and by the texel count gives a mean between 0 and 1.
        return lum / (255.0 * size * size);
    }
}
