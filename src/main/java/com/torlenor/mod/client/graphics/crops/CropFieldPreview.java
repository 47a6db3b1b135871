/*
 * Lets a player see, on their own client only, how crop fields would look, by overwriting soft
 * ground tiles around an anchor in the near terrain buffer with field tiles built from a crop id,
 * a growth stage and a tended flag. The command parses options into static state and restores any
 * earlier preview. Then apply takes cells from layout, filters them through suitable, writes type
 * and data bytes straight into the buffer's private arrays by reflection, and remembers each
 * tile's original bytes. Server strips overwrite those arrays, so onStrip writes the remembered
 * tiles again after each strip, and restore puts the originals back. All state is static and
 * guarded by lock.
 */
package com.torlenor.mod.client.graphics.crops;

import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.mesh.Tiles;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Client-only preview of crop fields: rewrites ground tiles around the player into field tiles
 * (each data byte encodes crop, growth stage and the tended flag) and applies them again after
 * every terrain strip that arrives.
 *
 *   crop_preview                      - all crops in blocks around the player (toggles off when on)
 *   crop_preview ages                 - every crop as a row of growth stages 0-7
 *   crop_preview <crop> [age 0-7]     - one crop covering a radius around the player
 *   crop_preview off | list | status  - remove it / list crops and ages / where it is
 */
public final class CropFieldPreview {
    private static final Logger logger = Logger.getLogger(CropFieldPreview.class.getName());

    private CropFieldPreview() {
    }

    /**
     * The index in this array is the crop id written into field data; ids 16 and above go on the
     * second field tile type, so the order must stay fixed.
     */
    static final String[] NAMES = {
            "barley", "wheat", "rye", "oat", "corn", "pumpkin", "potato", "cotton",
            "wemp", "garlic", "onion", "reed", "rice", "strawberry", "carrot",
            "cabbage", "tomato", "sugarbeet", "lettuce", "peas", "cucumber"
    };
    /**
     * Indexed by growth stage 0-7; stages 5 and 6 both read as ripe.
     */
    static final String[] AGES = {
            "freshly sown", "sprouting", "growing", "halfway",
            "almost ripe", "ripe", "ripe", "only weeds"
    };

    /**
     * Lower-cases the word and drops underscores and hyphens. It then checks plurals and other
     * spellings before exact names, and returns -1 for anything unknown so the parser can try
     * other word kinds. For example "Sugar_Beet" becomes "sugarbeet" and returns 17.
     */
    static int cropIndex(String text) {
        String k = text.toLowerCase().replace("_", "").replace("-", "");
        if (k.equals("hemp")) return 8;
        if (k.equals("strawberries")) return 13;
        if (k.equals("carrots")) return 14;
        if (k.equals("tomatoes")) return 16;
        if (k.equals("beet") || k.equals("sugar") || k.equals("beets")) return 17;
        if (k.equals("pea") || k.equals("peapods")) return 19;
        if (k.equals("cucumbers")) return 20;
        if (k.equals("potatoes")) return 6;
        if (k.equals("onions")) return 10;
        if (k.equals("oats")) return 3;
        if (k.equals("maize")) return 4;
        if (k.equals("cabbages")) return 15;
        if (k.equals("pumpkins")) return 5;
        for (int i = 0; i < NAMES.length; ++i) {
            if (NAMES[i].equals(k)) return i;
        }
        return -1;
    }

    // Order of the crops (indices into NAMES) in the "all" and "ages" layouts.
    static final int[] ORDER = {1, 0, 2, 3, 12, 4, 8, 11, 7, 6, 14, 17, 9, 10, 18, 13, 16, 19, 20, 5, 15};
    // Layout modes.
    private static final int MODE_ALL = 0;
    private static final int MODE_AGES = 1;
    private static final int MODE_SINGLE = 2;

