/*
 * Works out, from the player's position, a circular band where near 3D trees fade into distant
 * tree cards, and hands that band to shaders and callers. update is the only writer of the shared
 * static state (active, centerX, centerY, bandEndSq and the uniforms), so the band is only current
 * after update has run. prettyVisible, cardState and cardPass read that state. blendMaterial and
 * cardPass pair each base material with one blend duplicate, so that a card drawn with a
 * duplicate's bindings gets the blend pass buffer. A console command clamps and stores the
 * near-tree radius.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.water.BillboardReflections;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Crossfade between the 3D trees near the player and the GPU-drawn tree cards further out.
 *
 * The uniform handed to the shaders carries the player's position relative to the render
 * origin together with the inner and outer radius of the fade band.
 */
public final class TreeFade {
    /**
     * World units per cell, used to turn a cell index into the world position of that cell's
     * corner. With 4 units per tile this is 16 tiles.
     */
    private static final float CELL_UNITS = 64.0f;
    /** World units per tile. */
    private static final float UNITS_PER_TILE = 4.0f;
    /** Most cells towards the negative side that the 3D ring may cover. */
    private static final int GRID_NEG = 8;
    /** Most cells towards the positive side that the 3D ring may cover. */
    private static final int GRID_POS = 7;
    /** xy = player position relative to the render origin, z = inner fade radius,
     *  w = outer fade radius. All zero while the crossfade is inactive. */
    public static final FloatBuffer uniform = BufferUtil.newFloatBuffer(4);

    /** Copy of the fade uniform for the reflection pass; zeroed when reflections are
     *  billboard-only. */
    static final FloatBuffer reflectionUniform = BufferUtil.newFloatBuffer(4);

    /** Copies the fade uniform into the reflection uniform, or zeroes it when
     *  reflections only use billboards. */
    private static void syncReflection() {
        // When reflections use billboards only, the reflection copy stays all zero, the same as
        // the main uniform while the crossfade is inactive.
        boolean vanilla = BillboardReflections.billboardOnly();
        for (int i = 0; i < 4; i++)
            reflectionUniform.put(i, vanilla ? 0f : uniform.get(i));
    }

    /** True while the fade band is in effect. */
    private static volatile boolean active = false;
    /** Player position (x,y) and squared outer radius of the fade band. */
    private static volatile float centerX, centerY, bandEndSq;
    /**
     * Built lazily by cardState from the first base state it receives. Later calls return this
     * cached state whatever base they pass.
     */
    private static volatile RenderState blendState;

    private TreeFade() {
    }

    /** Per-pass buffers for tree cards: the opaque pass stays zero, the blend pass
     *  carries 1.0 in its first slot. */
    static final FloatBuffer opaquePass = BufferUtil.newFloatBuffer(4);
    /**
     * Its first slot is set to 1 in the static initializer below.
     */
    static final FloatBuffer blendPass = BufferUtil.newFloatBuffer(4);

    /** Duplicated blend materials keyed by their base material, and the bindings of
     *  those duplicates. */
    private static final Map<MaterialInstance, MaterialInstance> blendInstances = new IdentityHashMap<>();
    /**
     * Synchronized because cardPass reads it without holding the blendInstances lock. Identity
     * keys mean only the exact bindings object of a duplicate matches.
     */
    private static final Map<ProgramBindings, Boolean> blendBindings =
            Collections.synchronizedMap(new IdentityHashMap<>());

    static {
        blendPass.put(0, 1f);
    }

    /** Returns the blend duplicate of a material, creating and remembering it on first use. */
    public static MaterialInstance blendMaterial(MaterialInstance trunk) {
        if (trunk == null)
            return null;
        // Holding the lock across lookup and insert gives each base material exactly one
        // duplicate, even with concurrent callers.
        synchronized (blendInstances) {
            MaterialInstance cult = blendInstances.get(trunk);
            if (cult == null) {
                cult = trunk.duplicate();
                // The duplicate's bindings are registered so that cardPass can later recognise
                // them as belonging to the blend pass.
                blendBindings.put(cult.getProgramBindings(), Boolean.TRUE);
                blendInstances.put(trunk, cult);
            }
            return cult;
        }
    }

    /** The pass buffer for a tree card's bindings — the blend view when the bindings
     *  belong to a blend duplicate, opaquePass otherwise. */
    static FloatBuffer cardPass(ProgramBindings bindings) {
        return blendBindings.containsKey(bindings) ? blendPass : opaquePass;
    }

    public static boolean crossfadeActive() {
        return active;
    }

