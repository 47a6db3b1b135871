/*
 * Fills two vec4 uniforms of a water program: gpCaveWater with an enable flag and an ambient
 * colour, and gpCaveMirror with three flags taken from CaveReflections and FarCaveField. The
 * ambient colour comes from the deferred renderer's private dirLightInfo buffer. That buffer is
 * fetched by reflection the first time it is needed and then kept. A failed fetch is remembered
 * and not retried, and a fixed dim colour is used instead.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.cave.FarCaveField;
import com.torrodex.client.renderer.DeferredRenderer;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Binds the cave water uniforms: {@code gpCaveWater} carries a flag and the ambient colour read from the deferred
 * renderer's {@code dirLightInfo} (a fixed dim colour when that is unavailable), {@code gpCaveMirror} the mirror state
 * from {@link CaveReflections}.
 */
public final class CaveWater {
    private static final Logger logger = Logger.getLogger(CaveWater.class.getName());

    /**
     * Scratch buffers refilled on every bind.
     */
    private static final FloatBuffer params = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer mirror = BufferUtil.newFloatBuffer(4);
    /**
     * Keeps the reference to the renderer's own buffer, so later reads see its current values
     * without reflection.
     */
    private static FloatBuffer dirLightInfo;
    /**
     * Set after a failed reflective read so that lightInfo stops trying.
     */
    private static boolean failed;

    private CaveWater() {
    }

    public static void bind(Program program, ProgramBindings bindings) {
        if (program == null || bindings == null) {
            return;
        }
        Uniform uniform = program.getUniformByName("gpCaveWater");
        // A program without gpCaveWater gets neither uniform, including gpCaveMirror.
        if (uniform == null) {
            return;
        }
        FloatBuffer light = lightInfo();
        params.clear();
        // x: enabled.
        params.put(1.0f);
        // yzw: components 12-14 of dirLightInfo, or a fixed dim colour.
        if (light != null && light.capacity() >= 15) {
            params.put(Math.max(0.0f, light.get(12)));
            params.put(Math.max(0.0f, light.get(13)));
            params.put(Math.max(0.0f, light.get(14)));
        } else {
            params.put(0.08f);
            params.put(0.08f);
            params.put(0.09f);
        }
        // Rewound after the puts so the buffer is read from position 0.
        params.rewind();
        bindings.bindUniformFloat(uniform, params);

        Uniform mirrorUniform = program.getUniformByName("gpCaveMirror");
        if (mirrorUniform != null) {
            mirror.clear();
            mirror.put(CaveReflections.planarValid() ? 1.0f : 0.0f)                    // x: the mirror holds the cave
                    .put(FarCaveField.outsideOcclusionMapIsCave() ? 1.0f : 0.0f)       // y: the outside occlusion map is the cave's
                    .put(CaveReflections.minimumLevel() > 0 ? 1.0f : 0.0f)             // z: the player is underground
                    .put(0.0f);
            // Rewound to position 0 before binding, like params.
            mirror.rewind();
            bindings.bindUniformFloat(mirrorUniform, mirror);
        }
    }

    private static FloatBuffer lightInfo() {
        if (dirLightInfo != null || failed) {
            return dirLightInfo;
        }
        try {
            // A null world or world renderer throws here and reaches the catch, which stops
            // further attempts.
            DeferredRenderer deferred = CellRenderable.world.getWorldRenderer().getDeferredRenderer();
            // A missing deferred renderer returns null without setting failed, so a later bind
            // tries again.
            if (deferred == null) {
                return null;
            }
            dirLightInfo = (FloatBuffer) ReflectionUtil.getPrivateField(deferred,
                    ReflectionUtil.getField(DeferredRenderer.class, "dirLightInfo"));
        } catch (Throwable t) {
            failed = true;
            logger.log(Level.WARNING, "Cave water: cave ambient unavailable, using a fixed dim colour", t);
        }
        return dirLightInfo;
    }
}