    private static final int DROP_DISTANCE = 200; // strips this far from the anchor drop the preview
    /**
     * Guards every static field below; command and onStrip both hold it, and apply and restore
     * expect their caller to hold it.
     */
    private static final Object lock = new Object();
    /**
     * Keyed by key(x, y); the values are sign-extended bytes, so every comparison casts back to
     * byte.
     */
    private static final Map<Long, int[]> tiles = new HashMap<>(); // position -> {origType, origData, ourType, ourData}
    /**
     * True only while tiles holds a written preview; onStrip returns at once when it is false.
     */
    private static boolean active;
    /**
     * Anchor in tile units (player position divided by 4 and floored); it moves only when no
     * preview runs or when 'here' is given.
     */
    private static int anchorX;
    private static int anchorY;
    private static int mode = MODE_ALL;
    private static int crop = 1;
    private static int age = 5;
    private static boolean tended = true;
    private static int size = 3; // block edge in "all" mode
    /**
     * Set once size is given; it switches ages mode from its fixed 2-tile cells to the given size.
     */
    private static boolean sizeSet;
    private static int radius = 10;
    /**
     * Layout cells that suitable rejected during the last apply; the count is shown to the player.
     */
    private static int skipped;
    /**
     * Inclusive bounding box of the written tiles, which onStrip uses to skip strips that cannot
     * touch the preview; it stays inverted (min above max) when nothing was written.
     */
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;

    /**
     * Reflection handles, looked up on first use and cached.
     */
    private static Field typesField;
    private static Field datasField;
    private static Method updateListeners;

    /** crop_preview console command. */
    public static String command(String[] data) {
        World world = CellRenderable.world;
        if (world == null || world.getNearTerrainBuffer() == null) {
            return "crop_preview: log in first.";
        }
        // Only the first argument can pick a sub-command; a missing one counts as empty, which
        // toggles the preview.
        String first = data.length > 1 ? data[1].toLowerCase() : "";
        try {
            synchronized (lock) {
                if (first.equals("off") || first.equals("stop") || first.equals("clear")) {
                    if (!active) {
                        return "crop_preview: nothing to remove.";
                    }
                    int restored = restore(world.getNearTerrainBuffer());
                    return "crop_preview: off, " + restored + " tiles back to normal.";
                }
                if (first.equals("list")) {
                    return "crop_preview crops: " + join(NAMES) + " (also: hemp). Ages 0-7: " + ageList();
                }
                if (first.equals("status")) {
                    return status();
                }
                if (first.equals("help") || first.equals("?")) {
                    return usage();
                }
                // A running preview keeps its anchor when options change, unless 'here' asks to
                // move it.
                boolean move = !active;
                int i = 1;
                // A bare command is a toggle: it switches a running preview off, and otherwise
                // selects the all-crops layout.
                if (first.isEmpty()) {
                    if (active) {
                        int restored = restore(world.getNearTerrainBuffer());
                        return "crop_preview: off, " + restored + " tiles back to normal.";
                    }
                    mode = MODE_ALL;
                }
                // Each branch consumes one or two words; a value that is not a number fails in
                // parseInt and is reported by the NumberFormatException handler.
                while (i < data.length) {
                    String k = data[i].toLowerCase();
                    String v = i + 1 < data.length ? data[i + 1].toLowerCase() : null;
                    if (k.equals("all")) {
                        mode = MODE_ALL;
                        ++i;
                    } else if (k.equals("ages") || k.equals("growth")) {
                        mode = MODE_AGES;
                        ++i;
                    } else if (k.equals("here")) {
                        move = true;
                        ++i;
                    } else if (k.equals("age")) {
                        if (v == null) return "crop_preview: age needs a number 0-7.";
                        age = clamp(Integer.parseInt(v), 0, 7);
                        i += 2;
                    } else if (k.equals("size")) {
                        if (v == null) return "crop_preview: size needs a number 1-8.";
                        size = clamp(Integer.parseInt(v), 1, 8);
                        sizeSet = true;
                        i += 2;
                    } else if (k.equals("radius")) {
                        if (v == null) return "crop_preview: radius needs a number 2-40.";
                        radius = clamp(Integer.parseInt(v), 2, 40);
                        i += 2;
                    } else if (k.equals("tended")) {
                        // Any value other than off, no, 0 or false counts as on, and a following
                        // word is always consumed as that value.
                        tended = v == null || !(v.equals("off") || v.equals("no") || v.equals("0") || v.equals("false"));
                        i += v == null ? 1 : 2;
                    } else if (k.equals("untended")) {
                        tended = false;
                        ++i;
                    } else if (cropIndex(k) >= 0) {
                        mode = MODE_SINGLE;
                        crop = cropIndex(k);
                        ++i;
                        if (v != null && v.matches("\\d")) {
                            age = clamp(Integer.parseInt(v), 0, 7);
                            ++i;
                        }
                    } else if (k.matches("\\d")) {
                        age = clamp(Integer.parseInt(k), 0, 7);
                        ++i;
                    } else {
                        return "crop_preview: unknown '" + data[i] + "'. " + usage();
                    }
                }
                // Checked after parsing, so the options given are kept even when the command is
                // refused here.
                if (world.getPlayerLayer() < 0) {
                    return "crop_preview: go to the surface first.";
                }
                // The old preview must be written back first, because apply clears tiles and the
                // old original bytes would be lost.
                if (active) restore(world.getNearTerrainBuffer());
                if (move) {
                    anchorX = (int) Math.floor(world.getPlayerPosX() / 4.0f);
                    anchorY = (int) Math.floor(world.getPlayerPosY() / 4.0f);
                }
                int n = apply(world.getNearTerrainBuffer());
                // apply has already left active false; tiles is cleared as well, and the skip
                // count explains the empty result.
                if (n == 0) {
                    active = false;
                    tiles.clear();
                    return "crop_preview: no suitable ground here (only grass, dirt, steppe, sand, moss and "
                            + "similar tiles are turned into fields; " + skipped + " tiles skipped).";
                }
                return "crop_preview: " + n + " tiles turned into fields"
                        + (skipped > 0 ? ", " + skipped + " skipped (trees, roads, water, rock)" : "")
                        + ". " + layoutText() + " Client only - 'crop_preview off' puts the ground back.";
            }
        } catch (NumberFormatException e) {
            return "crop_preview: not a number: " + e.getMessage();
        } catch (Throwable t) {
            logger.warning("crop_preview failed: " + t);
            return "crop_preview failed: " + t;
        }
    }

