/*
 * Draws crops on field tiles as 3D plants built on the GPU. Terrain is split into 2x2-tile
 * patches, and each patch caches its own uniform buffers: corner heights, packed crop info per
 * tile and colours. Every patch is drawn as POINTS from one shared template vertex buffer whose
 * vertices carry only an index, and the shader expands them into plants. render() runs frame(),
 * which refreshes the crest and wind/camera uniforms, turns queued dirty rectangles into patch
 * flags, and walks the patches in range around the camera. It rebuilds dirty patches, culls them
 * and sizes them by distance, then queues one primitive per patch. preload must set ready before
 * anything draws, and any render failure sets the sticky failed flag and restores the card crops.
 */
package com.torlenor.mod.client.graphics.crops;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.terrain.FieldFurrows;
import com.torlenor.mod.client.graphics.terrain.FurrowProfile;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.FieldData;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.lwjgl.opengl.Display;

/**
 * Static entry points forward to the single INSTANCE, whose fields hold the patch cache and the
 * per-frame uniform buffers; dirty marks may come from any thread, while patch state is only
 * touched inside frame and its helpers.
 */
public final class CropField {
    private static final Logger logger = Logger.getLogger(CropField.class.getName());

    /**
     * Also sets the per-row plant count in plantsPerTile: EPP / 4 / spacing, so a spacing of 0.5
     * gives 16 / 4 / 0.5 = 8 plants per row.
     */
    static final int EPP = 16;          // vertex elements per plant
    static final int SLOTS = 128;       // plant cap per tile, shared across its rows
    // Leaf rig per crop type; ARCH_NONE marks crops left to the card renderer.
    static final int ARCH_NONE = -1;
    static final int[] ARCH = CropTable.ARCH;
    // Crop heights, scaled by the crop-height setting.
    static final float[] HEIGHT = CropTable.HEIGHT;
    // Furrow crests per crop row.
    static final int[] ROW_EVERY = CropTable.ROW_EVERY;
    // Within-row plant spacing per crop.
    static final float[] SPACING = CropTable.SPACING;
    static final int PATCH_TILES = 2;          // 2x2 tiles = patch
    /**
     * Each tile spans 4 world units here, so a patch is 8 units on a side.
     */
    static final float PATCH_SIZE = PATCH_TILES * 4.0f;
    // Plant cap per drawn patch (size of the template buffer).
    static final int PLANTS = 512;
    // LOD rungs by distance: near, middle, far.
    static final int[] SEGMENTS = { 4, 2, 1 };
    // Exponent of the keep-probability fall-off beyond the near radius.
    static final float LOD_FALL = 1.1f;
    // Crest slots in the crest uniform.
    static final int MAX_CRESTS = 16;

    // Patches unseen for this many frames are dropped and their
    // instances recycled - roaming players must not leak GPU buffers.
    private static final int MAX_IDLE_FRAMES = 240;

    private static final CropField INSTANCE = new CropField();

    /**
     * Sticky: once set, enabled() and active() stay false for the rest of the run and preload
     * returns at once.
     */
    private static volatile boolean failed;
    /**
     * Set only after the crop material loaded, so active() implies material is non-null for
     * obtain.
     */
    private static volatile boolean ready;
    private static Material material;

    // Dirty tile rectangles: other threads add, the render thread raises
    // the matching patch dirty flags.
    private final ConcurrentLinkedQueue<int[]> dirtyRegions =
            new ConcurrentLinkedQueue<int[]>();
    /**
     * Starts true. While set, the next frame drops all pending rectangles and dirties every cached
     * patch, because the rectangles would add nothing.
     */
    private volatile boolean allDirty = true;

    /**
     * Key packs px into the high 32 bits and py into the low 32 bits; see obtain.
     */
    private final Map<Long, Patch> patches = new HashMap<Long, Patch>();
    /**
     * Evicted patches keep their MaterialInstance and uniform bindings, so reusing them avoids
     * creating a new material instance.
     */
    private final ArrayList<Patch> spare = new ArrayList<Patch>();
    /**
     * Created lazily on the first frame and shared by every patch draw.
     */
    private VertexBuffer template;

