/*
 * Builds and uploads a camera-centred RGBA texture with one texel per terrain tile, and supplies
 * the uniforms for the paving shader that ray-marches relief from it. Each frame, updateGL runs
 * updateProfile, which sometimes measures a furrow profile from the field tile texture. It then
 * stores the eye position, rebuilds the grid through refreshGrid when the camera has entered a new
 * tile, and pushes uniforms through bindUniforms. attach must first record the shader program and
 * its bindings, or bindUniforms does nothing. All state is static and shared among these calls,
 * and any unexpected error in the per-frame path turns the feature off until restart.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.RawTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.FieldData;
import com.torrodex.mesh.Tiles;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Gives paved terrain tiles parallax depth by ray-marching a per-tile amplitude grid
 * around the camera.
 */
public class TerrainPOM {

    private static final Logger logger = Logger.getLogger(TerrainPOM.class.getName());

    // Game-map tile size in metres.
    public static final int TILE_UNIT = 4;

    private static final float TILE_SIZE = (float) TILE_UNIT;

    // Grid side in tiles: a little beyond the POM radius, rounded up to a multiple of 16 and
    // clamped to 64..256.
    static int gridSize(float pomRadius) {
        // Half-width in tiles covering the radius plus a margin. For example, a radius of 100
        // gives 134 / 4 = 33.5, which rounds up to 34.
        int half = (int) Math.ceil(Math.max(pomRadius, 0.0f) * 1.34f / TILE_SIZE);
        // Rounds the full width up to a multiple of 16. Continuing the example, (68 + 15) / 16 *
        // 16 = 80, while a radius of 40 gives 32, which the clamp below raises to 64.
        int size = (half * 2 + 15) / 16 * 16;
        return Math.max(64, Math.min(256, size));
    }
    /**
     * Fixed when the class loads, so later changes to pomRadius do not resize the grid.
     */
    private static final int GRID = gridSize(SkloGraphics.pomRadius);
    /**
     * The camera's tile sits at column and row HALF of the grid.
     */
    private static final int HALF = GRID / 2;

    // Upper clamp on the per-tile relief depth in metres.
    public static final float MAX_AMPLITUDE = 0.060f;

    /**
     * Relief depth in metres, indexed by the low byte of a tile id, so any byte indexes safely.
     * Tiles left unset stay at 0, meaning flat.
     */
    private static final float[] AMPLITUDE = new float[256];
    /**
     * Filled from TileHardnessRegistry below and read by refreshGrid to set the hard flag in the
     * mask channel.
     */
    private static final boolean[] HARD = new boolean[256];

    private static void put(Tiles.Tile tile, float metres) {
        AMPLITUDE[tile.getId() & 0xFF] = metres;
    }

    static {
        put(Tiles.Tile.TILE_COBBLESTONE,        0.030f);
        put(Tiles.Tile.TILE_COBBLESTONE_ROUND,  0.035f);
        put(Tiles.Tile.TILE_COBBLESTONE_ROUGH,  0.040f);
        put(Tiles.Tile.TILE_GRAVEL,             0.022f);
        put(Tiles.Tile.TILE_PLANKS,             0.010f);
        put(Tiles.Tile.TILE_PLANKS_TARRED,      0.010f);
        put(Tiles.Tile.TILE_STONE_SLABS,        0.012f);
        put(Tiles.Tile.TILE_MARBLE_SLABS,       0.010f);
        put(Tiles.Tile.TILE_SLATE_SLABS,        0.010f);
        put(Tiles.Tile.TILE_SANDSTONE_SLABS,    0.012f);
        put(Tiles.Tile.TILE_MARBLE_BRICKS,      0.016f);
        put(Tiles.Tile.TILE_SLATE_BRICKS,       0.016f);
        put(Tiles.Tile.TILE_SANDSTONE_BRICKS,   0.018f);
        put(Tiles.Tile.TILE_POTTERY_BRICKS,     0.016f);
        put(Tiles.Tile.TILE_ROCK,               0.025f);
        put(Tiles.Tile.TILE_DIRT,               0.010f);
        put(Tiles.Tile.TILE_DIRT_PACKED,        0.008f);
        put(Tiles.Tile.TILE_SAND,               0.008f);
        put(Tiles.Tile.TILE_CLAY,               0.008f);
    }