    /** After every server strip application: our tiles replace theirs again while the preview lives. */
    public static void onStrip(Object buf, int sx, int sy, int ex, int ey) {
        // This unlocked early exit keeps each strip cheap while no preview runs; the flag is
        // checked again under the lock because command may switch it off in between.
        if (!active) return;
        try {
            synchronized (lock) {
                if (!active) return;
                World world = CellRenderable.world;
                // Strips for any other buffer are ignored, since tile indices refer only to the
                // current near buffer.
                if (world != null && buf != world.getNearTerrainBuffer()) return;
                // Centre of the strip, with ex and ey as its width and height: a strip starting at
                // 100 with width 40 has its centre at 120.
                int cx = sx + ex / 2;
                int cy = sy + ey / 2;
                if (Math.abs(cx - anchorX) > DROP_DISTANCE || Math.abs(cy - anchorY) > DROP_DISTANCE) {
                    // Strip far from the preview: forget it without writing anything back.
                    tiles.clear();
                    active = false;
                    logger.info("CropFieldPreview: far from the preview, dropped it");
                    return;
                }
                // Skips strips that miss the bounding box; the strip end sx + ex is exclusive and
                // maxX is inclusive.
                if (sx + ex <= minX || sx > maxX || sy + ey <= minY || sy > maxY) return;
                NearTerrainDataBuffer b = (NearTerrainDataBuffer) buf;
                byte[] types = types(b);
                byte[] datas = datas(b);
                boolean any = false;
                for (int x = Math.max(sx, minX); x < Math.min(sx + ex, maxX + 1); ++x) {
                    for (int y = Math.max(sy, minY); y < Math.min(sy + ey, maxY + 1); ++y) {
                        int[] t = tiles.get(key(x, y));
                        if (t == null) continue;
                        int p = index(x, y);
                        // The bytes the server just delivered become the new originals, so restore
                        // later puts back current terrain rather than the values seen when the
                        // preview started.
                        t[0] = types[p];
                        t[1] = datas[p];
                        types[p] = (byte) t[2];
                        datas[p] = (byte) t[3];
                        any = true;
                    }
                }
                // Listeners hear only about the overlap with the box, with exclusive ends, and
                // only when a preview tile was actually rewritten.
                if (any) {
                    notify(b, Math.max(sx, minX), Math.max(sy, minY),
                            Math.min(sx + ex, maxX + 1), Math.min(sy + ey, maxY + 1));
                }
            }
        } catch (Throwable t) {
            logger.warning("CropFieldPreview: could not keep the preview over new terrain data: " + t);
        }
    }

