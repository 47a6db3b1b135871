/*
 * Packs the current rain share and the configured ripple strength into the gpRain vec4 of a water
 * shader on each draw, after letting the rain drop and rain shelter helpers bind their own
 * uniforms on the same program.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.RainDrops;
import com.torlenor.mod.client.graphics.weather.RainShelter;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;

/**
 * Uniform binding for the gpRain water ripples. The vec4 is
 * (rain share * ripple strength, 0, ripple strength while raining, 0).
 */
public final class WaterRainRipples {

    // Scratch buffer for the per-draw vec4.
    private static final FloatBuffer gpRain = BufferUtil.newFloatBuffer(4);

    private WaterRainRipples() {
    }

    /**
     * Binds gpRain together with the rain drop and rain shelter uniforms. No-op when program or
     * bindings are missing or the program has no gpRain uniform.
     */
    public static void bind(Program program, ProgramBindings bindings) {
        if (program == null || bindings == null)
            return;

        Uniform u = program.getUniformByName("gpRain");
        if (u == null)
            return;

        // These two binds run only when the program declares gpRain, because the lookup above
        // returns first otherwise.
        RainDrops.bind(program, bindings);
        RainShelter.bind(program, bindings);
        float share = RainDrops.share();
        gpRain.clear();
        gpRain.put(share * SkloGraphics.waterRainRippleStrength);
        gpRain.put(0.0F);
        // With share 0.25 and strength 2 the vector is (0.5, 0, 2, 0); with share 0 it is all
        // zeros.
        gpRain.put(share > 0.0F ? SkloGraphics.waterRainRippleStrength : 0.0F);
        gpRain.put(0.0F);
        gpRain.rewind();
        bindings.bindUniformFloat(u, gpRain);
    }
}
