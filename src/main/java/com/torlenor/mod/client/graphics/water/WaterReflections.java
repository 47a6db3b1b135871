/*
 * Supplies the water reflection pass with its quality level, camera height floor, projection and
 * render-target size, and uploads the reflection uniforms for each water draw. adjustProjection
 * stores the fitted vertical half-angle tangent and aspect in shared volatile fields. targetHeight
 * turns that aspect into the height used by resizeTarget and bind, and bind also passes the
 * tangent to gpReflParams.y, so a projection change reaches both only after adjustProjection has
 * run. With fitted reflections off, each entry point does nothing or falls back to the unfitted
 * values. Four preallocated buffers are overwritten on every bind.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.WaterTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * Water reflection settings: reflection pass levels, the fitted reflection projection and
 * target size, and the reflection uniforms of the water shader.
 */
public final class WaterReflections {

    private static final Logger logger = Logger.getLogger(WaterReflections.class.getName());

    // Scratch buffers for the per-draw param vectors.
    private static final FloatBuffer params = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer tune = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer size = BufferUtil.newFloatBuffer(4);
    private static final FloatBuffer debug = BufferUtil.newFloatBuffer(4);

    /** Reflection debug mode, passed to the shader as gpReflDebug.x (0 = off). */
    public static volatile int debugMode = 0;

    /**
     * Vertical half-angle tangent and aspect of the reflection projection last set by
     * {@link #adjustProjection}.
     */
    private static volatile float reflTanHalfV = 0.67F;
    /**
     * Until adjustProjection succeeds these defaults apply, so targetHeight turns width 1024 into
     * height 576 and bind sends 0.67 as the tangent.
     */
    private static volatile float reflAspect = 16F / 9F;

    private WaterReflections() {
    }

    /**
     * Reflection quality level: level 4 when reflecting everything is enabled and the option
     * level is at least 1, otherwise the option level.
     */
    public static int reflectionLevel(int waterQualityLevel) {
        // For example, option level 2 gives 4 with reflect-everything on, and level 0 stays 0 even
        // then.
        return (SkloGraphics.waterReflectEverything && waterQualityLevel >= 1) ? 4 : waterQualityLevel;
    }

    /**
     * Pass level for the water reflection render; with cave water it is raised to at least
     * {@link CaveReflections#minimumLevel()}.
     */
    public static int passLevel(int waterQualityLevel) {
        int level = reflectionLevel(waterQualityLevel);
        // Cave water can only raise the level, never lower it.
        return SkloGraphics.useCaveWater ? Math.max(level, CaveReflections.minimumLevel()) : level;
    }

    /**
     * The camera height used for a reflection pass, clamped to a small positive floor.
     */
    public static float minCameraHeight(float cameraHeight) {
        return Math.max(cameraHeight, 0.05F);
    }

    /** Read-back of the source projection matrix (reused). */
    private static final float[] projectionArray = new float[16];

    /**
     * Sets the reflection projection from the source projection's half-angle tangents, widened by
     * the FOV margin and clamped, when fitted reflections are on.
     */
    public static void adjustProjection(Matrix projection, Matrix reflectionProjection) {
        if (!SkloGraphics.useFittedWaterReflections || projection == null || reflectionProjection == null)
            return;
        projection.get(projectionArray);
        float xScale = projectionArray[0];
        float yScale = projectionArray[5];
        // The negated comparisons also reject NaN scales, and a rejected projection leaves the
        // reflection projection and the stored fields untouched.
        if (!(xScale > 0.0F) || !(yScale > 0.0F))
            return; // not a usable perspective projection
        // FOV margin; values below 1 are treated as 1.
        float margin = Math.max(1.0F, SkloGraphics.waterReflectionFovMargin);
        // margin / yScale is the source's vertical half-angle tangent times the margin. With
        // yScale 1 and margin 1.2 it is 1.2, giving a vertical FOV of about 100.4 degrees. With
        // xScale 0.5625 the horizontal tangent is about 2.133, so the aspect stays 16:9 unless the
        // clamp at 4 or 8 cuts in.
        float tanHalfVertical = Math.min(margin / yScale, 4.0F);
        float tanHalfHorizontal = Math.min(margin / xScale, 8.0F);
        float aspect = tanHalfHorizontal / tanHalfVertical;
        float verticalFov = (float) Math.toDegrees(2.0D * Math.atan(tanHalfVertical));
        reflectionProjection.perspectiveProjection(aspect, verticalFov, 0.09F, 8000F);
        reflTanHalfV = tanHalfVertical; // fed to gpReflParams.y by bind()
        reflAspect = aspect;
    }

