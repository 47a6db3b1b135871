/*
 * Adds a fish mask to water primitives while 3D fish are on. bind sets the gpFishInfo flag, points
 * the gpFishMask sampler at unit 18, and chains a custom step onto the primitive. That step binds
 * the deferred renderer's diffuse texture on unit 18 before the primitive draws and unbinds it
 * afterwards. The driver's unit count is checked on the first bindUnit call; if the check fails,
 * bind does nothing from then on.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.CustomChain;
import com.torlenor.mod.client.graphics.fauna.CreatureRender;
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
 * Masks fish out of the water refraction: the deferred renderer's diffuse texture is bound on texture unit
 * {@link #UNIT} around each water primitive, and {@code gpFishInfo.x} tells the shader whether the mask is in use.
 */
public final class FishMask {
    private static final Logger logger = Logger.getLogger(FishMask.class.getName());

    /** The texture unit the water shaders read the mask from. */
    public static final int UNIT = 18;

    /** {@code gpFishInfo}; {@code .x} enables the mask. */
    private static final FloatBuffer info = BufferUtil.newFloatBuffer(4);

    /** Whether the driver has more than {@link #UNIT} texture units, checked on first use. */
    private static volatile boolean unitChecked;
    /**
     * False until the first check, so every bind before the first draw sends flag 0.
     */
    private static volatile boolean unitOk;

    /** Binds the mask texture before each water primitive draws and unbinds it afterwards. */
    private static final Primitive.CustomPrimitive BINDER = new Primitive.CustomPrimitive() {
        // The texture is looked up again at draw time rather than taken from bind.
        @Override public void preRender(Primitive primitive) { bindUnit(diffuseTexture()); }
        // Puts texture 0 on the mask unit once the primitive has drawn.
        @Override public void postRender(Primitive primitive) { bindUnit(null); }
    };

    private FishMask() {
    }

    public static void bind(Primitive primitive) {
        // Nothing is masked unless the 3D fish option is on and the primitive has a program and
        // bindings.
        if (primitive == null || primitive.program == null || primitive.bindings == null || !SkloGraphics.use3DFish) {
            return;
        }
        // After a failed unit check, every later call returns here.
        if (unitChecked && !unitOk) {
            return;
        }
        Program program = primitive.program;
        ProgramBindings bindings = primitive.bindings;
        Uniform params = program.getUniformByName("gpFishInfo");
        Uniform sampler = program.getUniformByName("gpFishMask");
        // The params uniform has to be a vec4.
        if (params == null || sampler == null || params.getDimension() != 4) {
            return;
        }
        // Mask only when the unit exists, fish are active and the diffuse texture is available.
        info.put(0, unitOk && CreatureRender.fishActive() && diffuseTexture() != null ? 1 : 0);
        info.put(1, 0);
        info.put(2, 0);
        info.put(3, 0);
        // The binding's values are set to the shared info buffer.
        bindings.bindUniformFloat(params.getLocation(), params.getDimension(), params.getType()).values = info;
        bindings.bindUniformSampler(sampler.getLocation(), UNIT);
        // BINDER is combined with any custom step already on the primitive rather than replacing
        // it.
        primitive.custom = CustomChain.chain(primitive.custom, BINDER);
    }

    private static Texture diffuseTexture() {
        // Any of the world, world renderer, deferred renderer or render target may be null, and
        // any null means there is no texture.
        World world = CellRenderable.world;
        if (world == null || world.getWorldRenderer() == null) {
            return null;
        }
        if (world.getWorldRenderer().getDeferredRenderer() == null) {
            return null;
        }
        if (world.getWorldRenderer().getDeferredRenderer().getRenderTarget() == null) {
            return null;
        }
        return world.getWorldRenderer().getDeferredRenderer().getRenderTarget().getDiffuseTexture();
    }

    private static void bindUnit(Texture texture) {
        if (!unitChecked) {
            int units = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
            // Unit 18 needs at least 19 units, so a driver that reports 16 fails the check.
            unitOk = units > UNIT;
            unitChecked = true;
            if (!unitOk) {
                logger.warning("FishMask: only " + units + " texture units, fish are not masked out of the water refraction");
            }
        }
        if (!unitOk) {
            return;
        }
        // Bind on the mask unit, then restore the previously active unit.
        int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture != null ? texture.getId() : 0);
        GL13.glActiveTexture(previous);
    }
}