    private final Matrix identity = new Matrix();
    /**
     * uA to uE and uCrest are bound by reference into every patch's bindings in bindAll, so
     * refilling them in place updates all patches without rebinding.
     */
    private final FloatBuffer uA = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uB = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uC = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uD = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uE = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer uCrest = BufferUtil.newFloatBuffer(MAX_CRESTS);
    // Crest count of the last uCrest upload.
    private int crestCount = 10;
    private Object crestSource = this; // never equal, forces the first upload

    /**
     * Zero means no previous frame, which makes the first dt zero.
     */
    private long lastNanos;
    private float time;
    /**
     * Kept in double and advanced along the wind each frame; reset once beyond a million units so
     * the float upload keeps its precision.
     */
    private double gustX, gustZ;
    private float windX = 1.0f, windZ = 0.3f;
    private float windStrength;

    /**
     * Frame counter used for idle eviction and the every-30-frames refresh pass.
     */
    private int frame;
    // Cursor of the staggered slow-refresh pass.
    private int refreshCursor;
    private boolean loggedFirst;
    private boolean coloursKnown;

    /**
     * Per-patch uniform buffers are bound once to its own material instance, so rebuild and frame
     * only refill them. heights holds 3x3 corners plus padding, tiles four packed crop infos,
     * colors four RGBA values, patch the origins and lod the segment rung in slot 0.
     */
    private static final class Patch {
        int px, py;
        MaterialInstance mat;
        final FloatBuffer patch = BufferUtil.newFloatBuffer(4);
        final FloatBuffer lod = BufferUtil.newFloatBuffer(4);
        final FloatBuffer heights = BufferUtil.newFloatBuffer(12);
        final FloatBuffer tiles = BufferUtil.newFloatBuffer(4);
        final FloatBuffer colors = BufferUtil.newFloatBuffer(16);
        // Dirty until first build: a fresh instance must fill itself
        // before it can ever draw.
        boolean dirty = true;
        /**
         * False when no tile of the patch holds a drawable crop; such patches stay cached but are
         * never queued.
         */
        boolean any;
        // Largest plants-per-tile count over the patch's crop tiles.
        int maxPlants;
        // Terrain height bounds and the tallest crop, for the frustum
        // test and the LOD distance.
        float minH, maxH, maxCrop;
        /**
         * Frame number when the patch was last within range; eviction compares against it.
         */
        int lastFrame;
    }

    /**
     * The identity matrix serves as the model transform of every patch, since positions come from
     * the uniforms.
     */
    private CropField() {
        identity.identity();
    }

    public static boolean enabled() {
        // Setting on and no failure so far; does not require the material to be loaded.
        return SkloGraphics.use3DCrops && !failed;
    }

    public static boolean active() {
        return enabled() && ready;
    }

    // Loads the crop material and requests the crop plant library.
    public static void preload() {
        // Repeated calls are cheap: an earlier success or failure ends them here, so a failed load
        // is never retried.
        if (!SkloGraphics.use3DCrops || ready || failed) return;
        try {
            material = Material.load("material.modCrop");
            if (material == null) {
                failed = true;
                logger.warning("CropField: crop material did not load, keeping the card crops");
                return;
            }
            // ready is set before the plant library is requested, so drawing can start while it
            // loads; rebuild uses default colours until CropPlants.colour returns values.
            ready = true;
            CropPlants.requestLoad();
            logger.info("CropField: 3D crop material loaded");
        } catch (Throwable t) {
            failed = true;
            logger.warning("CropField: material load failed, keeping the card crops: " + t);
        }
    }

