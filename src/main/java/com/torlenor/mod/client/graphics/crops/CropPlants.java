/*
 * Turns each crop's texture into separate plant sprites for the terrain decorator. On first use a
 * background thread reads every crop texture (DDS blocks are decoded here, other formats go
 * through ImageIO). For each age it measures how opaque each of 128 columns is and the average
 * colour, then cuts the columns into plant-sized spans stored in shared maps. Until that thread
 * sets state to 2, addSprites answers -1 so the flat rows are drawn; afterwards build turns each
 * span into two or three crossed, seeded-random sprites per row. Any exception while placing
 * sprites sets state 3, after which every tile keeps its flat rows.
 */
package com.torlenor.mod.client.graphics.crops;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.terrain.FieldFurrows;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.mesh.FieldData;
import com.torrodex.mesh.Tiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Replaces the flat crop rows of a field tile with single plants cut out of the
 * crop texture.
 *
 * <p>The texture holds one cell per age. Each cell is read (DDS or any format
 * ImageIO understands), its silhouette is split into separate plants along its
 * coverage, and every plant is drawn as two or three crossed cards. When that
 * cannot be done, the flat rows stay as they were.</p>
 */
@SuppressWarnings("unused")
public final class CropPlants {

    private static final Logger logger = Logger.getLogger(CropPlants.class.getName());

    /** Plant rows per field tile. */
    static final int ROWS = 16;

    /** Length of one plant row, in metres. */
    static final float ROW_LENGTH = 2f;

    /** The texture gives each age this much room on its axes. */
    static final float CELL_U = 0.5f;
    /**
     * Together with CELL_U this divides the texture into two columns and four rows, one cell per
     * age: age 5 sits in the right column of the third row, at u 0.5, v 0.5.
     */
    static final float CELL_V = 0.25f;
    /** How wide one plant is meant to grow, in metres. Plants are cut toward this. */
    static final float TARGET_WIDTH = 0.38f;
    /** The narrowest a plant may be cut down to. */
    static final float MIN_WIDTH = 0.18f;
    /** The widest a plant may grow before it has to be cut into pieces. */
    static final float MAX_WIDTH = 0.75f;
    /** Columns at or under this fraction of the peak coverage count as empty. */
    static final float EMPTY_SLICE = 0.02f;
    /** Columns sampled across one age's cell. */
    static final int PROFILE_COLUMNS = 128;
    /** No texture is bigger than this. */
    static final int MAX_TEXTURE_BYTES = 64 * 1024 * 1024;

    /**
     * Compared with the format field at byte 84 of the DDS header; they pick the block size and
     * the alpha decoding in ddsPixels.
     */
    private static final int FOURCC_DXT1 = 0x31545844;
    private static final int FOURCC_DXT3 = 0x33545844;
    private static final int FOURCC_DXT5 = 0x35545844;

    /**
     * Keyed by model resource name; each value holds, per age 0 to 7, the slice bounds from
     * slice(). Filled only by the loader thread and read by addSprites once state is 2.
     */
    private static final Map<String, float[][]> profiles = new ConcurrentHashMap<>();
    /**
     * Same keys as profiles, holding one averaged RGB per age or null; an entry is stored only
     * when the texture also yielded coverage.
     */
    private static final Map<String, float[][]> colours = new ConcurrentHashMap<>();
    /**
     * Only startLoading moves it from 0 to 1, and only loadAll sets 2; 3 comes from addSprites on
     * any failure, and since startLoading acts only on 0, loading is never retried after that.
     */
    private static volatile int state; // 0 not started, 1 loading, 2 ready, 3 given up
    /**
     * Set by loadAll after state becomes 2 and cleared by consumeReady, so a caller sees one true
     * per finished load.
     */
    private static volatile boolean ready;

    private CropPlants() {
    }

    /** True once after the textures have finished loading. */
    public static boolean consumeReady() {
        if (!ready) {
            return false;
        }
        ready = false;
        return true;
    }