    /**
     * Clears tiles without writing anything back, so any old preview must be restored first. For
     * each layout cell it records the original bytes, writes the field bytes and grows the
     * bounding box, then notifies once over the whole box. It returns the number of tiles written.
     */
    static int apply(NearTerrainDataBuffer b) throws Exception {
        byte[] types = types(b);
        byte[] datas = datas(b);
        tiles.clear();
        skipped = 0;
        List<int[]> plan = layout();
        // Starts inverted so the first written tile sets all four bounds.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        Set<Long> seen = new HashSet<>();
        for (int[] cell : plan) {
            int x = cell[0];
            int y = cell[1];
            // A tile listed twice is handled once; a second pass would store our own field bytes
            // as its original.
            if (!seen.add(key(x, y))) continue;
            if (!suitable(b, x, y)) {
                ++skipped;
                continue;
            }
            int c = cell[2];
            int g = cell[3];
            // Field data holds only four bits of crop id, so ids 16 and up use the second field
            // tile type.
            Tiles.Tile field = c < 16 ? Tiles.Tile.TILE_FIELD : Tiles.Tile.TILE_FIELD2;
            // The low four bits hold the crop id modulo 16, bits 4-6 the stage and bit 7 the
            // tended flag: sugarbeet (17) at stage 5, tended, gives 1 + 80 + 128 = 209, stored as
            // the byte -47.
            int d = (((c & 15) | (g << 4) | (tended ? 128 : 0)) & 255);
            int p = index(x, y);
            tiles.put(key(x, y), new int[]{types[p], datas[p], field.id, (byte) d});
            types[p] = field.id;
            datas[p] = (byte) d;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        active = !tiles.isEmpty();
        if (active) {
            // The upper bounds are exclusive, hence the +1.
            notify(b, minX, minY, maxX + 1, maxY + 1);
            logger.info("CropFieldPreview: " + tiles.size() + " preview field tiles around "
                    + anchorX + "," + anchorY + " (" + layoutText() + ")");
        }
        return tiles.size();
    }

    /**
     * Writes the original bytes back to every tile that still shows exactly our field bytes and
     * counts those tiles. Tiles changed in the meantime are left alone and not counted. It then
     * clears all state and notifies over the old bounding box.
     */
    static int restore(NearTerrainDataBuffer b) throws Exception {
        byte[] types = types(b);
        byte[] datas = datas(b);
        int n = 0;
        for (Map.Entry<Long, int[]> en : tiles.entrySet()) {
            long k = en.getKey();
            // Unpacks the key: the high half is x and the low half is y.
            int x = (int) (k >> 32);
            int y = (int) k;
            int[] t = en.getValue();
            int p = index(x, y);
            // Keep whatever the server put there since.
            if (types[p] == (byte) t[2] && datas[p] == (byte) t[3]) {
                types[p] = (byte) t[0];
                datas[p] = (byte) t[1];
                ++n;
            }
        }
        boolean had = active;
        active = false;
        tiles.clear();
        // Notifies only if a preview was live and the box is not inverted.
        if (had && minX <= maxX) notify(b, minX, minY, maxX + 1, maxY + 1);
        logger.info("CropFieldPreview: removed, " + n + " tiles restored");
        return n;
    }

    // Layout cells as {x, y, cropIndex, growth}.
    private static List<int[]> layout() {
        List<int[]> out = new ArrayList<>();
        // Single mode covers a square of 2 * radius + 1 tiles per side, centred on the anchor;
        // radius 10 gives 441 cells, all with one crop and one age.
        if (mode == MODE_SINGLE) {
            for (int dx = -radius; dx <= radius; ++dx) {
                for (int dy = -radius; dy <= radius; ++dy) {
                    out.add(new int[]{anchorX + dx, anchorY + dy, crop, age});
                }
            }
            return out;
        }
        if (mode == MODE_ALL) {
            // Crops in blocks on a 5x5 grid, paths in between, player in the middle.
            int pitch = size + 1;
            int k = 0;
            for (int gy = -2; gy <= 2; ++gy) {
                for (int gx = -2; gx <= 2; ++gx) {
                    if (gx == 0 && gy == 0) continue; // your own spot is left as it is
                    // The grid has 24 slots but there are 21 crops, so the last three slots stay
                    // empty.
                    if (k >= ORDER.length) break;
                    int c = ORDER[k++];
                    int x0 = anchorX + gx * pitch - size / 2;
                    int y0 = anchorY + gy * pitch - size / 2;
                    for (int i = 0; i < size; ++i) {
                        for (int j = 0; j < size; ++j) {
                            out.add(new int[]{x0 + i, y0 + j, c, age});
                        }
                    }
                }
            }
            return out;
        }
        // One crop = a row of 8 blocks, ages 0-7 from west to east; bands of 7 crops side by
        // side (two path tiles between), rows from north to south.
        int cell = agesCell();
        int perBand = 7;
        int bandW = 8 * cell; // eight age blocks per row
        int bands = (ORDER.length + perBand - 1) / perBand;
        int totalW = bands * bandW + (bands - 1) * 2;
        int totalH = perBand * (cell + 1) - 1;
        int left = anchorX - totalW / 2;
        int top = anchorY - totalH / 2;
        for (int k = 0; k < ORDER.length; ++k) {
            int band = k / perBand;
            int row = k % perBand;
            int x0 = left + band * (bandW + 2);
            int y0 = top + row * (cell + 1);
            for (int g = 0; g < 8; ++g) {
                for (int i = 0; i < cell; ++i) {
                    for (int j = 0; j < cell; ++j) {
                        // x steps through the eight stages from west to east, each one cell wide;
                        // y covers the depth of the cell.
                        out.add(new int[]{x0 + g * cell + i, y0 + j, ORDER[k], g});
                    }
                }
            }
        }
        return out;
    }

    /** Ground a field tile may replace: soft ground types with all four corners above water. */
    private static boolean suitable(NearTerrainDataBuffer b, int x, int y) {
        Tiles.Tile t = b.getTileType(x, y);
        if (t == null) return false;
        switch (t) {
            case TILE_GRASS:
            case TILE_DIRT:
            case TILE_DIRT_PACKED:
            case TILE_STEPPE:
            case TILE_MOSS:
            case TILE_TUNDRA:
            case TILE_SAND:
            case TILE_FIELD:
            case TILE_FIELD2:
            case TILE_LAWN:
            case TILE_PEAT:
            case TILE_CLAY:
            case TILE_MARSH:
            case TILE_MYCELIUM:
            case TILE_MYCELIUM_LAWN:
            case TILE_ENCHANTED_GRASS:
            case TILE_SNOW:
                break;
            default:
                return false;
        }
        // No corner may lie below water level.
        for (int i = 0; i < 4; ++i) {
            // The two bits of i give the corners (x,y), (x+1,y), (x,y+1) and (x+1,y+1); a height
            // below 0 counts as under water.
            float h = b.getHeight(x + (i & 1), y + (i >> 1));
            if (h < 0.0f) return false;
        }
        return true;
    }

    // Tells the buffer's listeners that the area changed, through its private updateListeners.
    private static void notify(NearTerrainDataBuffer b, int x0, int y0, int x1, int y1) {
        try {
            // The method is declared on the buffer's superclass and looked up once; it is called
            // with the origin, the width, the height and false.
            if (updateListeners == null) {
                Method m = b.getClass().getSuperclass().getDeclaredMethod("updateListeners",
                        int.class, int.class, int.class, int.class, boolean.class);
                m.setAccessible(true);
                updateListeners = m;
            }
            updateListeners.invoke(b, x0, y0, x1 - x0, y1 - y0, false);
        } catch (Throwable t) {
            // Without the private call, report every tile as changed.
            for (int x = x0; x < x1; ++x) {
                for (int y = y0; y < y1; ++y) {
                    b.tileChanged(x, y);
                }
            }
        }
    }

    /**
     * types is a private field of the buffer's superclass; the field is looked up once and read on
     * every call.
     */
    private static byte[] types(NearTerrainDataBuffer b) throws Exception {
        if (typesField == null) {
            Field f = b.getClass().getSuperclass().getDeclaredField("types");
            f.setAccessible(true);
            typesField = f;
        }
        return (byte[]) typesField.get(b);
    }

    private static byte[] datas(NearTerrainDataBuffer b) throws Exception {
        if (datasField == null) {
            // Unlike types, datas is declared on NearTerrainDataBuffer itself.
            Field f = NearTerrainDataBuffer.class.getDeclaredField("datas");
            f.setAccessible(true);
            datasField = f;
        }
        return (byte[]) datasField.get(b);
    }

    /**
     * Indexes by the low nine bits of each coordinate, a 512 by 512 ring: tile (515, 2) maps to 3
     * + 2*512 = 1027, and tiles 512 apart share a slot.
     */
    private static int index(int x, int y) {
        return (x & 511) | ((y & 511) << 9);
    }

    /**
     * Packs x into the high 32 bits and y into the low 32; the mask stops a negative y from
     * sign-extending over x.
     */
    private static long key(int x, int y) {
        return ((long) x << 32) | ((long) y & 0xFFFFFFFFL);
    }

    /**
     * All mode walks the same 5x5 grid and ORDER sequence as layout, so the listed names line up
     * with the blocks.
     */
    private static String layoutText() {
        if (mode == MODE_SINGLE) {
            return NAMES[crop] + ", " + ageName(age) + ", "
                    + (2 * radius + 1) + "x" + (2 * radius + 1) + " tiles around you.";
        }
        if (mode == MODE_AGES) {
            StringBuilder sb = new StringBuilder("Growth stages (")
                    .append(tended ? "tended" : "untended").append("): every crop is a row of ")
                    .append(agesCell()).append("x").append(agesCell())
                    .append(" blocks, ages 0-7 west to east; three bands west to east, "
                            + "rows north to south: ");
            for (int i = 0; i < ORDER.length; ++i) {
                // A bar marks the start of each new band of 7 crops.
                sb.append(i == 0 ? "" : (i % 7 == 0 ? " | " : ", ")).append(NAMES[ORDER[i]]);
            }
            return sb.append(".").toString();
        }
        StringBuilder sb = new StringBuilder("All crops, ").append(ageName(age))
                .append(", ").append(size).append("x").append(size)
                .append(" blocks with paths between, you stand in the middle. "
                        + "Rows north to south, each west to east: ");
        int k = 0;
        for (int gy = -2; gy <= 2; ++gy) {
            sb.append(gy > -2 ? " | " : "");
            for (int gx = -2; gx <= 2; ++gx) {
                if (gx > -2) sb.append(", ");
                if (gx == 0 && gy == 0) {
                    sb.append("(you)");
                } else {
                    sb.append(k < ORDER.length ? NAMES[ORDER[k++]] : "-");
                }
            }
        }
        return sb.append(".").toString();
    }

    // Block edge in "ages" mode: 2 by default, or "size" capped at 4 when it was given.
    private static int agesCell() {
        return sizeSet ? Math.min(size, 4) : 2;
    }

    private static String status() {
        if (!active) return "crop_preview: off. " + usage();
        return "crop_preview: on at tile " + anchorX + "," + anchorY + ", "
                + tiles.size() + " tiles. " + layoutText();
    }

    private static String usage() {
        return "Usage: crop_preview [all | ages | <crop> [0-7]] [age 0-7] [size 1-8] [radius 2-40] "
                + "[tended on|off] [here] | off | list | status";
    }

    private static String ageName(int a) {
        // Clamped so that an age outside 0-7 still finds a label.
        return "age " + a + " (" + AGES[clamp(a, 0, 7)] + ")";
    }

    private static String ageList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; ++i) {
            sb.append(i > 0 ? ", " : "").append(i).append(" ").append(AGES[i]);
        }
        return sb.toString();
    }

    private static String join(String[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; ++i) sb.append(i > 0 ? ", " : "").append(a[i]);
        return sb.toString();
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
