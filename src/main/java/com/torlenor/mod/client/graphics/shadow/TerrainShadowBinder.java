/*
 * Singleton hook that sends terrain primitives through shadow sampling: attach binds the shadow
 * uniforms into the caller's bindings and stores this instance on the primitive, and the preRender
 * and postRender callbacks then bind and unbind the shadow textures around each draw.
 */
package com.torlenor.mod.client.graphics.shadow;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;

/**
 * Marks terrain primitives for the shadow-sampling path. Attached primitives get the shadow
 * uniforms bound onto their program bindings, and the {@link Primitive.CustomPrimitive} hooks bind
 * and unbind the shadow textures around each draw via {@link TerrainShadows}.
 */
public final class TerrainShadowBinder implements Primitive.CustomPrimitive {

    public static final TerrainShadowBinder INSTANCE = new TerrainShadowBinder();

    private TerrainShadowBinder() {
    }

    /** Mark {@code p} for the shadow-sampling terrain path: bind the shadow uniforms into
     * {@code bindings} and attach the texture hooks. Does nothing when terrain shadows are off. */
    public static void attach(Primitive p, Program program, ProgramBindings bindings) {
        // When the flag is off or the primitive is null, the custom field is left as it was, so
        // any hook already on it stays.
        if (!SkloGraphics.useTerrainShadows || p == null) {
            return;
        }
        TerrainShadows.getInstance().bindUniforms(program, bindings);
        // Every attached primitive shares this one stateless instance.
        p.custom = INSTANCE;
    }

    @Override
    public void preRender(Primitive primitive) {
        TerrainShadows.getInstance().bindTextures();
    }

    @Override
    public void postRender(Primitive primitive) {
        TerrainShadows.getInstance().unbindTextures();
    }
}