    // Tiles that TileHardnessRegistry reports as hard are marked so the grid can flag them.
    static {
        // Runs after the amplitude table, and only once per class load.
        for (Tiles.Tile tile : Tiles.Tile.values())
            if (TileHardnessRegistry.isHard(tile))
                HARD[tile.getId() & 0xFF] = true;
    }

    /**
     * Relief depth in metres for a paving type: the table value clamped to MAX_AMPLITUDE, then
     * scaled by pomStrength, with a negative strength treated as 0. For example, rough cobblestone
     * (0.040) at strength 1.5 gives 0.060.
     */
    public static float pavingAmplitude(final byte roadType) {
        // Round cobble with flipped normals but no height relief gets no depth. This matches
        // refreshGrid, which zeroes the amplitude byte in the same case.
        if (RoundCobbleRelief.isRoundCobble(roadType & 0xFF)
                && RoundCobbleRelief.flipNormals()
                && !RoundCobbleRelief.heights())
            return 0f;

        return Math.min(AMPLITUDE[roadType & 0xFF], MAX_AMPLITUDE)
                * Math.max(0f, SkloGraphics.pomStrength);
    }

    /**
     * Returns 3 for round cobble with flipped normals and heights, 2 for flipped normals only, and
     * 0 otherwise.
     */
    public static int pavingMode(final byte roadType) {
        if (RoundCobbleRelief.isRoundCobble(roadType & 0xFF)
                && RoundCobbleRelief.flipNormals())
            return RoundCobbleRelief.heights() ? 3 : 2;
        return 0;
    }

    /**
     * GL name of the grid texture, or -1 until refreshGrid first uploads it.
     */
    private static int  textureId        = -1;
    /**
     * Engine texture placed in slot 4 by attach. It stays null until the first upload and is set
     * back to null on failure.
     */
    private static Texture wrapper;
    private static ByteBuffer pixels;
    /**
     * raster is a heap copy of the grid that is also handed to the wrapper; pixels is the direct
     * buffer that GL reads from.
     */
    private static byte[] raster;
    /**
     * Set once by any failure in the per-frame path. Nothing shown ever clears it.
     */
    private static boolean failed;
    // Last anchor tile of the grid; Integer.MIN_VALUE forces a rebuild.
    private static int  lastTileX        = Integer.MIN_VALUE;
    private static int  lastTileY        = Integer.MIN_VALUE;

    // Sub-tile phase computed in refreshGrid, read by bindUniforms.
    private static float fracX, fracY;

    // Camera position relative to the render origin, and the render origin in tiles.
    private static float eyeX, eyeY, eyeZ;
    /**
     * Rounded from the origin in metres by updateGL and used to place the furrow centre in grid
     * coordinates.
     */
    private static int originTileX, originTileY;

    /**
     * Scratch vec4 buffers, each refilled by fill and bound to the uniform of the matching name.
     */
    private static final FloatBuffer params    = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer params2   = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer params3   = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer params4 = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer params5 = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer params6 = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer furrow          = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer furrow2         = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer furrow3 = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer furrow4 = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer eye             = BufferUtil.newFloatBuffer(4);
    // 128 furrow profile samples for the gpFurP uniform.
    private static final FloatBuffer profileValues   = BufferUtil.newFloatBuffer(128);
    /**
     * profileTextureId is the last field texture that was fully analysed, and profileAttemptId is
     * the texture currently being retried. profileAttempts counts reads of that texture, and
     * profileFrame throttles reads.
     */
    private static int   profileTextureId = -1;
    private static int   profileFrame;
    private static int   profileAttempts;
    private static int   profileAttemptId = -1;
    /**
     * Set when measuring throws, which turns off measurement for good without turning off the rest
     * of the feature.
     */
    private static boolean profileFailed;