    /**
     * Reflection target height for a given width: the width itself without fitted reflections,
     * otherwise derived from the reflection projection's aspect.
     */
    public static int targetHeight(int width) {
        if (!SkloGraphics.useFittedWaterReflections)
            return width;
        // The aspect is clamped to [0.25, 4] before dividing. With width 1000 and aspect 3 the raw
        // height 333 is rounded up to the next multiple of 8, 336, and the result is then kept
        // within 64 to 8192.
        int height = Math.round(width / Math.max(0.25F, Math.min(4.0F, reflAspect)));
        return Math.max(64, Math.min((height + 7) & ~7, 8192)); // multiple of 8, within limits
    }

    /**
     * Re-initializes both reflection targets at the fitted size when their dimensions differ.
     */
    public static void resizeTarget(Offscreen target, Offscreen scratch, int width) {
        if (!SkloGraphics.useFittedWaterReflections || target == null || scratch == null)
            return;
        int height = targetHeight(width);
        // Only the main target's size is compared, and init runs only after the width or the
        // fitted aspect has changed.
        if (target.getWidth() == width && target.getHeight() == height)
            return;
        // Both targets are re-initialized together with the same size and flags, so they keep
        // matching dimensions.
        target.init(width, height, true, true, true, false, true);
        scratch.init(width, height, true, true, true, false, true);
        logger.info("WaterReflections: reflection target " + width + "x" + height);
    }

    /**
     * Whether the water reflection blur should be skipped.
     */
    public static boolean skipBlur() {
        return SkloGraphics.useSharpWaterReflection || SkloGraphics.useFittedWaterReflections;
    }

    /**
     * Binds the reflection uniforms for the current water primitive. No-op when the primitive has
     * no program or bindings, or the program has no gpReflParams uniform.
     */
    public static void bind(Primitive primitive, WaterTexture tex) {
        if (primitive == null || primitive.program == null || primitive.bindings == null)
            return;

        Program program = primitive.program;
        ProgramBindings bindings = primitive.bindings;

        Uniform paramsUniform = program.getUniformByName("gpReflParams");
        if (paramsUniform == null)
            return;

        // x = 1; y = vertical half-angle tangent of the fitted projection (1.0 otherwise).
        params.clear();
        params.put(1F);
        // Without fitted reflections y is 1, the tangent of a 90-degree vertical field of view.
        params.put(SkloGraphics.useFittedWaterReflections ? reflTanHalfV : 1F);
        params.put(0F);
        params.put(0F);
        params.rewind();
        bindFloat(bindings, paramsUniform, params);

        // Wave strength, ripple strength, roughness and minimum fresnel.
        tune.clear();
        // Negative settings are clamped to 0 and the minimum fresnel to [0, 1], so a setting of
        // -0.5 uploads 0.
        tune.put(Math.max(0F, SkloGraphics.waterReflectionWaveStrength));
        tune.put(Math.max(0F, SkloGraphics.waterReflectionRippleStrength));
        tune.put(Math.max(0F, SkloGraphics.waterReflectionRoughness));
        tune.put(Math.max(0F, Math.min(1F, SkloGraphics.waterReflectionFresnelMin)));
        tune.rewind();
        // gpReflTune, gpReflSize and gpReflDebug are optional: bindFloat skips any that the
        // program lacks, and the others still bind.
        bindFloat(bindings, program.getUniformByName("gpReflTune"), tune);

        // Reflection texture size; falls back to the configured size when the texture is unknown.
        Texture texture = tex != null ? tex.getTexture() : null;
        size.clear();
        // When the texture reports no size, the fallback height comes from targetHeight, so it
        // follows the fitted aspect the same way the real target does.
        size.put(texture != null && texture.getWidth() > 0 ? (float) texture.getWidth() : (float) SkloGraphics.waterReflectionSize);
        size.put(texture != null && texture.getHeight() > 0 ? (float) texture.getHeight() : (float) targetHeight(SkloGraphics.waterReflectionSize));
        size.put(0F);
        size.put(0F);
        size.rewind();
        bindFloat(bindings, program.getUniformByName("gpReflSize"), size);

        debug.clear();
        debug.put(debugMode).put(0F).put(0F).put(0F);
        debug.rewind();
        bindFloat(bindings, program.getUniformByName("gpReflDebug"), debug);
    }

    private static void bindFloat(ProgramBindings bindings, Uniform uniform, FloatBuffer values) {
        if (uniform == null)
            return;
        // The uniform's own location, dimension and type describe the binding, and the binding's
        // values field then refers to the shared scratch buffer itself.
        bindings.bindUniformFloat(uniform.getLocation(), uniform.getDimension(), uniform.getType()).values = values;
    }
}
