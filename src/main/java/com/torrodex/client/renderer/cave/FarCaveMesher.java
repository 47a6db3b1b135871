/*
 * Turns cave tiles into far-terrain floor geometry. The caller owns a map from texture to Run and
 * passes it to mesh for many tiles. mesh asks the tesselator for a tile's triangles, resolves each
 * triangle's texture name to a cached ResourceTexture, and appends the triangle's vertices to that
 * texture's run. Texture and normal-map lookups stay cached for the mesher's lifetime, and the
 * normal-map cache is reset whenever the normal-map setting flips. The static getters read the
 * game's own materials by reflection.
 */
package com.torrodex.client.renderer.cave;

import com.torlenor.mod.client.graphics.cave.FarCaveData;
import com.torlenor.mod.client.graphics.cave.FarCaveTesselator;
import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.GLHelper;
import com.torrodex.mesh.Tiles;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cave-surface side of far terrain, built on the game's own
 * {@link CaveTileData} through the {@link FarCaveTesselator} subclass. It
 * exposes "is there cave here", "is this tile open", and the open cells' floor
 * triangles as stride-14 vertex runs grouped by floor texture.
 *
 * Each run names its texture and, when normal maps are on, the texture's
 * normal map.
 */
public final class FarCaveMesher {
    /**
     * A growable float buffer for one texture; size counts the floats written, and only
     * data[0..size) is valid.
     */
    public static final class Run {
        public final ResourceTexture texture;
        public final Texture normalMap;
        /**
         * Starts with room for 32 triangles: 14 floats × 3 vertices × 32 = 1,344 floats.
         */
        public float[] data = new float[FLOATS_PER_VERTEX * 3 * 32];
        public int size;

        Run(final ResourceTexture texture, final Texture normalMap) {
            this.texture = texture;
            this.normalMap = normalMap;
        }

        /**
         * Capacity doubles until the request fits, e.g. size 1,344 plus 42 grows 1,344 to 2,688;
         * only the used prefix is copied.
         */
        void ensure(final int extra) {
            if (this.size + extra <= this.data.length) return;
            int capacity = this.data.length;
            while (capacity < this.size + extra) capacity *= 2;
            final float[] grown = new float[capacity];
            System.arraycopy(this.data, 0, grown, 0, this.size);
            this.data = grown;
        }

        public int vertexCount() { return this.size / FLOATS_PER_VERTEX; }
    }

    /** Floats per vertex in a run. */
    public static final int FLOATS_PER_VERTEX = 14;

    private final World world;
    private final CaveDataBuffer caveBuffer;
    private final CaveTileData builder;
    /**
     * Names whose load returned null are stored as null, and the containsKey check in texture
     * keeps them from being loaded again.
     */
    private final Map<String, ResourceTexture> textures = new HashMap<String, ResourceTexture>();
    private final Map<ResourceTexture, Texture> normalMaps = new HashMap<ResourceTexture, Texture>();
    private boolean normalMapsEnabled;

    public FarCaveMesher(final World world) {
        this.world = world;
        this.caveBuffer = world.getCaveBuffer();
        this.builder = new CaveTileData(world);
        this.normalMapsEnabled = GLHelper.useNormalMaps();
    }

    public World getWorld() {
        return this.world;
    }

    public boolean hasTile(final int x, final int y) {
        // Requires the world's cave buffer to be a FarCaveData; any other buffer makes this cast
        // throw.
        return ((FarCaveData) this.caveBuffer).gpHasTile(x, y);
    }

    public boolean isOpen(final int x, final int y) {
        final Tiles.Tile tile = this.caveBuffer.getTileType(x, y);
        return tile != null && !Tiles.isSolidCave(tile);
    }