    // A field change inside the rectangle: every patch it overlaps is
    // rebuilt on the next frame.
    public static void markDirty(int x0, int y0, int x1, int y1) {
        // Rectangle is stored as {x0, y0, x1, y1} tile coordinates and tested for overlap in
        // frame; safe to call from any thread through the concurrent queue.
        INSTANCE.dirtyRegions.add(new int[] { x0, y0, x1, y1 });
    }

    public static void markAllDirty() {
        INSTANCE.allDirty = true;
    }

    // Draws the 3D crops. The vanilla decoration chunks are refreshed once
    // on the first frame, and again if rendering fails so the card crops
    // come back.
    public static void render(Object queueArg, Object decorationRenderer) {
        if (!active()) return;
        // The flag is static and never cleared, so the decoration chunks are refreshed on the
        // first active frame only.
        if (!vanillaRefreshed) {
            vanillaRefreshed = true;
            refreshVanilla(decorationRenderer);
        }
        try {
            // A queueArg that is not a Queue throws here and is handled like any render failure.
            INSTANCE.frame((Queue) queueArg);
        } catch (Throwable t) {
            // Setting failed makes active() false, so later calls return at the top without
            // drawing.
            failed = true;
            logger.severe("CropField: render failed, falling back to the card crops: " + t);
            refreshVanilla(decorationRenderer);
        }
    }

    // Calls setAllDirty on the decoration renderer by reflection, so a
    // missing method only logs a warning.
    private static volatile boolean vanillaRefreshed;
    private static void refreshVanilla(Object decorationRenderer) {
        try {
            // A null renderer makes this a no-op.
            if (decorationRenderer != null) {
                decorationRenderer.getClass().getMethod("setAllDirty")
                        .invoke(decorationRenderer);
            }
        } catch (Throwable t) {
            logger.warning("CropField: could not refresh the vanilla crop chunks: " + t);
        }
    }

    static int rows(int crests, int crop) {
        int every = ROW_EVERY[crop];              // furrows per crop row
        // Rounds up and never returns less than one. For example, 10 crests with a crop every 3
        // gives (10 + 2) / 3 = 4 rows, and 0 crests gives 1.
        return Math.max((crests + every - 1) / every, 1);
    }

    // Capped plant count of one crop at this crest count: the crop's
    // spacing gives the per-row plant count, clipped to the slot budget
    // across its rows.
    static int plantsPerTile(int crests, int crop) {
        // Example: 4 rows and spacing 0.5 give perRow = min(16 / 4 / 0.5 = 8, 128 / 4 = 32) = 8,
        // so 32 plants. A very wide spacing truncates to 0 and is raised to 1.
        int rows = rows(crests, crop);
        int perRow = Math.max(1, Math.min((int) (EPP / 4.0f / SPACING[crop]),
                SLOTS / rows));
        return rows * perRow;
    }