    private static Program  program;
    /**
     * Last program and bindings handed to attach; bindUniforms reads them.
     */
    private static ProgramBindings bindings;
    // Every distinct bindings object the paving shader has been seen with, so uniforms can be
    // re-applied to all of them.
    private static final Set<ProgramBindings> allBindings =
            Collections.synchronizedSet(
                    Collections.newSetFromMap(
                            new WeakHashMap<ProgramBindings, Boolean>()));
    // Uniform handles are re-resolved whenever the program changes.
    private static Program  boundProgram;
    private static Uniform  uSampler;
    private static Uniform  uParams;
    private static Uniform  uParams2;
    private static Uniform  uParams3;
    private static Uniform  uParams4;
    private static Uniform  uParams5;
    private static Uniform  uParams6;
    private static Uniform  uFurrow;
    private static Uniform  uFurrow2;
    private static Uniform  uFurrow3;
    private static Uniform  uFurrow4;
    private static Uniform  uEye;
    private static Uniform  uProfile;
    private static Uniform  uCobble;

    /**
     * Forces the next refreshGrid to rebuild even if the camera stays in the same tile, because
     * the anchor tile can never equal Integer.MIN_VALUE.
     */
    public static void markDirty() { lastTileX = Integer.MIN_VALUE; }

    /**
     * Sends the grid texture through sampler slot 4, which bindUniforms points tileReliefTex at.
     * Before the first upload, wrapper is still null.
     */
    public static void attach(final Primitive primitive) {
        if (SkloGraphics.useTerrainPOM == false || failed || primitive == null)
            return;
        if (primitive.program == null || primitive.bindings == null)
            return;
        primitive.texture[4] = wrapper;
        program  = primitive.program;
        bindings = primitive.bindings;
        allBindings.add(primitive.bindings);
    }

    // Returns true when the field furrow profile changed.
    public static boolean updateGL(final World world,
                                   final float cameraX, final float cameraY,
                                   final float cameraZ, final float originX,
                                   final float originY) {
        if (SkloGraphics.useTerrainPOM == false || failed || world == null) return false;
        boolean profileChanged = false;
        try {
            // Runs outside the main try, so a failure here only switches off furrow measurement.
            profileChanged = updateProfile(world);
        } catch (final Throwable t) {
            logger.warning("TerrainPOM: field row measurement failed, using procedural furrows: " + t);
            profileFailed = true;
        }
        try {
            // X and Z are made relative to the render origin. Y is kept absolute because the
            // origin is only horizontal: cameraZ pairs with originY as the second ground axis.
            eyeX = cameraX - originX;
            eyeY = cameraY;
            eyeZ = cameraZ - originY;
            originTileX = Math.round(originX / TILE_SIZE);
            originTileY = Math.round(originY / TILE_SIZE);
            // A change in round-cobble settings invalidates the grid channels that depend on them.
            if (RoundCobbleRelief.update(world)) markDirty();
            // Must run before bindUniforms, which reads the fracX, fracY and lastTile values that
            // it sets.
            refreshGrid(world, cameraX, cameraZ);
            bindUniforms();
        } catch (final Throwable t) {
            logger.severe("TerrainPOM: disabling after failure: " + t);
            failed = true;
            // Clearing the wrapper makes bindUniforms return early from now on.
            wrapper = null;
        }
        return profileChanged;
    }