    /**
     * Fills {@code sprites} with the plants of this tile and returns the count.
     *
     * @return number of sprites filled, {@code 0} to draw nothing here
     * or {@code -1} to keep the flat rows entirely.
     */
    public static int addSprites(DecoratorSprite[] sprites, World world, int xTile, int yTile) {
        // Every exit other than build returns 0 or -1; the catch turns any failure, including one
        // thrown inside build or a sprite compile, into -1 and disables the feature for all later
        // tiles.
        try {
            if (CropField.active()) {
                // The other crop renderer draws this tile; only make sure the textures get read.
                startLoading();
                return 0;
            }
            // startLoading does nothing once state has left 0, so calling it on every tile while
            // loading or after giving up costs only the lock.
            if (state != 2) {
                startLoading();
                return -1;
            }
            NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
            Tiles.Tile tile = buffer.getTileType(xTile, yTile);
            byte data = buffer.getData(xTile, yTile);
            // A null here means the loader stored nothing under this crop's resource name, either
            // because it skipped the type or the texture was unusable.
            float[][] cells = profiles.get(FieldData.getModelResourceName(FieldData.getType(tile, data)));
            if (cells == null) {
                // No usable texture for this crop.
                return -1;
            }
            int age = FieldData.getAge(data);
            // cells always has eight entries, one per age; an age whose cell was blank has an
            // empty array and falls through to -1 here.
            float[] slices = cells[age];
            if (slices == null || slices.length < 2) {
                return -1;
            }
            // slices holds a start and end u per plant, so eight values mean four plants per row.
            int perRow = slices.length / 2;
            int rowStep = 1;
            // Each plant needs cards sprites in each of the 16 rows. Example: 4 plants and 100
            // sprites give 100 / 64 = 1 card, too few; using every second row gives 100 / (8 * 4)
            // = 3 cards.
            int cards = Math.min(3, sprites.length / (ROWS * perRow));
            if (cards < 2) {
                // A dense, mature field would not fit if every row grew a card of
                // every slice. Thin it out down the rows instead, or keep the flat
                // rows.
                rowStep = 2;
                cards = Math.min(3, sprites.length / (ROWS / rowStep * perRow));
            }
            if (cards < 2) {
                return -1;
            }
            return build(sprites, world, buffer, xTile, yTile, data, age, slices, cards, rowStep);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "CropPlants: falling back to the flat crop rows", t);
            // Any state other than 2 makes every later call return -1, so one failure reverts
            // every field to flat rows.
            state = 3;
            return -1;
        }
    }

    /** Places every plant of one tile into {@code sprites}. */
    private static int build(DecoratorSprite[] sprites, World world, NearTerrainDataBuffer buffer, int xTile, int yTile,
            byte data, int age, float[] slices, int cards, int rowStep) {
        // Every row draws its random values whether or not it is skipped, so the
        // plants stay the same whatever row stride was chosen.
        Random random = new Random(buffer.getRandomSeed(xTile, yTile));
        // Tended fields get smaller row lean, sideways shift and yaw spread, so their rows look
        // straighter.
        boolean tended = FieldData.isTended(data);
        float xFarmed = tended ? 0.2f : 0.8f;
        float yFarmed = tended ? 0.2f : 0.5f;
        float yawJitter = tended ? 0.35f : 1.2f;
        // Cell origin of this age in texture space: age 3 gives u0 0.5 and v0 0.25; slice bounds
        // are offsets inside this cell.
        float u0 = (age % 2) / 2f;
        float v0 = (age / 2) / 4f;
        // True for ages 2, 3, 6 and 7, the second and fourth cell rows.
        boolean flipped = (age / 2 + 1) % 2 == 0;
        // Furrow alignment applies only when the setting is on and FieldFurrows reports itself
        // enabled.
        boolean align = SkloGraphics.alignCropsToFurrows && FieldFurrows.enabled();
        int count = 0;
        for (int row = 0; row < ROWS; row++) {
            // Row position in world units, four per tile.
            float xCenter = (xTile + (row + 0.5f) / ROWS) * 4f;
            // x0 and x1 sit symmetrically around xCenter, so the row leans across the tile by up
            // to xFarmed end to end: up to 0.8 units on an untended field.
            float xDrift = (random.nextFloat() - 0.5f) * xFarmed;
            float yShift = (random.nextFloat() - 0.5f) * yFarmed;
            // A row starts one unit past yTile * 4 and runs ROW_LENGTH, so unshifted it covers the
            // middle two of the tile's four units.
            float yStart = (yTile + 0.25f - yShift) * 4f;
            float x0 = xCenter - xDrift;
            float x1 = xCenter + xDrift;
            if (align) {
                // Move the row onto its furrow.
                float c = FieldFurrows.cropCenter(x0, x1);
                float d = FieldFurrows.cropDrift(x0, x1);
                x0 = c - d;
                x1 = c + d;
            }
            // Small random height and brightness per row.
            float height = 1.0f + (random.nextFloat() - random.nextFloat()) * 0.05f;
            float brightness = 0.8f + random.nextFloat() * 0.2f;
            // With rowStep 2 only even rows place plants; the row's own random draws above happen
            // either way.
            if (row % rowStep != 0) {
                continue;
            }
            // Direction of the row from (x0, yStart) to (x1, yStart + ROW_LENGTH), matching how px
            // and py are interpolated below.
            float rowYaw = (float) Math.atan2(ROW_LENGTH, x1 - x0);
            for (int s = 0; s + 1 < slices.length; s += 2) {
                float a = slices[s];
                float b = slices[s + 1];
                // Slice bounds run from 0 to CELL_U, so t is the plant's centre as a fraction of
                // the row: a = 0.1, b = 0.2 gives t = 0.3, placing it 0.6 units along.
                float t = (a + b) * 0.5f / CELL_U;
                float px = x0 + (x1 - x0) * t;
                float py = yStart + ROW_LENGTH * t;
                float scale = 0.88f + random.nextFloat() * 0.24f;
                // A slice's share of the cell maps to the same share of the row: 0.1 u out of 0.5
                // is 0.4 units wide, so halfWidth is 0.2 times scale.
                float halfWidth = (b - a) / CELL_U * ROW_LENGTH * scale * 0.5f;
                float plantHeight = height * scale;
                float shade = brightness * (0.93f + random.nextFloat() * 0.07f);
                float yaw = rowYaw + (random.nextFloat() - 0.5f) * yawJitter;
                boolean mirror = random.nextBoolean();
                for (int k = 0; k < cards; k++) {
                    // The caller's array bounds the total; once it is full, the tile is returned
                    // partly planted rather than overflowing.
                    if (count >= sprites.length) {
                        return count;
                    }
                    // Cards are spread evenly over half a turn: two cards cross at 90 degrees,
                    // three sit 60 degrees apart.
                    float angle = yaw + (float) Math.PI * k / cards;
                    float dx = (float) Math.cos(angle) * halfWidth;
                    float dy = (float) Math.sin(angle) * halfWidth;
                    DecoratorSprite sprite = sprites[count];
                    // Sprites already in the array are reused across calls; only empty slots get a
                    // new object.
                    if (sprite == null) {
                        sprite = new DecoratorSprite();
                        sprites[count] = sprite;
                    }
                    // Each card is centred on the plant and reaches halfWidth to either side along
                    // its angle.
                    sprite.setPosition(px - dx, py - dy, px + dx, py + dy);
                    sprite.setSpriteHeight(plantHeight);
                    sprite.setColor(shade, shade, shade);
                    // A negative width starting at u0 + b mirrors the texture; XOR with odd k
                    // makes neighbouring cards of a plant face opposite ways.
                    if (mirror ^ (k % 2 == 1)) {
                        sprite.setTexCoords(u0 + b, v0, a - b, CELL_V);
                    } else {
                        sprite.setTexCoords(u0 + a, v0, b - a, CELL_V);
                    }
                    sprite.setFlipped(flipped);
                    // One quad per card.
                    sprite.setSubdivision(1);
                    sprite.compile(world);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Being synchronized, the check and the move to 1 happen together, so concurrent callers start
     * only one loader thread.
     */
    private static synchronized void startLoading() {
        if (state != 0) {
            return;
        }
        state = 1;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadAll();
            }
        }, "SkloGraphics crop plants");
        // A daemon thread does not keep the JVM running when the client exits.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static void loadAll() {
        int loaded = 0;
        // Field types 0 to 20, the same 21 indices the CropTable arrays cover.
        for (int type = 0; type <= 20; type++) {
            if (type == 5 || type == 15) {
                // These field types keep their flat rows.
                continue;
            }
            String name = FieldData.getModelResourceName(type);
            // A resource name already in profiles is not read again.
            if (profiles.containsKey(name)) {
                continue;
            }
            try {
                // load returns null for a missing or unusable texture; that crop then simply gets
                // no entry.
                float[][] cells = load(name);
                if (cells != null) {
                    profiles.put(name, cells);
                    loaded++;
                }
            } catch (Throwable t) {
                // One broken texture costs that one crop, not all of them.
                logger.log(Level.WARNING, "CropPlants: could not read " + name + ", that crop keeps its flat rows", t);
            }
        }
        logger.info("CropPlants: " + loaded + " crop textures cut into single plants, crops now grow as 3D plants");
        // state goes to 2 only after every put, so addSprites never sees state 2 while textures
        // are still being added.
        state = 2;
        ready = true;
    }

    /** @return one array of slice boundaries per age, or {@code null} if the texture is unusable. */
    private static float[][] load(String name) throws IOException {
        // Returns null when the resource is missing, cannot be decoded, or its cells are too small
        // to profile.
        ResourceUrl url = WurmClientBase.getResourceManager().getResource(name);
        if (url == null || !url.exists()) {
            return null;
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = readAll(in);
        }
        int[] size = new int[2];
        // Both decoders write width and height into size and return ARGB pixels row by row.
        int[] argb = url.isDDS() ? ddsPixels(bytes, size) : imagePixels(bytes, size);
        if (argb == null) {
            return null;
        }
        int[] alpha = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // The unsigned shift keeps alpha in 0 to 255 even when the top bit is set.
            alpha[i] = argb[i] >>> 24;
        }
        float[][] coverage = cellCoverage(alpha, size[0], size[1]);
        if (coverage == null) {
            return null;
        }
        // Colour is measured off the pixel data we already have.
        colours.put(name, cellColours(argb, size[0], size[1]));
        // Coverage has eight rows, one per age, and each is cut independently.
        float[][] cells = new float[8][];
        for (int age = 0; age < 8; age++) {
            cells[age] = slice(coverage[age]);
        }
        return cells;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Reads to the end of the stream; going past MAX_TEXTURE_BYTES throws, which loadAll logs
        // as a failure for that one crop only.
        ByteArrayOutputStream out = new ByteArrayOutputStream(2 * 1024 * 1024);
        byte[] buf = new byte[65536];
        int total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > MAX_TEXTURE_BYTES) {
                throw new IOException("crop texture larger than " + MAX_TEXTURE_BYTES + " bytes");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int[] imagePixels(byte[] bytes, int[] size) throws IOException {
        // ImageIO.read returns null for formats it has no reader for; load then treats the texture
        // as unusable.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // getRGB returns packed ARGB, the same layout ddsPixels produces.
                argb[y * w + x] = image.getRGB(x, y);
            }
        }
        size[0] = w;
        size[1] = h;
        return argb;
    }

    /**
     * Average colour of the opaque texels in each age's cell of the texture.
     *
     * @return one (r, g, b) triple per age, {@code null} for ages with too few opaque texels.
     */
    static float[][] cellColours(int[] argb, int width, int height) {
        // Integer division drops an odd trailing column or leftover rows, which are never read.
        int cellWidth = width / 2;
        int cellHeight = height / 4;
        float[][] out = new float[8][];
        for (int age = 0; age < 8; age++) {
            int cx = (age % 2) * cellWidth;
            int cy = (age / 2) * cellHeight;
            double r = 0;
            double g = 0;
            double b = 0;
            int n = 0;
            for (int y = cy; y < cy + cellHeight; y++) {
                for (int x = cx; x < cx + cellWidth; x++) {
                    int c = argb[y * width + x];
                    // Texels with alpha above 127 count as part of the plant; the rest are
                    // ignored.
                    if (c >>> 24 > 127) {
                        r += (c >> 16 & 0xff) / 255.0;
                        g += (c >> 8 & 0xff) / 255.0;
                        b += (c & 0xff) / 255.0;
                        n++;
                    }
                }
            }
            // PROFILE_COLUMNS / 8 is 16, so a cell needs at least 17 such texels.
            if (n > PROFILE_COLUMNS / 8) {
                // Only ages with enough opaque texels get a colour.
                out[age] = new float[] { (float) (r / n), (float) (g / n), (float) (b / n) };
            }
        }
        return out;
    }

    /**
     * @return RGB of one age's plants, or {@code null} where none was measured or
     * this is not one of the crops we carry a texture for.
     */
    public static float[] colour(int fieldType, int age) {
        // Returns null until the loader has stored this crop, then the age's triple, which may
        // itself be null.
        float[][] c = colours.get(FieldData.getModelResourceName(fieldType));
        if (c == null || age < 0 || age >= c.length) {
            return null;
        }
        return c[age];
    }

    /** True once loading has finished. */
    public static boolean loaded() {
        return state == 2;
    }

    /** Asks for the textures to be cut up ahead of the first crop ever drawn with them. */
    public static void requestLoad() {
        // The unlocked check only avoids taking the lock; startLoading repeats it under the lock.
        if (state == 0) {
            startLoading();
        }
    }

    private static int[] ddsPixels(byte[] bytes, int[] size) {
        // DDS is little-endian with a 128-byte header; height sits at byte 12, width at 16, mip
        // count at 28 and the format code at 84.
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 128 || b.getInt(0) != 0x20534444) {
            return null;
        }
        int height = b.getInt(12);
        int width = b.getInt(16);
        // A mip count of 0 is treated as one level.
        int mips = Math.max(1, b.getInt(28));
        int fourcc = b.getInt(84);
        int blockBytes;
        if (fourcc == FOURCC_DXT1) {
            blockBytes = 8;
        } else if (fourcc == FOURCC_DXT3 || fourcc == FOURCC_DXT5) {
            blockBytes = 16;
        } else {
            return null;
        }
        int offset = 128;
        // Skips larger mip levels while the next one is still at least 256 wide and 16 high.
        // Example: a 2048 by 1024 DXT1 texture with a full chain skips 1 MiB, 256 KiB and 64 KiB
        // of blocks and decodes the 256 by 128 level at byte 1376384.
        for (int level = 0; level + 1 < mips && width / 2 >= 256 && height / 2 >= 16; level++) {
            offset += Math.max(1, (width + 3) / 4) * Math.max(1, (height + 3) / 4) * blockBytes;
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
        }
        int bw = Math.max(1, (width + 3) / 4);
        int bh = Math.max(1, (height + 3) / 4);
        // A file that ends before the chosen level is rejected rather than read past its end.
        if (offset + bw * bh * blockBytes > bytes.length) {
            return null;
        }
        // Despite its name this holds full ARGB texels; width and height are rounded up to whole 4
        // by 4 blocks.
        int[] alpha = new int[(bw * 4) * (bh * 4)];
        int stride = bw * 4;
        b.position(offset);
        int[] block = new int[16];
        int[] table = new int[8];
        int[] palette = new int[4];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                // DXT5 alpha: two 8-bit endpoints, then sixteen 3-bit indices packed little-endian
                // in 48 bits.
                if (fourcc == FOURCC_DXT5) {
                    int a0 = b.get() & 0xff;
                    int a1 = b.get() & 0xff;
                    long bits = 0;
                    for (int i = 0; i < 6; i++) {
                        bits |= (long) (b.get() & 0xff) << (8 * i);
                    }
                    table[0] = a0;
                    table[1] = a1;
                    // With a0 > a1 there are six evenly spaced values between the endpoints, such
                    // as 218 next to 255 when a1 is 0; otherwise four, plus fixed 0 and 255.
                    if (a0 > a1) {
                        for (int i = 1; i < 7; i++) {
                            table[1 + i] = ((7 - i) * a0 + i * a1) / 7;
                        }
                    } else {
                        for (int i = 1; i < 5; i++) {
                            table[1 + i] = ((5 - i) * a0 + i * a1) / 5;
                        }
                        table[6] = 0;
                        table[7] = 255;
                    }
                    for (int i = 0; i < 16; i++) {
                        block[i] = table[(int) (bits >>> (3 * i) & 7)];
                    }
                } else if (fourcc == FOURCC_DXT3) {
                    long bits = b.getLong();
                    for (int i = 0; i < 16; i++) {
                        // Sixteen explicit 4-bit alphas; times 17 maps 15 to 255 and 0 to 0.
                        block[i] = (int) (bits >>> (4 * i) & 0xf) * 17;
                    }
                } else {
                    // Plain DXT1 is opaque except for the index-3 case handled below.
                    for (int i = 0; i < 16; i++) {
                        block[i] = 255;
                    }
                }
                // Every format ends each block with the same colour part: two RGB565 endpoints and
                // sixteen 2-bit indices.
                int c0 = b.getShort() & 0xffff;
                int c1 = b.getShort() & 0xffff;
                int bits = b.getInt();
                // In DXT1, endpoints ordered c0 <= c1 select three colours plus transparent black.
                boolean threeColour = fourcc == FOURCC_DXT1 && c0 <= c1;
                palette[0] = rgb565(c0);
                palette[1] = rgb565(c1);
                palette[2] = threeColour ? blend(palette[0], palette[1], 1, 1) : blend(palette[0], palette[1], 2, 1);
                palette[3] = threeColour ? 0 : blend(palette[0], palette[1], 1, 2);
                for (int i = 0; i < 16; i++) {
                    int idx = bits >>> (2 * i) & 3;
                    int a = threeColour && idx == 3 ? 0 : block[i];
                    // Texel i of a block lies in block row i / 4 and column i % 4.
                    alpha[(by * 4 + (i >> 2)) * stride + bx * 4 + (i & 3)] = a << 24 | palette[idx];
                }
            }
        }
        size[0] = bw * 4;
        size[1] = bh * 4;
        return alpha;
    }

    private static int rgb565(int c) {
        // Scales each 5- or 6-bit channel to 0..255, so 31 and 63 both become 255.
        int r = (c >> 11 & 0x1f) * 255 / 31;
        int g = (c >> 5 & 0x3f) * 255 / 63;
        int b = (c & 0x1f) * 255 / 31;
        return r << 16 | g << 8 | b;
    }

    private static int blend(int x, int y, int wx, int wy) {
        int sum = wx + wy;
        // Per-channel weighted mean with truncation; weights 2 and 1 give two thirds of x plus one
        // third of y.
        int r = ((x >> 16 & 0xff) * wx + (y >> 16 & 0xff) * wy) / sum;
        int g = ((x >> 8 & 0xff) * wx + (y >> 8 & 0xff) * wy) / sum;
        int b = ((x & 0xff) * wx + (y & 0xff) * wy) / sum;
        return r << 16 | g << 8 | b;
    }

    /**
     * @return coverage in [0, 1] for every age across a fixed number of columns, or
     * {@code null} when the texture is too small.
     */
    static float[][] cellCoverage(int[] alpha, int width, int height) {
        // Uses the same two-by-four cell layout as cellColours, but reads only the alpha values
        // load extracted.
        int cellWidth = width / 2;
        int cellHeight = height / 4;
        // PROFILE_COLUMNS / 16 is 8, so cells must be at least 8 texels wide and 4 high.
        if (cellWidth < PROFILE_COLUMNS / 16 || cellHeight < 4) {
            return null;
        }
        float[][] coverage = new float[8][PROFILE_COLUMNS];
        for (int age = 0; age < 8; age++) {
            int cx = (age % 2) * cellWidth;
            int cy = (age / 2) * cellHeight;
            for (int col = 0; col < PROFILE_COLUMNS; col++) {
                // Each column covers [xa, xb), at least one texel; in a 64-texel cell, column 5
                // gets xa 2 and xb 3, so narrow cells repeat texels across columns.
                int xa = cx + col * cellWidth / PROFILE_COLUMNS;
                int xb = Math.max(xa + 1, cx + (col + 1) * cellWidth / PROFILE_COLUMNS);
                int solid = 0;
                for (int x = xa; x < xb; x++) {
                    for (int y = cy; y < cy + cellHeight; y++) {
                        if (alpha[y * width + x] > 127) {
                            solid++;
                        }
                    }
                }
                // The fraction of texels with alpha above 127 in that strip, from 0 to 1.
                coverage[age][col] = solid / (float) ((xb - xa) * cellHeight);
            }
        }
        return coverage;
    }

    /**
     * @return texture u offsets within the age's cell, two per plant, or an empty array when the age is blank.
     */
    static float[] slice(float[] coverage) {
        // Positions below are column indices 0..n; only the result is converted to u by column *
        // CELL_U / n, so column 128 maps to 0.5.
        int n = coverage.length;
        float peak = 0;
        for (float c : coverage) {
            peak = Math.max(peak, c);
        }
        if (peak <= 0) {
            return new float[] {};
        }
        // A column counts as empty when it is a sliver next to the peak, not only
        // when it is fully transparent.
        float notch = peak * EMPTY_SLICE;
        int first = 0;
        // first and last bracket the non-empty columns, with last exclusive.
        while (first < n && coverage[first] <= notch) {
            first++;
        }
        int last = n;
        while (last > first && coverage[last - 1] <= notch) {
            last--;
        }
        if (first >= last) {
            return new float[] {};
        }
        float metresPerColumn = ROW_LENGTH / n;
        // smooth[i] averages up to four columns around the boundary before column i, divided by
        // peak so the densest column is about 1.
        float[] smooth = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float sum = 0;
            int k = 0;
            for (int j = i - 2; j <= i + 1; j++) {
                if (j >= 0 && j < n) {
                    sum += coverage[j];
                    k++;
                }
            }
            smooth[i] = k > 0 ? sum / k / peak : 0;
        }
        // The floor of the silhouette, so a cut happens where the ground is visible and
        // not in the middle of a leaf.
        float[] sorted = Arrays.copyOfRange(smooth, first, last);
        Arrays.sort(sorted);
        // Roughly the 20th percentile of the smoothed silhouette between first and last.
        float baseline = sorted[sorted.length / 5];
        // One column is 2 / 128 = 0.015625 metres, so minCols is 12 and maxCols is 48.
        int minCols = Math.max(1, Math.round(MIN_WIDTH / metresPerColumn));
        int maxCols = Math.max(minCols, Math.round(MAX_WIDTH / metresPerColumn));
        float span = (last - first) * metresPerColumn;
        // Up to 48 columns, the whole occupied span becomes a single plant.
        if (span <= MAX_WIDTH) {
            return new float[] { first * CELL_U / n, last * CELL_U / n };
        }
        // Choose the cuts by dynamic programming: pieces close to the target width,
        // cut preferably where the coverage is low.
        float[] cost = new float[n + 1];
        int[] previous = new int[n + 1];
        Arrays.fill(cost, Float.MAX_VALUE);
        cost[first] = 0;
        for (int end = first + 1; end <= last; end++) {
            // Cutting through dense coverage is penalised.
            float cutCost = end == last ? 0 : Math.max(0, smooth[end] - baseline) * 10;
            for (int start = Math.max(first, end - maxCols); start <= end - 1; start++) {
                if (cost[start] == Float.MAX_VALUE) {
                    continue;
                }
                int length = end - start;
                // Pieces shorter than minCols are allowed only as the final piece ending at last.
                if (length < minCols && end != last) {
                    continue;
                }
                // Squared relative deviation from TARGET_WIDTH: 24 columns (0.375 m) cost about
                // 0.0002, 48 columns (0.75 m) about 0.95.
                float dev = (length * metresPerColumn - TARGET_WIDTH) / TARGET_WIDTH;
                float c = cost[start] + cutCost + dev * dev;
                if (c < cost[end]) {
                    cost[end] = c;
                    previous[end] = start;
                }
            }
        }
        if (cost[last] == Float.MAX_VALUE) {
            // No valid split: keep the whole span as one plant.
            return new float[] { first * CELL_U / n, last * CELL_U / n };
        }
        int pieces = 0;
        // Walks the chosen predecessors back from last to count pieces, then again to fill bounds
        // from the right end.
        for (int at = last; at != first; at = previous[at]) {
            pieces++;
        }
        int[] bounds = new int[pieces + 1];
        int idx = pieces;
        for (int at = last; ; at = previous[at]) {
            bounds[idx--] = at;
            if (at == first) {
                break;
            }
        }
        float[] out = new float[pieces * 2];
        int used = 0;
        for (int p = 0; p < pieces; p++) {
            int start = bounds[p];
            int end = bounds[p + 1];
            float sum = 0;
            for (int c = start; c < end; c++) {
                sum += coverage[c];
            }
            // Pieces whose mean coverage is under the empty threshold are dropped, leaving a gap
            // in the row.
            if (sum / (end - start) < peak * EMPTY_SLICE) {
                continue;
            }
            out[used++] = start * CELL_U / n;
            out[used++] = end * CELL_U / n;
        }
        return Arrays.copyOf(out, used);
    }
}
