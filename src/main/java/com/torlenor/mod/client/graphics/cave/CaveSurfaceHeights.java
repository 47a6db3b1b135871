/*
 * Keeps a 128x128 float texture of terrain heights around the player for the exact cave test, plus
 * the uniforms that say where the grid lies and how far it may be trusted. prepareFrame runs per
 * frame: it measures the trusted reach from the terrain LOD rings, refills the grid on a tile
 * change or every REFRESH_FRAMES frames, uploads only changed data, and fills the uniform buffers.
 * bind reads whatever the last prepareFrame published and attaches it, with the texture, to each
 * primitive whose program declares gpCaveHeights. Any failure turns active off, so the shader
 * falls back to the occlusion map.
 */
package com.torlenor.mod.client.graphics.cave;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.CustomChain;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.TerrainLod;
import com.torrodex.client.renderer.terrain.TerrainRenderer;
import com.torrodex.client.util.BufferUtil;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public final class CaveSurfaceHeights {
    private static final Logger logger = Logger.getLogger(CaveSurfaceHeights.class.getName());
    /**
     * Grid edge in tiles. The player's tile sits at index SIZE / 2 in both directions, so the grid
     * covers 64 tiles behind the player and 63 ahead.
     */
    static final int SIZE = 128;
    /**
     * The texture unit the Binder binds to and the gpCaveHeights sampler is pointed at; the two
     * must agree.
     */
    private static final int TEXTURE_UNIT = 15;
    /**
     * Without movement the grid is still refilled this often, so changes in the near terrain data
     * reach the texture within this many frames.
     */
    private static final int REFRESH_FRAMES = 8;
    /**
     * Metres taken off each ring's reach in exactRadius.
     */
    private static final float RING_LAG_METRES = 8.0f;
    private static CaveSurfaceHeights instance;
    /**
     * GL texture name; stays 0 until ensureTexture succeeds.
     */
    private int texture;
    /**
     * Once set, prepareFrame leaves active false for the life of this instance.
     */
    private boolean textureFailed;
    private boolean loggedFailure;

    /**
     * Creates the single instance on the first call, without locking.
     */
    public static CaveSurfaceHeights getInstance() {
        if (instance == null) {
            instance = new CaveSurfaceHeights();
        }
        return instance;
    }

    /**
     * RGBA per texel in row-major order, with row j and column i at (j * SIZE + i) * 4. The
     * channels are r height, g displacement bound, b house flag and a corner validity, as
     * gpCaveExactBelow reads them.
     */
    private final float[] data = new float[SIZE * SIZE * 4];
    /**
     * Snapshot of data at the last upload; comparing against it skips uploads after refills that
     * changed nothing.
     */
    private final float[] uploaded = new float[SIZE * SIZE * 4];
    /**
     * Per-corner values kept before fill takes the maximum over each tile's four corners.
     */
    private final float[] tileDisp = new float[SIZE * SIZE];
    private final float[] tileHouse = new float[SIZE * SIZE];
    private final FloatBuffer uploadBuffer = BufferUtil.newFloatBuffer(data.length);
    /**
     * Set only after a successful upload; active requires it, so the shader never reads a texture
     * that has not been written.
     */
    private boolean hasData;
    /**
     * MIN_VALUE origins make the first prepareFrame count as a move.
     */
    private int originTileX = Integer.MIN_VALUE;
    private int originTileY = Integer.MIN_VALUE;
    private int framesSinceRefresh;
    /**
     * Reach of the exact test in metres, from exactRadius; 0 turns the test off.
     */
    private float radius;
    /**
     * Up to four ring groups, nearest first: the distance each group reaches and the k the shader
     * uses inside it. Unused slots hold -1 and 0.25.
     */
    private final float[] ringReach = new float[4];
    private final float[] ringK = new float[4];
    private float playerX;
    private float playerY;
    /**
     * Per terrain type: the largest absolute displacement plus 0.005 m, indexed by the raw type
     * byte.
     */
    private final float[] typeBound = new float[256];
    private boolean typeBoundReady;
    /**
     * Whether the shader may use the exact test; published as gpCaveGrid.w.
     */
    private volatile boolean active;
    private final FloatBuffer gridBuffer = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer paramsBuffer = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer ringReachBuffer = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer ringKBuffer = BufferUtil.newFloatBuffer(4);
    private final FloatBuffer farBuffer = BufferUtil.newFloatBuffer(4);
    private final Binder binder = new Binder();
    /**
     * The last layout line logged, so logLayout writes only when the layout changes.
     */
    private String loggedLayout;
    /**
     * Reflected fields, resolved once and shared. ringReflectionFailed stops any further attempt
     * after the first failure.
     */
    private static Field fTerrainLods;
    private static Field fStepSize;
    private static Field fOuterBuffer;
    private static boolean ringReflectionFailed;

    private CaveSurfaceHeights() {
    }

    /**
     * Published positions are made relative to renderOriginX and renderOriginY, which must be the
     * origin that the shader's worldpos is relative to.
     */
    public void prepareFrame(final WorldRender worldRender, final World world, final float renderOriginX, final float renderOriginY) {
        if (SkloGraphics.useSharpCaveOcclusion && world != null && worldRender != null && !textureFailed) {
            try {
                radius = exactRadius(worldRender, world);
                playerX = world.getPlayerPosX();
                playerY = world.getPlayerPosY();
                final int tileX = world.getPlayerCurrentTileX();
                final int tileY = world.getPlayerCurrentTileY();
                final int ox = tileX - SIZE / 2;
                final int oy = tileY - SIZE / 2;
                // A move forces a refill; otherwise the counter triggers one every REFRESH_FRAMES
                // frames. Because || short-circuits, the counter is incremented only when the
                // origin is unchanged.
                if (ox != originTileX || oy != originTileY || ++framesSinceRefresh >= REFRESH_FRAMES) {
                    framesSinceRefresh = 0;
                    // moved has to be computed before the origin fields are overwritten below.
                    final boolean moved = ox != originTileX || oy != originTileY;
                    originTileX = ox;
                    originTileY = oy;
                    fill(world, ox, oy);
                    // After a move the upload always runs; without one, it runs only if some value
                    // differs from the last upload.
                    if (moved || !Arrays.equals(data, uploaded)) {
                        upload();
                    }
                }
                active = hasData && radius > 0;
                logLayout();
                // Runs every frame, not only after refills, because radius and the player position
                // are re-read every frame.
                publish(renderOriginX, renderOriginY);
            } catch (final Throwable t) {
                active = false;
                gridBuffer.put(3, 0.0f);
                if (!loggedFailure) {
                    loggedFailure = true;
                    logger.severe("CaveSurfaceHeights: frame update failed, falling back to the occlusion map: " + t);
                }
            }
        } else {
            active = false;
        }
    }

    /**
     * Each ring is labelled "tile" for a k of 0.25, and otherwise as sqrt(4k) * 4 metres, which
     * inverts k = (step/16)^2 / 4: step 8 gives k 0.0625 and the label 2.0 m step.
     */
    private void logLayout() {
        final StringBuilder sb = new StringBuilder("CaveSurfaceHeights: exact cave test ").append(active ? "on" : "off")
                .append(", reach ").append(radius).append(" m, rings");
        // Stops at the first unused slot, whose reach is -1.
        for (int i = 0; i < ringReach.length && ringReach[i] > 0; i++) {
            sb.append(" [<=").append(ringReach[i]).append(" m: ")
                    .append(ringK[i] >= 0.25f ? "tile" : Math.sqrt(ringK[i] * 4) * 4 + " m step").append(']');
        }
        final String layout = sb.toString();
        if (!layout.equals(loggedLayout)) {
            loggedLayout = layout;
            logger.info(layout);
        }
    }

    /**
     * Two passes are needed because the second pass reads neighbours at k + 1 and k + SIZE, which
     * the first pass must already have written. The first pass stores each corner's height, type
     * displacement bound and house flag. The second widens g and b to the four-corner maximum and
     * sets a only when all four heights are present. Texels in the last row or column always get
     * an a of 0, and gpCaveExactBelow refuses the same cells.
     */
    private void fill(final World world, final int ox, final int oy) {
        ensureTypeBounds();
        final NearTerrainDataBuffer near = world.getNearTerrainBuffer();
        final CellRenderer cells = world.getCellRenderer();
        final float[] disp = tileDisp;
        final float[] house = tileHouse;
        for (int j = 0; j < SIZE; j++) {
            for (int i = 0; i < SIZE; i++) {
                final int x = ox + i;
                final int y = oy + j;
                final int k = j * SIZE + i;
                data[k * 4] = near.getHeight(x, y);
                // & 0xFF keeps the index within typeBound's 256 entries even when the raw value is
                // negative.
                disp[k] = typeBound[near.getRawType(x, y) & 0xFF];
                house[k] = houseFloor(cells, x, y) ? 1.0f : 0.0f;
            }
        }
        // Each texel takes the maximum over the four corners of its tile; -1 marks missing heights.
        for (int j = 0; j < SIZE; j++) {
            for (int i = 0; i < SIZE; i++) {
                final int k = j * SIZE + i;
                float d = disp[k];
                float h = house[k];
                boolean valid = i < SIZE - 1 && j < SIZE - 1 && data[k * 4] != -1.0f;
                if (i < SIZE - 1) {
                    d = Math.max(d, disp[k + 1]);
                    h = Math.max(h, house[k + 1]);
                    valid &= data[(k + 1) * 4] != -1.0f;
                }
                if (j < SIZE - 1) {
                    d = Math.max(d, disp[k + SIZE]);
                    h = Math.max(h, house[k + SIZE]);
                    valid &= data[(k + SIZE) * 4] != -1.0f;
                }
                if (i < SIZE - 1 && j < SIZE - 1) {
                    d = Math.max(d, disp[k + SIZE + 1]);
                    h = Math.max(h, house[k + SIZE + 1]);
                    valid &= data[(k + SIZE + 1) * 4] != -1.0f;
                }
                data[k * 4 + 1] = d;
                data[k * 4 + 2] = h;
                data[k * 4 + 3] = valid ? 1.0f : 0.0f;
            }
        }
    }

    /**
     * Null cells, or a RuntimeException from the lookup, count as no house floor, so one tile
     * cannot abort fill.
     */
    private static boolean houseFloor(final CellRenderer cells, final int x, final int y) {
        try {
            return cells != null && cells.isHouseFloorAtSurfaceAt(x, y);
        } catch (final RuntimeException e) {
            return false;
        }
    }

    /**
     * Runs once: the flag is set before the attempt, so a failure is not retried. Every type
     * starts at 0.46 m. That value stays for all types if reading fails, and for types beyond the
     * table length. If reading fails partway, types already processed keep their computed values.
     * Types with no maps, or only zero values, get 0.
     */
    private void ensureTypeBounds() {
        if (typeBoundReady) {
            return;
        }
        typeBoundReady = true;
        Arrays.fill(typeBound, 0.46f);
        try {
            final Field f = ReflectionUtil.getField(TerrainLod.class, "displacementMaps");
            final float[][][][] maps = (float[][][][]) ReflectionUtil.getPrivateField(null, f);
            for (int t = 0; t < typeBound.length && t < maps.length; t++) {
                float m = 0;
                if (maps[t] != null) {
                    for (final float[][] map : maps[t]) {
                        for (final float[] row : map) {
                            for (final float v : row) {
                                m = Math.max(m, Math.abs(v));
                            }
                        }
                    }
                }
                typeBound[t] = m > 0 ? m + 0.005f : 0;
            }
        } catch (final Throwable t) {
            logger.warning("CaveSurfaceHeights: displacement tables unreadable, assuming the largest amplitude: " + t);
        }
    }

    /**
     * Rebuilds the ring tables every frame by walking the LOD rings in order. It stops at the
     * first ring whose step exceeds 16 or whose buffers are not the near terrain buffer. A ring
     * reaches (size / 2 - 2 * step) / 4 - 8 m, capped at 248: size 256 and step 4 give (128 - 8) /
     * 4 - 8 = 22 m. Rings with equal k merge into the later reach, and a fifth group folds into
     * the last slot with the larger k. The method returns the last reach computed, at least 0.
     */
    private float exactRadius(final WorldRender worldRender, final World world) {
        Arrays.fill(ringReach, -1.0f);
        Arrays.fill(ringK, 0.25f);
        // After one reflection failure the result is always 0, so active stays false.
        if (ringReflectionFailed) {
            return 0.0f;
        }
        try {
            if (fTerrainLods == null) {
                fTerrainLods = ReflectionUtil.getField(TerrainRenderer.class, "terrainLods");
                fStepSize = ReflectionUtil.getField(TerrainLod.class, "stepSize");
                fOuterBuffer = ReflectionUtil.getField(TerrainLod.class, "outerTerrainBuffer");
            }
            final TerrainLod[] rings = (TerrainLod[]) ReflectionUtil.getPrivateField(worldRender.getTerrainRenderer(), fTerrainLods);
            final NearTerrainDataBuffer near = world.getNearTerrainBuffer();
            float gridReach = 248.0f;
            float reach = 0;
            int groups = 0;
            for (final TerrainLod ring : rings) {
                final int step = ReflectionUtil.getPrivateField(ring, fStepSize);
                final Object outer = ReflectionUtil.getPrivateField(ring, fOuterBuffer);
                if (step > 16 || ring.getInnerTerrainBuffer() != near || outer != near) {
                    break;
                }
                reach = Math.min((ring.getSize() * 0.5f - 2.0f * step) * 0.25f - RING_LAG_METRES, gridReach);
                if (reach <= 0) {
                    continue;
                }
                final float s = step / 16.0f;
                // Step 16 gives 0.25, the triangle mode in the shader; step 4 gives 0.015625, the
                // bilinear mode with a small twist correction.
                final float k = step >= 16 ? 0.25f : s * s * 0.25f;
                if (groups > 0 && ringK[groups - 1] == k) {
                    ringReach[groups - 1] = reach;
                } else if (groups < ringReach.length) {
                    ringReach[groups] = reach;
                    ringK[groups] = k;
                    groups++;
                } else {
                    ringReach[groups - 1] = reach;
                    ringK[groups - 1] = Math.max(ringK[groups - 1], k);
                }
                if (reach >= gridReach) {
                    break;
                }
            }
            return Math.max(0, reach);
        } catch (final Throwable t) {
            ringReflectionFailed = true;
            logger.warning("CaveSurfaceHeights: terrain rings unreadable, exact cave test off: " + t);
            return 0;
        }
    }

    /**
     * Sends the whole grid with glTexSubImage2D into the storage ensureTexture allocated, then
     * snapshots data into uploaded. If the texture cannot be created, nothing is sent and hasData
     * stays false. It needs a current GL context on the calling thread, and it leaves no texture
     * bound on the active unit.
     */
    private void upload() {
        if (!ensureTexture()) {
            return;
        }
        uploadBuffer.clear();
        uploadBuffer.put(data);
        uploadBuffer.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_FLOAT, uploadBuffer);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        System.arraycopy(data, 0, uploaded, 0, data.length);
        hasData = true;
    }

    /**
     * Creates the texture on first use and never retries after a failure. RGBA32F storage is
     * allocated with no contents. A NEAREST min filter with no mipmaps keeps the single-level
     * texture complete, which texelFetch needs in order to return data. Any GL error after
     * creation counts as a failure.
     */
    private boolean ensureTexture() {
        if (texture != 0) {
            return true;
        }
        if (textureFailed) {
            return false;
        }
        try {
            // Drain stale GL errors so the check below only sees this creation.
            for (int i = 0; i < 16 && GL11.glGetError() != GL11.GL_NO_ERROR; i++) {
            }
            final int id = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, SIZE, SIZE, 0, GL11.GL_RGBA, GL11.GL_FLOAT,
                    (FloatBuffer) null);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            final int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("GL error " + err);
            }
            texture = id;
            return true;
        } catch (final Throwable t) {
            textureFailed = true;
            active = false;
            logger.severe("CaveSurfaceHeights: texture creation failed, falling back to the occlusion map: " + t);
            return false;
        }
    }

    /**
     * Fills the buffers that bind reads, all in metres relative to the render origin at 4 m per
     * tile. gpCaveGrid holds the grid corner, SIZE and the active flag; gpCaveGridParams holds
     * radius and the player position. For example, originTileX 1000 and renderOriginX 3900 give
     * 4000 - 3900 = 100. Each buffer is rewound after four puts, leaving position 0 and limit 4.
     */
    private void publish(final float renderOriginX, final float renderOriginY) {
        gridBuffer.clear();
        gridBuffer.put(originTileX * 4.0f - renderOriginX);
        gridBuffer.put(originTileY * 4.0f - renderOriginY);
        gridBuffer.put(SIZE);
        gridBuffer.put(active ? 1.0f : 0.0f);
        gridBuffer.rewind();
        paramsBuffer.clear();
        paramsBuffer.put(radius);
        paramsBuffer.put(playerX - renderOriginX);
        paramsBuffer.put(playerY - renderOriginY);
        paramsBuffer.put(0.0f);
        paramsBuffer.rewind();
        ringReachBuffer.clear();
        ringReachBuffer.put(ringReach);
        ringReachBuffer.rewind();
        ringKBuffer.clear();
        ringKBuffer.put(ringK);
        ringKBuffer.rewind();
    }

    /**
     * Leaves programs without gpCaveHeights untouched, and binds each other uniform only if the
     * program declares it. The sampler is pointed at TEXTURE_UNIT, but the texture is bound there
     * only by the Binder, which is chained in only once a texture exists. While texture is 0,
     * active is false, so any gpCaveGrid.w that has been published is 0.
     */
    public void bind(final Primitive p) {
        if (SkloGraphics.useSharpCaveOcclusion && p != null && p.program != null && p.bindings != null) {
            final Program program = p.program;
            final ProgramBindings bindings = p.bindings;
            final Uniform sampler = program.getUniformByName("gpCaveHeights");
            if (sampler == null) {
                return;
            }
            bindings.bindUniformSampler(sampler.getLocation(), TEXTURE_UNIT);
            final Uniform grid = program.getUniformByName("gpCaveGrid");
            if (grid != null) {
                bindings.bindUniformFloat(grid, gridBuffer);
            }
            final Uniform params = program.getUniformByName("gpCaveGridParams");
            if (params != null) {
                bindings.bindUniformFloat(params, paramsBuffer);
            }
            final Uniform reach = program.getUniformByName("gpCaveRingReach");
            if (reach != null) {
                bindings.bindUniformFloat(reach, ringReachBuffer);
            }
            final Uniform k = program.getUniformByName("gpCaveRingK");
            if (k != null) {
                bindings.bindUniformFloat(k, ringKBuffer);
            }
            final Uniform far = program.getUniformByName("gpCaveFar");
            if (far != null) {
                farBuffer.clear();
                // gpCaveFar is rebuilt on every bind, so a change in FarCaveField shows on the
                // next draw.
                farBuffer.put(FarCaveField.outsideOcclusionMapIsCave() ? 1.0f : 0.0f).put(0.0f).put(0.0f)
                        .put(0.0f);
                farBuffer.rewind();
                bindings.bindUniformFloat(far, farBuffer);
            }
            if (texture != 0) {
                p.custom = CustomChain.chain(p.custom, binder);
            }
        }
    }

    /**
     * Binds the height texture to TEXTURE_UNIT around the draw of each primitive it is chained
     * into, and unbinds it afterwards. Both calls leave unit 0 as the active unit.
     */
    private final class Binder implements Primitive.CustomPrimitive {
        @Override
        public void preRender(final Primitive p) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + TEXTURE_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }

        @Override
        public void postRender(final Primitive p) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + TEXTURE_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }
    }
}