    /** Recomputes the fade band from the player's current position. */
    public static void update(World world, int playerCellX, int playerCellY, int radiusCells, boolean everythingIsClose) {
        // Any one of these conditions switches the fade off, zeroes all four uniform slots and
        // clears the reflection copy.
        if (!SkloGraphics.useTreeCrossfade || !BillboardFacing.gpuActive() || everythingIsClose
                || world == null) {
            active = false;
            uniform.put(0, 0f);
            uniform.put(1, 0f);
            uniform.put(2, 0f);
            uniform.put(3, 0f);
            syncReflection();
            return;
        }

        float wx = world.getPlayerPosX();
        float wy = world.getPlayerPosY();
        // Player offset from the corner of the player's cell. For example, wx = 200 in cell 3
        // gives lx = 200 - 192 = 8.
        float lx = wx - playerCellX * CELL_UNITS;
        float ly = wy - playerCellY * CELL_UNITS;
        // Upper bound on the ring's reach in cells. A tree distance option of 2 gives 5.
        int max = 2 * Options.treeRenderingDistance.value() + 1;
        // The ring never reaches past the vanilla tree rendering window.
        int neg = -Math.min(Math.min(radiusCells, GRID_NEG), max);
        int pos = Math.min(Math.min(radiusCells, GRID_POS), max);
        if (pos < 0 || neg > 0) {
            active = false;
            uniform.put(0, 0f);
            uniform.put(1, 0f);
            uniform.put(2, 0f);
            uniform.put(3, 0f);
            syncReflection();
            return;
        }

        // Outer radius: distance from the player to the nearest edge of the ring.
        float toEast = Math.min(lx - neg * CELL_UNITS, (pos + 1) * CELL_UNITS - lx);
        float toNorth = Math.min(ly - neg * CELL_UNITS, (pos + 1) * CELL_UNITS - ly);
        float outer = Math.max(0f, Math.min(toEast, toNorth));
        // The band width is given in tiles and is at least one tile. A width of 3 turns outer 328
        // into inner 316, and the result is clamped at 0.
        float inner = Math.max(0f, outer - Math.max(1.0f, SkloGraphics.treeCrossfadeWidth) * UNITS_PER_TILE);

        centerX = wx;
        centerY = wy;
        // Stored squared so that prettyVisible compares distances without a square root.
        bandEndSq = outer * outer;
        uniform.put(0, wx - world.getRenderOriginX());
        uniform.put(1, wy - world.getRenderOriginY());
        uniform.put(2, inner);
        uniform.put(3, outer);
        // Written after the centre and radius, so a reader that sees the flag set also sees those
        // volatile writes.
        active = true;
        syncReflection();
    }

    /** Whether a point lies within the outer radius of the fade band; always true while
     *  the crossfade is inactive. */
    public static boolean prettyVisible(float x, float y) {
        if (!active)
            return true;
        float dx = x - centerX;
        float dy = y - centerY;
        // The comparison is strict, so a point exactly on the outer radius counts as outside.
        return dx * dx + dy * dy < bandEndSq;
    }

    /** The render state for tree cards in close cells while the crossfade is active:
     *  the base state with depth writes off and alpha blending on. */
    public static RenderState cardState(RenderState base, boolean closeCell) {
        // Cards in far cells, or any card while the fade is off, keep the base state unchanged.
        if (!closeCell || !active)
            return base;
        RenderState cult = blendState;
        if (cult == null) {
            cult = new RenderState();
            cult.alphatest = base.alphatest;
            cult.alphaval = base.alphaval;
            cult.depthwrite = false;
            cult.depthtest = base.depthtest;
            cult.depthOffset = base.depthOffset;
            cult.twosided = base.twosided;
            cult.customstate = base.customstate;
            cult.nolight = base.nolight;
            cult.nofog = base.nofog;
            cult.blendmode = Primitive.BlendMode.ALPHABLEND;
            blendState = cult;
        }
        return cult;
    }

    public static boolean handleCommand(String command, String[] args) {
        // Returns false only for other commands. Any tree_radius input, valid or not, is consumed.
        if (!command.equalsIgnoreCase("tree_radius"))
            return false;
        try {
            if (args.length == 2) {
                // Values are clamped into 0 to 7, so an input of 12 stores 7 and an input of -3
                // stores 0.
                SkloGraphics.treeCloseRadius = Math.max(0, Math.min(7, Integer.parseInt(args[1])));
                say("3D tree radius: " + SkloGraphics.treeCloseRadius + " cells"
                        + (SkloGraphics.useWiderTrees ? "" : " (needs useWiderTrees=true to take effect)"));
            } else {
                say("Usage: tree_radius <cells 0-7> (current: " + SkloGraphics.treeCloseRadius + ")");
            }
        } catch (NumberFormatException e) {
            say("tree_radius takes a whole number of cells, 0-7");
        }
        return true;
    }

    private static void say(String text) {
        // Messages are dropped while no heads-up display is set.
        if (DistantTrees.headsUpDisplay != null)
            DistantTrees.headsUpDisplay.consoleOutput("[SkloGraphics] " + text);
    }
}