    // Every 32 frames, reads back the field tile texture and derives a furrow row profile from
    // its column brightness. A texture is given up on after 40 attempts. Returns true when the
    // active profile changed.
    private static boolean updateProfile(final World world) {
        if (profileFailed || FieldFurrows.enabled() == false) return false;
        // Reads happen on frames 0, 32, 64 and so on of this counter.
        if ((profileFrame++ & 31) != 0) return false;
        final Texture source = TerrainTexture.getTileTexture(world, Tiles.Tile.TILE_FIELD);
        if (source == null) return false;
        final int id = source.getId();
        // A texture that has already been analysed is not read back again.
        if (id <= 0 || id == profileTextureId) return false;
        // A new texture id starts a fresh budget of 40 attempts.
        if (id != profileAttemptId) { profileAttemptId = id; profileAttempts = 0; }
        if (profileAttempts >= 40) return false;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        final int w0 = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        final int h0 = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        if (w0 < 128 || h0 < 1) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            return false;
        }
        // Read back the smallest mip level that is still at least 256 px wide, or level 0 when
        // that level is unusable.
        int level = 0;
        while ((w0 >> (level + 1)) >= 256) level++;
        // For a 1024-px-wide texture the loop stops at level 2, whose width is 256.
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level, GL11.GL_TEXTURE_HEIGHT);
        if (w < 128 || h < 1) { level = 0; w = w0; h = h0; }
        // Tightly packed RGBA8 buffer that glGetTexImage fills. Pack alignment 1 ensures no row
        // padding, and 4 is restored afterwards as the GL default.
        final ByteBuffer rgba = BufferUtil.newByteBuffer(w * h * 4);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // Mean Rec. 601 luma of each column: every texel adds its luma divided by the height. This
        // gives the brightness pattern across the field's rows.
        final float[] columns = new float[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int o = (y * w + x) * 4;
                columns[x] += (0.299f * (rgba.get(o) & 0xFF)
                        + 0.587f * (rgba.get(o + 1) & 0xFF)
                        + 0.114f * (rgba.get(o + 2) & 0xFF)) / h;
            }
        }
        final FurrowProfile measured = FurrowProfile.analyze(columns);
        // Counted only after a full read and analysis.
        profileAttempts++;
        // While attempts remain, a failed analysis clears any current profile and retries later.
        if (measured == null && profileAttempts < 40) {
            if (FurrowProfile.current() == null) return false;
            FurrowProfile.set(null);
            return true;
        }
        profileTextureId = id;
        final FurrowProfile previous = FurrowProfile.current();
        FurrowProfile.set(measured);
        if (measured != null) {
            fillProfile(measured);
            logger.info("TerrainPOM: field furrows follow the " + measured.rows()
                    + " painted rows of the field texture (" + w + "x" + h + ")");
        } else {
            logger.info("TerrainPOM: field texture has no painted rows, using procedural furrows");
        }
        // Reference comparison, so storing a newly measured profile always counts as a change.
        return previous != measured;
    }

    private static void fillProfile(final FurrowProfile profile) {
        // Writes 128 samples and rewinds so the uniform binding reads from position 0.
        profileValues.clear();
        for (int i = 0; i < 128; i++)
            profileValues.put(profile.depthAt(i));
        profileValues.rewind();
    }

    private static void refreshGrid(final World world,
                                    final float cameraX, final float cameraZ) {
        final float ox = cameraX / TILE_SIZE;
        final float oz = cameraZ / TILE_SIZE;
        // The camera's tile is the grid anchor; the remainder goes to the shader as the sub-tile
        // phase.
        final int tx = (int) Math.floor(ox);
        final int tz = (int) Math.floor(oz);
        fracX = ox - tx;
        fracY = oz - tz;
        // Rebuilds happen only when the camera enters a new tile, after markDirty, or before the
        // first upload.
        if (tx == lastTileX && tz == lastTileY && textureId != -1)
            return;

        final NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
        if (buffer == null) return;
        // The anchor is committed only once the buffer is readable, so a skipped rebuild
        // retries next frame.
        lastTileX = tx;
        lastTileY = tz;

        // Allocated once, because GRID never changes after class load.
        if (raster == null) {
            raster = new byte[GRID * GRID * 4];
            pixels = BufferUtil.newByteBuffer(GRID * GRID * 4);
        }

        final boolean round = RoundCobbleRelief.flipNormals();
        final boolean roundHeight = RoundCobbleRelief.heights();
        final boolean furrowGuides = FieldFurrows.enabled();
        // Kept at 2 or above so untended fields never collide with the hard marker 1 or soft
        // ground 0. The mask channel thus holds 0 for soft, 1 for hard, 255 for tended fields and
        // the factor's byte for untended fields.
        final int untendedByte = Math.max(2, Math.round(FieldFurrows.untendedFactor() * 255f));
        final int fieldByte = Tiles.Tile.TILE_FIELD.id & 0xFF;
        final int field2Byte = Tiles.Tile.TILE_FIELD2.id & 0xFF;
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                // World tile for texel (i, j); the texel at HALF, HALF is the camera's tile.
                final int wx = tx + i - HALF;
                final int wy = tz + j - HALF;
                final int type = buffer.getRawType(wx, wy) & 0xFF;
                final float metres = AMPLITUDE[type];
                // Encodes the depth so that 255 equals MAX_AMPLITUDE. For example, cobblestone at
                // 0.030 m becomes round(127.5) = 128, and values above the cap clamp to 255.
                int amplitude = Math.round((metres / MAX_AMPLITUDE) * 255f);
                if (amplitude < 0) amplitude = 0;
                else if (amplitude > 255) amplitude = 255;
                int height = 0;
                int mode = 0;
                if (round && RoundCobbleRelief.isRoundCobble(type)) {
                    final int direction = buffer.getData(wx, wy) & 7;
                    // Alpha holds the cobble mode: directions 1 to 4 map to 254 down to 251, and
                    // any other direction maps to 255. Tiles that are not round cobble keep 0.
                    mode = direction >= 1 && direction <= 4 ? 255 - direction : 255;
                    if (roundHeight) {
                        // With heights on, the relief moves to the blue channel.
                        height = amplitude;
                    } else {
                        // With heights off, the tile only gets normal flipping and no parallax
                        // depth.
                        amplitude = 0;
                    }
                }
                int mask = 0;
                if (furrowGuides && (type == fieldByte || type == field2Byte)) {
                    mask = FieldData.isTended(buffer.getData(wx, wy)) ? 255 : untendedByte;
                } else if (furrowGuides && HARD[type]) {
                    // Hard tiles get 1; zero is kept for soft ground.
                    mask = 1;
                }
                // Row-major order with 4 bytes per texel, matching the GRID x GRID upload.
                final int at = (j * GRID + i) * 4;
                raster[at] = (byte) amplitude;
                raster[at + 1] = (byte) mask;
                raster[at + 2] = (byte) height;
                raster[at + 3] = (byte) mode;
            }
        }

        pixels.clear();
        pixels.put(raster);
        // flip sets the limit to the bytes written and the position to 0, which GL reads from.
        pixels.flip();

        // Alignment 1 suits any GRID width with no row padding; the GL default of 4 is restored at
        // the end.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        // The first upload allocates storage; later uploads overwrite it in place with
        // glTexSubImage2D.
        if (textureId == -1) {
            textureId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // With a single level, the texture is complete without mipmaps.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, GRID, GRID, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            // The wrapper gets the GL name of the texture and the raster array used as its pixel
            // data.
            wrapper = new RawTexture(textureId, new PreProcessedTextureData(raster, GRID, GRID, true));
            logger.info("TerrainPOM: relief amplitude grid created, texture id " + textureId);
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, GRID, GRID,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
    }

    /**
     * Returns quietly until attach has recorded a program and refreshGrid has built the grid.
     */
    private static void bindUniforms() {
        if (program == null || bindings == null || wrapper == null)
            return;
        // Uniform lookups are repeated only when a new program instance arrives.
        if (program != boundProgram) {
            boundProgram = program;
            uSampler = program.getUniformByName("tileReliefTex");
            uParams  = program.getUniformByName("pomParams");
            uParams2 = program.getUniformByName("pomParams2");
            uParams3  = program.getUniformByName("pomParams3");
            uParams4  = program.getUniformByName("pomParams4");
            uParams5  = program.getUniformByName("pomParams5");
            uParams6  = program.getUniformByName("pomParams6");
            uFurrow   = program.getUniformByName("gpFurrow");
            uFurrow2  = program.getUniformByName("gpFurrow2");
            uFurrow3 = program.getUniformByName("gpFurrow3");
            uFurrow4 = program.getUniformByName("gpFurrow4");
            uEye      = program.getUniformByName("gpEye");
            uProfile = program.getUniformByName("gpFurP");
            uCobble = program.getUniformByName("gpCobbleH");
        }
        // Without the relief sampler there is nothing to bind. Any other uniform may be missing
        // and is then skipped by bind.
        if (uSampler == null) return;

        // First component: the metres represented by byte 255, scaled by strength.
        fill(params, SkloGraphics.pomStrength * MAX_AMPLITUDE, SkloGraphics.pomRadius,
                SkloGraphics.pomFullQualityRadius, SkloGraphics.pomSlopeFade);
        fill(params2, SkloGraphics.pomMaxSteps, SkloGraphics.pomMinSteps,
                SkloGraphics.pomRefineSteps, SkloGraphics.pomGrazingFade);
        // Sub-tile phase and grid size, which the shader needs to map positions into texels.
        fill(params3, fracX, fracY, GRID, SkloGraphics.pomDebugView);
        // Bump mode turns ambient occlusion off.
        final float shaderAmbientOcclusion = SkloGraphics.useTerrainPOMBumpMode ? 0.0f : SkloGraphics.pomAmbientOcclusion;
        fill(params4, SkloGraphics.pomGrooveLow,
                SkloGraphics.pomGrooveHigh,
                shaderAmbientOcclusion, SkloGraphics.pomNormalStrength);
        fill(params5, SkloGraphics.pomDetailSize,
                SkloGraphics.pomBlurSize,
                SkloGraphics.pomTravelLimit,
                SkloGraphics.pomNormalSmoothing);
        fill(params6, SkloGraphics.pomHeightBlurRadius, 0.0f, 0.0f, 0.0f);
        final boolean furrowGuides = FieldFurrows.enabled();
        final FurrowProfile measured = FurrowProfile.current();
        // The measured row count replaces the configured ridges per tile. Depth is 0 when furrows
        // are off, and clods are clamped to 0 to 0.5.
        fill(furrow, measured != null ? (float) measured.rows()
                        : FieldFurrows.ridgesPerTile(),
                furrowGuides ? FieldFurrows.depth() : 0f,
                Math.max(0f, Math.min(0.5f, SkloGraphics.fieldFurrowClods)),
                FieldFurrows.edgeFadeTiles());
        // If no grid anchor exists yet, the furrow centre is pushed to -1e6 so that it lies far
        // outside the grid.
        final boolean furrowAnchored = lastTileX != Integer.MIN_VALUE;
        // The origin tile in grid coordinates. For example, an origin tile of 100 and an anchor of
        // 110 with HALF 32 gives 100 - 78 = 22.
        final float furrowCenterX = furrowAnchored
                ? originTileX - (lastTileX - HALF) : -1e6f;
        final float furrowCenterY = furrowAnchored
                ? originTileY - (lastTileY - HALF) : -1e6f;
        fill(furrow2, furrowCenterX, furrowCenterY,
                Math.max(0f, Math.min(1f, SkloGraphics.fieldFurrowValleyDarkening)),
                Math.max(0f, Math.min(0.5f, SkloGraphics.fieldFurrowCrestLift)));
        fill(furrow3,
                Math.max(0f, Math.min(3f, SkloGraphics.fieldFurrowNormalStrength)),
                originTileX, originTileY,
                measured != null ? 1f : 0f);
        fill(furrow4, FieldFurrows.hardEdgeFade(), 0f, 0f, 0f);
        fill(eye, eyeX, eyeY, eyeZ, 1f);

        // Re-apply the uniforms to every bindings object seen. The set is snapshotted under its
        // own lock, since iterating a synchronized set needs external locking.
        final ProgramBindings[] snapshot;
        // Copying under the set's lock lets the bind calls run without holding it.
        synchronized (allBindings) {
            snapshot = allBindings.toArray(new ProgramBindings[0]);
        }
        for (final ProgramBindings b : snapshot) {
            // Unit 4 matches the texture[4] slot filled by attach.
            b.bindUniformSampler(uSampler.getLocation(), 4);
            if (uCobble != null && RoundCobbleRelief.heights())
                b.bindUniformSampler(uCobble.getLocation(), 22).unit = 22;
            bind(b, uParams, params);
            bind(b, uParams2, params2);
            bind(b, uParams3, params3);
            bind(b, uParams4, params4);
            bind(b, uParams5, params5);
            bind(b, uParams6, params6);
            bind(b, uFurrow, furrow);
            bind(b, uFurrow2, furrow2);
            bind(b, uFurrow3, furrow3);
            bind(b, uFurrow4, furrow4);
            bind(b, uEye, eye);
            // The profile array is bound only while a measured profile exists.
            if (uProfile != null && measured != null)
                b.bindUniformFloat(uProfile.getLocation(), uProfile.getDimension(),
                        uProfile.getType()).values = profileValues;
        }
    }

    private static void fill(final FloatBuffer buf, final float r, final float g,
                             final float b, final float a) {
        // clear, four puts and rewind leave the position at 0 and the limit at the capacity of 4.
        buf.clear();
        buf.put(r).put(g).put(b).put(a);
        buf.rewind();
    }

    private static void bind(final ProgramBindings b, final Uniform u, final FloatBuffer v) {
        // Skips uniforms that the current program does not declare.
        if (u != null)
            b.bindUniformFloat(u, v);
    }
}
