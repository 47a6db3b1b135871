/*
 * Patches client classes with javassist. When 3D crops are on, it edits the crop vertex shader and
 * registers a geometry stage. It also routes sky init, decoration rendering and its dirty
 * tracking, crop sprites and the world tick to CropField and CropPlants. The preview hook on the
 * terrain buffer's strip method is installed whether or not 3D crops are on.
 */
package com.torlenor.mod.client.graphics.crops;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.GeometryStage;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * Bytecode hooks for 3D crops and for the crop field preview.
 */
public final class CropHooks {
    private CropHooks() {
    }

    public static void crops() throws NotFoundException, CannotCompileException {
        // Only this block depends on the 3D crops setting.
        if (SkloGraphics.use3DCrops) {
            SkloGraphics.logger.info("Crops grow as 3D plants: procedural stems, leaves, ears and fruit"
                    + " (deferred), crossed cards cut from the sprite strip otherwise");
            // Crop table for the vertex shader and the geometry stage of the crop program.
            SkloGraphics.addShaderEdit("shader.modCrop.vertex", "// GP_CROP_TABLE", CropTable.TABLE_GLSL);
            GeometryStage.register("program.modCrop", "shaders/modCrop.geometry.shader");
            // Preload crop fields after sky init when deferred shading is on.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
                    .insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading())"
                            + "    com.torlenor.mod.client.graphics.crops.CropField.preload();");
            // Render crop fields with the decorations and track their dirty areas.
            CtClass dre = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.decorator.DecorationRenderer");
            // In the inserted code, $1 is the patched method's first argument and this is the
            // decoration renderer; markDirty receives the first four arguments of terrainUpdated,
            // and markAllDirty runs before setAllDirty.
            dre.getDeclaredMethod("execute").insertAfter(
                    "com.torlenor.mod.client.graphics.crops.CropField.render($1, this);");
            dre.getDeclaredMethod("terrainUpdated").insertBefore(
                    "com.torlenor.mod.client.graphics.crops.CropField.markDirty($1, $2, $3, $4);");
            dre.getDeclaredMethod("setAllDirty").insertBefore(
                    "com.torlenor.mod.client.graphics.crops.CropField.markAllDirty();");
            // CropPlants may take over the sprites; a non-negative count skips the stock code.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.decorator.decorators.CropDecorator",
                    "addSprites").insertBefore(
                    "{ int gpN = com.torlenor.mod.client.graphics.crops.CropPlants"
                            + ".addSprites($1, this.world, $2, $3); if (gpN >= 0) return gpN; }");
            // Rebuild the grass decorations once CropPlants reports it is ready.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.WorldRender", "tick").insertBefore(
                    "if (com.torlenor.mod.client.graphics.crops.CropPlants.consumeReady())"
                            + " this.grassRenderer.setAllDirty();");
        }

        // Put the preview's field tiles back over server terrain data after every strip.
        SkloGraphics.classPool.getMethod("com.torrodex.client.game.NearTerrainDataBuffer",
                        "tileStrip").insertAfter(
                "com.torlenor.mod.client.graphics.crops.CropFieldPreview.onStrip("
                        + "$0, (int) $1, (int) $2, (int) $3, (int) $4);"
        );
    }
}
