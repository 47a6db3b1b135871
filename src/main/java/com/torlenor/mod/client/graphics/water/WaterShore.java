/*
 * Adds shore relief to water draws by uploading the shore parameters and a sampler. It then
 * attaches a render hook that binds the deferred renderer's SSE texture to texture unit 16 before
 * the draw and unbinds it afterwards. The GPU's texture-unit count is read once, on the first hook
 * call, and the result is shared through two volatile flags. A failed check disables every later
 * bind.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.CustomChain;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Shore relief for the water shader: binds the shore parameters and the deferred renderer's
 * SSE texture on a dedicated texture unit.
 */
public final class WaterShore {

    private static final Logger logger = Logger.getLogger(WaterShore.class.getName());

    /** Texture unit the SSE texture is bound to for the shore shader. */
    public static final int UNIT = 16;

    // Params upload, allocated once and rewritten per water draw.
    private static final FloatBuffer params = BufferUtil.newFloatBuffer(4);

    // One-time check that the GPU has enough texture units for UNIT;
    // without it shore relief is disabled.
    private static volatile boolean unitChecked;
    /**
     * unitChecked false means the count has not been read yet; unitOk is meaningful only once
     * unitChecked is true.
     */
    private static volatile boolean unitOk;

    private WaterShore() {
    }

    /**
     * Binds the shore params and sampler and chains the SSE texture bind onto the primitive.
     * No-op when the primitive has no program or bindings, shore relief is off, the texture unit
     * is unavailable, or the shader lacks the uniforms.
     */
    public static void bind(Primitive primitive) {
        if (primitive == null || primitive.program == null || primitive.bindings == null)
            return;
        if (!SkloGraphics.useWaterShoreRelief)
            return;
        // Before the first check this does not return, so the first draw still binds and installs
        // the hook that performs the check.
        if (unitChecked && !unitOk)
            return;

        Program program = primitive.program;
        ProgramBindings bindings = primitive.bindings;

        Uniform paramsUniform = program.getUniformByName("gpShoreParams");
        Uniform sseUniform = program.getUniformByName("gpShoreSSE");
        // Params are written as four floats, so a uniform of any other dimension is left unbound.
        if (paramsUniform == null || sseUniform == null || paramsUniform.getDimension() != 4)
            return;

        // Radius (0 while the unit is not confirmed), wet height, wet darkening, meander.
        params.put(0, unitOk ? Math.max(0F, SkloGraphics.waterShoreRadiusTiles) * 4F : 0F);
        params.put(1, Math.max(0F, SkloGraphics.waterShoreWetHeight));
        params.put(2, Math.max(0F, Math.min(1F, SkloGraphics.waterShoreWetDarkening)));
        params.put(3, Math.max(0F, SkloGraphics.waterShoreMeander));
        bindings.bindUniformFloat(paramsUniform.getLocation(), paramsUniform.getDimension(), paramsUniform.getType()).values = params;

        bindings.bindUniformSampler(sseUniform.getLocation(), UNIT);

        // The shared BINDER is combined with whatever custom hook the primitive already holds,
        // through CustomChain.chain.
        primitive.custom = CustomChain.chain(primitive.custom, BINDER);
    }

    /** SSE texture of the deferred renderer's render target, or null when unavailable. */
    private static Texture sseTexture() {
        World world = CellRenderable.world;
        // Any link in the world, renderer and render-target chain may be absent, and then the hook
        // binds texture 0.
        if (world == null || world.getWorldRenderer() == null || world.getWorldRenderer().getDeferredRenderer() == null)
            return null;
        if (world.getWorldRenderer().getDeferredRenderer().getRenderTarget() == null)
            return null;
        return world.getWorldRenderer().getDeferredRenderer().getRenderTarget().getSSETexture();
    }

    private static final Primitive.CustomPrimitive BINDER = new Primitive.CustomPrimitive() {
        @Override
        public void preRender(Primitive primitive) {
            bindUnit(sseTexture());
        }

        @Override
        public void postRender(Primitive primitive) {
            bindUnit(null);
        }
    };

    /**
     * Binds the texture (or unbinds with null) on unit {@link #UNIT} and restores the previously
     * active unit. The texture unit count is checked on first use.
     */
    private static void bindUnit(Texture texture) {
        // The unit count is queried lazily on the first pre- or post-render call and never again.
        if (!unitChecked) {
            int maxUnits = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
            unitOk = maxUnits > UNIT;
            unitChecked = true;
            if (!unitOk) {
                logger.warning("WaterShore: only " + maxUnits + " texture units, shore relief disabled");
            }
        }
        if (!unitOk)
            return;

        // The active unit is saved and restored so the switch to unit 16 does not leave later
        // texture binds aimed at it.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        // Texture id 0 unbinds, which postRender reaches through bindUnit(null).
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture != null ? texture.getId() : 0);

        GL13.glActiveTexture(active);
    }
}