    private void ensureTemplate() {
        if (template != null) return;
        // 512 plants times 16 elements gives 8192 vertices, indexed 0 to 8191, all exact in float.
        int elements = PLANTS * EPP;
        VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.DECORATION,
                elements, true, false, false, false, false, 0, 0, true, true);
        FloatBuffer out = vbo.lock();
        out.rewind();
        // POINTS carrying only their sequential index; the shader builds the plants.
        for (int i = 0; i < elements; i++) out.put(i).put(0f).put(0f);
        vbo.unlock();
        template = vbo;
    }

    /**
     * Called once per newly created Patch. A uniform the program lacks is skipped by bind, so the
     * shader may omit any of these names.
     */
    private void bindAll(MaterialInstance mat, Patch p) {
        Program program = mat.getProgram();
        ProgramBindings bindings = mat.getProgramBindings();
        bind(program, bindings, "gpcPatch", p.patch);
        bind(program, bindings, "gpcLod", p.lod);
        bind(program, bindings, "gpcHeights", p.heights);
        bind(program, bindings, "gpcTiles", p.tiles);
        bind(program, bindings, "gpcColor", p.colors);
        bind(program, bindings, "gpcCrest", uCrest);
        bind(program, bindings, "gpcA", uA);
        bind(program, bindings, "gpcB", uB);
        bind(program, bindings, "gpcC", uC);
        bind(program, bindings, "gpcD", uD);
        bind(program, bindings, "gpcE", uE);
    }

    private static void bind(Program program, ProgramBindings bindings,
                             String name, FloatBuffer values) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            // The binding stores the buffer itself, so later puts into it change what the shader
            // receives.
            bindings.bindUniformFloat(u.getLocation(), u.getDimension(), u.getType()).values = values;
        }
    }

    private Patch obtain(int px, int py) {
        // py is masked so its sign extension cannot flip px's bits. For px = 1 and py = -1 the key
        // is 0x00000001FFFFFFFF.
        long key = ((long) px << 32) ^ (py & 0xffffffffL);
        Patch p = patches.get(key);
        if (p != null) return p;
        if (!spare.isEmpty()) {
            // A recycled patch still holds the old patch's buffers; only its coordinates change
            // here.
            p = spare.remove(spare.size() - 1);
        } else {
            p = new Patch();
            p.mat = material.instance();
            bindAll(p.mat, p);
        }
        p.px = px;
        p.py = py;
        // Forces rebuild before the first draw, so stale contents from the previous owner are
        // never shown.
        p.dirty = true;
        patches.put(key, p);
        return p;
    }

    // Build a patch from live terrain data: corner heights and the crop
    // of each of the 2x2 tiles.
    private void rebuild(Patch p, World world) {
        NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
        int tx0 = p.px * PATCH_TILES;
        int ty0 = p.py * PATCH_TILES;
        p.heights.clear();
        float minH = Float.MAX_VALUE, maxH = -Float.MAX_VALUE;
        for (int i = 0; i < 12; i++) {
            // 3x3 corner heights; slots 9..11 are padding.
            float h = 0f;
            if (i < 9) {
                // Row-major corners: index i reads column i % 3, row i / 3, so i = 5 reads (tx0 +
                // 2, ty0 + 1).
                h = buffer.getHeight(tx0 + (i % 3), ty0 + (i / 3));
                minH = Math.min(minH, h);
                maxH = Math.max(maxH, h);
            }
            p.heights.put(h);
        }
        // Rewind puts the position back to 0 so the whole buffer is read from the start.
        p.heights.rewind();

        // Per tile: packed crop info (0 none) and the crop colour.
        p.tiles.clear();
        p.colors.clear();
        boolean any = false;
        int maxPlants = 0;
        float maxCrop = 0f;
        for (int i = 0; i < 4; i++) {
            // Tiles are visited in the order (0,0), (1,0), (0,1), (1,1) within the patch.
            int tx = tx0 + (i & 1);
            int ty = ty0 + (i >> 1);
            float info = 0f;                    // 0 = no crop in this tile
            // Default colour for tiles without a crop or without a library colour.
            float r = 0.26f, g = 0.38f, b = 0.12f;
            try {
                Tiles.Tile tile = buffer.getTileType(tx, ty);
                if (tile == Tiles.Tile.TILE_FIELD
                        || tile == Tiles.Tile.TILE_FIELD2) {
                    byte data = buffer.getData(tx, ty);
                    int crop = FieldData.getType(tile, data);
                    // Out-of-range crop types and ARCH_NONE crops stay as info 0, leaving them to
                    // the card renderer.
                    if (crop >= 0 && crop < ARCH.length && ARCH[crop] != ARCH_NONE) {
                        int age = FieldData.getAge(data);
                        // crop + 1 keeps 0 free for "no crop"; age and
                        // the tended flag ride in the higher bits.
                        info = (crop + 1) + 32 * age
                                + (FieldData.isTended(data) ? 256 : 0);
                        any = true;
                        // Depends on the current crestCount, which is why a crest change dirties
                        // every patch.
                        maxPlants = Math.max(maxPlants, plantsPerTile(crestCount, crop));
                        // Example: height 1.0 at scale 1.0 gives 1.0 * 1.25 + 0.3 = 1.55 units of
                        // headroom. The scale is held at 0.2 or more.
                        maxCrop = Math.max(maxCrop,
                                HEIGHT[crop] * Math.max(0.2f, SkloGraphics.cropHeightScale) * 1.25f + 0.3f);
                        // Colour for this age, else for the nearest age in 2..5.
                        float[] c = CropPlants.colour(crop, age);
                        // The fallback age is clamped to 2 to 5, so age 7 asks for 5 and age 0
                        // asks for 2.
                        if (c == null) c = CropPlants.colour(crop, Math.max(2, Math.min(5, age)));
                        if (c != null) { r = c[0]; g = c[1]; b = c[2]; }
                    }
                }
            } catch (Throwable ignored) {
                // An edge tile outside the decode window carries no crop.
            }
            // All four tiles always write one info and one RGBA value, so both buffers end up
            // full.
            p.tiles.put(info);
            p.colors.put(r).put(g).put(b).put(1f);
        }
        p.tiles.rewind();
        p.colors.rewind();

        p.any = any;
        p.maxPlants = maxPlants;
        p.minH = minH;
        p.maxH = maxH;
        p.maxCrop = maxCrop;

        // A height read that throws above is not caught here; it propagates to render, which
        // disables the 3D crops.
        p.dirty = false;
    }

    // Uploads the furrow crest table when its source changes, or even
    // fallback crests when there is no furrow profile, and marks all
    // patches dirty.
    private void updateCrests() {
        // Null unless furrow alignment is on and furrows are enabled, in which case the even
        // fallback rows are used.
        FurrowProfile profile = SkloGraphics.alignCropsToFurrows && FieldFurrows.enabled()
                ? FurrowProfile.current() : null;
        Object source = profile != null ? profile : null;
        // Compared by identity, so an upload happens only when FurrowProfile.current() returns a
        // different object or drops to null.
        if (source == crestSource) return;
        crestSource = source;
        uCrest.clear();
        int count = 0;
        if (profile != null && profile.crests != null && profile.crests.length > 0) {
            float[] crests = profile.crests;
            // Stride-sample longer crest tables down to the slot cap.
            int stride = Math.max(1,
                    (crests.length + MAX_CRESTS - 1) / MAX_CRESTS);
            for (int i = 0; i < crests.length && count < MAX_CRESTS;
                    count++, i += stride) {
                uCrest.put(crests[i]);
            }
        } else {
            // No furrow data: even fallback rows.
            for (int i = 0; i < 10; i++) {
                // Ten evenly spaced rows at 0.05, 0.15, … 0.95.
                uCrest.put((i + 0.5f) / 10.0f);
                count++;
            }
        }
        // Unused slots are padded with 0.5.
        for (int i = count; i < MAX_CRESTS; i++) uCrest.put(0.5f);
        uCrest.rewind();
        crestCount = count;
        // Plant counts per tile depend on crestCount, so every patch must be rebuilt.
        allDirty = true;
    }

    private void updateGlobals(World world, WorldRender render, float dt) {
        Weather weather = Weather.getInstance();
        float wx = weather != null ? weather.xWind : 0f;
        float wz = weather != null ? weather.yWind : 0f;
        float force = weather != null ? Math.abs(weather.windForce) : 0f;
        float len = (float) Math.sqrt(wx * wx + wz * wz);
        // The easing factor is min(1, dt / 3). At 60 fps, k is about 0.0053, so direction and
        // strength take seconds to follow the weather.
        float k = Math.min(1f, dt / 3f);
        if (len > 0.0001f) {
            windX += (wx / len - windX) * k;
            windZ += (wz / len - windZ) * k;
        }
        float dl = (float) Math.sqrt(windX * windX + windZ * windZ);
        // Re-normalized after easing, falling back to +X if the blend cancelled out.
        if (dl > 0.0001f) { windX /= dl; windZ /= dl; } else { windX = 1f; windZ = 0f; }
        // Sway strength eases toward the weather wind, scaled by cropWindStrength.
        float target = Math.min(1.2f, force * 2.2f) * Math.max(0f, SkloGraphics.cropWindStrength);
        windStrength += (target - windStrength) * k;
        // Gust travel speed runs from 2.5 at calm to 13.3 at the 1.2 strength cap.
        float speed = 2.5f + 9.0f * windStrength;
        gustX += windX * speed * dt;
        gustZ += windZ * speed * dt;
        if (Math.abs(gustX) > 1_000_000.0 || Math.abs(gustZ) > 1_000_000.0) {
            gustX = 0.0;
            gustZ = 0.0;
        }
        time += dt;
        // Time wraps every 600 seconds.
        if (time >= 600f) time -= 600f;

        float originX = world.getRenderOriginX();
        float originY = world.getRenderOriginY();
        uA.clear();
        // A: time, gust offset x and z, current sway strength.
        uA.put(time).put((float) gustX).put((float) gustZ).put(windStrength);
        uA.rewind();
        int screenH = 1080;
        // Falls back to 1080 if the display height cannot be read; uB.w holds half the height, at
        // least 0.5.
        try { screenH = Display.getHeight(); } catch (Throwable ignored) { }
        uB.clear();
        uB.put(windX).put(windZ)
                .put(Math.max(0f, SkloGraphics.grassIdleWind)
                        * Math.max(0f, SkloGraphics.cropWindStrength))
                .put(Math.max(1, screenH) * 0.5f);
        uB.rewind();
        uC.clear();
        // Camera is given relative to the render origin, with world Y mapped to the shader's Z; w
        // carries the cull range.
        uC.put(render.getCameraX() - originX).put(render.getCameraY())
          .put(render.getCameraZ() - originY)
          .put(range());
        uC.rewind();
        uD.clear();
        // Player position + crest count.
        uD.put(world.getPlayerPosX() - originX).put(world.getPlayerPosH())
          .put(world.getPlayerPosY() - originY).put(crestCount);
        uD.rewind();
        // E: 128, nearRadius, brightness, heightScale.
        uE.clear();
        // Brightness and height scale use the same lower bounds as rebuild (0.1 and 0.2).
        uE.put(128.0f).put(nearRadius())
          .put(Math.max(0.1f, SkloGraphics.cropBrightness))
          .put(Math.max(0.2f, SkloGraphics.cropHeightScale));
        uE.rewind();
    }

    // Cull/LOD range, at least 20.
    private static float range() {
        return Math.max(20.0f, SkloGraphics.cropRenderDistance);
    }

    private static float nearRadius() {
        // Full-density radius, at least 4.
        return Math.max(4.0f, SkloGraphics.cropFullDensityRadius);
    }

    // Keep-probability: 1 inside the full-density radius, then
    // (nearR / d) ^ LOD_FALL.
    private static float keep(float d, float nearR) {
        if (d <= nearR) return 1f;
        // Example: near radius 10 at distance 20 gives 0.5^1.1 ≈ 0.467.
        return (float) Math.pow(nearR / d, LOD_FALL);
    }

    private void frame(Queue queue) {
        // Queues that are not deferred are skipped, so crops are queued only through a deferred
        // queue.
        if (queue == null || !queue.isDeferred()) return;
        World world = CellRenderable.world;
        // No world, or a negative player layer, draws nothing.
        if (world == null || world.getPlayerLayer() < 0) return;
        WorldRender render = world.getWorldRenderer();
        if (render == null) return;
        Frustum frustum = queue.getFrustum();
        if (frustum != null && !frustum.surfaceVisible) return;

        long now = System.nanoTime();
        // Capped at 0.1 s, so a stall cannot jump the wind easing or gust offsets.
        float dt = lastNanos == 0L ? 0f : Math.min(0.1f, (now - lastNanos) * 1.0e-9f);
        lastNanos = now;
        frame++;

        // Order matters: updateCrests may change crestCount, which updateGlobals uploads, and may
        // set allDirty, which the dirty handling below reads.
        ensureTemplate();
        updateCrests();
        updateGlobals(world, render, dt);

        // A change in the colour library dirties everything.
        boolean known = CropPlants.loaded();
        // Any change in library availability rebuilds all patches, so tiles pick up library
        // colours once they exist.
        if (known != coloursKnown) {
            coloursKnown = known;
            allDirty = true;
        }

        if (allDirty) {
            allDirty = false;
            dirtyRegions.clear();
            for (Patch p : patches.values()) p.dirty = true;
        }
        // A dirty rectangle re-derives the patches it overlaps only.
        int[] region;
        while ((region = dirtyRegions.poll()) != null) {
            for (Patch p : patches.values()) {
                // Example: patch px = 3 owns tiles 6..7 and reads corner heights up to tile 8; the
                // test accepts rectangles reaching tiles 5..9.
                int tx0 = p.px * PATCH_TILES - 1;
                int ty0 = p.py * PATCH_TILES - 1;
                int tx1 = tx0 + PATCH_TILES + 2;   // one tile of margin
                int ty1 = ty0 + PATCH_TILES + 2;   // on each side
                if (region[2] >= tx0 && region[0] <= tx1 && region[3] >= ty0 && region[1] <= ty1) {
                    p.dirty = true;
                }
            }
        }

        float originX = world.getRenderOriginX(), originY = world.getRenderOriginY();
        float camX = render.getCameraX(), camH = render.getCameraY(), camY = render.getCameraZ();
        float range = range(), near = nearRadius();
        // Half-width of the patch grid scanned. A range of 60 gives ceil(7.5) + 1 = 9, so 19x19
        // patches.
        int pr = (int) Math.ceil(range / PATCH_SIZE) + 1;
        // camY is the camera's Z, the ground-plane axis matching tile y.
        int cpx = (int) Math.floor(camX / PATCH_SIZE), cpy = (int) Math.floor(camY / PATCH_SIZE);
        int drawn = 0;

        for (int dy = -pr; dy <= pr; dy++) {
            for (int dx = -pr; dx <= pr; dx++) {
                int px = cpx + dx, py = cpy + dy;
                float x0 = px * PATCH_SIZE, y0 = py * PATCH_SIZE;
                // Nearest point of the patch square to the camera, so flat is 0 when the camera is
                // above the patch.
                float nx = Math.max(x0, Math.min(camX, x0 + PATCH_SIZE)) - camX;
                float ny = Math.max(y0, Math.min(camY, y0 + PATCH_SIZE)) - camY;
                float flat = (float) Math.sqrt(nx * nx + ny * ny);
                // Patches out of range are never obtained, so their lastFrame ages until eviction.
                if (flat > range) continue;

                // Even crop-less patches are cached, so empty ground is not rebuilt every frame.
                Patch p = obtain(px, py);
                p.lastFrame = frame;
                if (p.dirty) rebuild(p, world);
                if (!p.any) continue;

                float cx = x0 + PATCH_SIZE * 0.5f, cy = y0 + PATCH_SIZE * 0.5f;
                // Bounding sphere spans from the lowest corner to the highest corner plus crop
                // height, with 1 unit of margin on the radius.
                float ch = (p.minH + p.maxH + p.maxCrop) * 0.5f;
                float hr = (p.maxH - p.minH + p.maxCrop) * 0.5f + 1.0f;
                // 32 = squared horizontal half-diagonal of the patch.
                float radius = (float) Math.sqrt(32.0f + hr * hr);
                // A result of 0 means the sphere is outside the frustum.
                if (frustum != null && frustum.sphereInFrustum(cx, ch, cy, radius) == 0) continue;

                // Distance to the nearest point of the patch bounds, the
                // vertical gap included.
                float dh = Math.max(0f, Math.max(p.minH - camH, camH - p.maxH - p.maxCrop));
                float dmin = (float) Math.sqrt(flat * flat + dh * dh);
                p.patch.clear();
                // Render-relative world origin of the patch, then its first tile coordinates.
                p.patch.put(x0 - originX).put(y0 - originY).put(px * PATCH_TILES).put(py * PATCH_TILES);
                p.patch.rewind();

                float kp = keep(dmin, near);
                // Kept plants per tile, rounded up plus one.
                int perTile = Math.min(p.maxPlants, (int) Math.ceil(kp * p.maxPlants) + 1);
                int plants = Math.min(PLANTS, perTile * PATCH_TILES * PATCH_TILES);
                if (plants > 0) {
                    // Absolute put at index 0, leaving the buffer position untouched.
                    p.lod.put(0, dmin < 14f ? SEGMENTS[0] : dmin < 45f ? SEGMENTS[1] : SEGMENTS[2]);
                    // The shader draws plants * EPP index vertices from the start of the template.
                    queuePatch(queue, p.mat, plants * EPP, dmin);
                    drawn++;
                }
            }
        }

        // Slow safety-net pass: a few patches every 30 frames are
        // rebuilt, walking across all cached patches.
        if (frame % 30 == 0) {
            // Dirties six patches per pass in HashMap iteration order, starting at refreshCursor.
            // With 14 patches the cursor goes 0, 6, 12; the next pass finds only two and wraps to
            // 0.
            int budget = 6;
            int i = 0;
            for (Patch p : patches.values()) {
                if (i++ < refreshCursor) continue;
                p.dirty = true;
                if (--budget == 0) break;
            }
            // Advance the cursor, or wrap once the end was reached.
            refreshCursor = (budget == 0) ? refreshCursor + 6 : 0;
        }

        Iterator<Map.Entry<Long, Patch>> it = patches.entrySet().iterator();
        while (it.hasNext()) {
            Patch p = it.next().getValue();
            // Removal goes through the iterator to avoid concurrent modification. The patch keeps
            // its material instance for reuse by obtain.
            if (frame - p.lastFrame > MAX_IDLE_FRAMES) {
                it.remove();
                spare.add(p);
            }
        }

        // Logged once, on the first frame that queues any patch.
        if (!loggedFirst && drawn > 0) {
            loggedFirst = true;
            logger.info("CropField: first 3D crops drawn (" + drawn + " patches, "
                    + crestCount + " rows per tile, colours from crop textures: "
                    + coloursKnown + ")");
        }
    }

    private void queuePatch(Queue queue, MaterialInstance mat, int elements, float dist) {
        // Nothing is queued for zero elements or before the template exists.
        if (elements <= 0 || template == null) return;
        Primitive prim = queue.reservePrimitive();
        prim.type = Primitive.Type.POINTS;
        // All patches share the template vertices; each one differs only by its material instance
        // and uniforms.
        prim.vertex = template;
        prim.index = null;
        prim.offset = 0;
        prim.num = elements;
        prim.texture[0] = null;
        prim.texture[1] = null;
        prim.texturematrix = null;
        prim.lightManager = null;
        prim.setDefaultState();
        prim.depthtest = Primitive.TestFunc.LESSEQUAL;
        prim.depthwrite = true;
        prim.blendmode = Primitive.BlendMode.OPAQUE;
        prim.twosided = true;
        prim.nolight = true;
        prim.setColor(1f, 1f, 1f, 1f);
        prim.materialInstance = mat;
        prim.program = mat.getProgram();
        prim.bindings = mat.getProgramBindings();
        // Nearer patches get a lower statesort.
        prim.statesort = Math.max(1, (int) (dist * 1000f) + 2);
        // Identity model matrix, because the shader places plants from the uniforms.
        queue.queue(prim, identity);
    }
}