    /**
     * Meshes one cave tile's floor triangles into the provided runs, relative
     * to (originX, originY). Returns the number of triangles emitted; 0 for
     * tiles that are not open.
     */
    public int mesh(final int x, final int y, final float originX, final float originY,
                    final Map<ResourceTexture, Run> runs, final float[] bounds) {
        if (!isOpen(x, y)) return 0;
        // Normal maps switched since the last tile? drop the cached pairing.
        final boolean normals = GLHelper.useNormalMaps();
        if (normals != this.normalMapsEnabled) {
            this.normalMapsEnabled = normals;
            this.normalMaps.clear();
        }
        final FarCaveTesselator tesselator = (FarCaveTesselator)this.builder;
        final List<?> triangles = tesselator.gpFarTriangles(x, y);
        int count = 0;
        Run run = null;
        // Consecutive triangles sharing a texture name reuse the current run without another map
        // lookup.
        String lastTexture = null;
        for (final Object triangle : triangles) {
            final String name = tesselator.gpFarTexture(triangle);
            // Triangles without a texture name are skipped and not counted.
            if (name == null) continue;
            if (run == null || !name.equals(lastTexture)) {
                final ResourceTexture texture = texture(name);
                // An unloadable texture skips the triangle but leaves run and lastTexture
                // unchanged, so the next triangle with this name repeats the cached lookup and is
                // skipped too.
                if (texture == null) continue;
                run = runs.get(texture);
                if (run == null) {
                    // Runs are shared across tiles through the caller's map, so a texture's normal
                    // map is fixed when its run is first created.
                    run = new Run(texture, normals ? normalMap(texture) : null);
                    runs.put(texture, run);
                }
                lastTexture = name;
            }
            // Each triangle takes 42 floats, 3 vertices of 14, written at the current end of the
            // run before size advances past them.
            run.ensure(FLOATS_PER_VERTEX * 3);
            tesselator.gpFarWrite(triangle, run.data, run.size, originX, originY, bounds);
            run.size += FLOATS_PER_VERTEX * 3;
            count++;
        }
        return count;
    }

    private ResourceTexture texture(final String name) {
        ResourceTexture texture = this.textures.get(name);
        if (texture == null && !this.textures.containsKey(name)) {
            texture = ResourceTextureLoader.getTexture(name);
            this.textures.put(name, texture);
        }
        return texture;
    }

    /**
     * The texture's normal map: the same file name with "_n" before the
     * .dds/.png extension, prepared and cached per texture. Null when it
     * can't be loaded.
     */
    private Texture normalMap(final ResourceTexture texture) {
        if (this.normalMaps.containsKey(texture)) {
            return this.normalMaps.get(texture);
        }
        Texture normal = null;
        try {
            // Only the last path segment is rewritten, e.g. floor.dds becomes floor_n.dds.
            final String[] parts = texture.getUrl().getFilePath().split("/");
            final String filename = parts[parts.length - 1];
            final ResourceUrl url = texture.getUrl().derive(
                filename.replace(".dds", "_n.dds").replace(".png", "_n.png"));
            // A fresh key pairs this prepare call with the lookup just after it.
            final Object key = new Object();
            ResourceTextureLoader.prepareTexture(url, key, true);
            normal = ResourceTextureLoader.getPreparedTexture(url, key);
        } catch (final Exception ignored) {
            normal = null;
        }
        // Failures are cached as null too, so a missing normal map is tried once per texture until
        // the setting flips.
        this.normalMaps.put(texture, normal);
        return normal;
    }

    public static MaterialInstance tileMaterial() {
        return staticMaterial(CaveTileData.class, "caveDeferredMaterial");
    }

    /**
     * The end-wall material: CaveRender's own deferred material.
     */
    public static MaterialInstance endWallMaterial() {
        return staticMaterial(CaveRender.class, "materialDeferred");
    }

    /**
     * Reflection variants of the two run materials.
     */
    public static MaterialInstance tileReflectionMaterial() {
        return staticMaterial(CaveTileData.class, "materialReflection");
    }

    public static MaterialInstance endWallReflectionMaterial() {
        return staticMaterial(CaveRender.class, "materialReflection");
    }

    /**
     * Reads a static field of the game class by reflection; a missing field or failed access
     * returns null, so callers must allow a null material.
     */
    private static MaterialInstance staticMaterial(final Class<?> owner, final String name) {
        try {
            final Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (MaterialInstance)field.get(null);
        } catch (final Exception e) {
            return null;
        }
    }
}
