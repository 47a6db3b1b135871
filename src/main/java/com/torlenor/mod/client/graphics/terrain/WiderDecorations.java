/*
 * Draws tile decorations in a square around the player's current tile, with a radius from
 * SkloGraphics. It only draws for tiles whose cell the cell renderer can find. The cell renderer
 * and world are reached by reflection from the job object passed in. The reflected fields are
 * looked up once from the first job's class and reused. Any exception is logged and that frame's
 * decorations are skipped.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Wider surface decorations: renders the tile decorators of every tile within
 * SkloGraphics.decorationRadius of the player whose cell is loaded.
 */
public class WiderDecorations {
    static Logger logger = Logger.getLogger(WiderDecorations.class.getName());
    private static volatile Field outerRendererField;
    private static volatile Field worldField;

    public static void render(Object queueArg, Object decorationRendererJob) {
        try {
            if (outerRendererField == null) {
                // Reads the job's enclosing renderer reference; later jobs are assumed to have the
                // same class as the first one.
                outerRendererField = ReflectionUtil.getField(decorationRendererJob.getClass(), "this$0");
            }
            CellRenderer cellRenderer = (CellRenderer) ReflectionUtil.getPrivateField(decorationRendererJob, outerRendererField);
            if (worldField == null) {
                worldField = ReflectionUtil.getField(CellRenderer.class, "world");
            }
            World world = (World) ReflectionUtil.getPrivateField(cellRenderer, worldField);
            Queue queue = (Queue) queueArg;
            int xTile = world.getPlayerCurrentTileX();
            int yTile = world.getPlayerCurrentTileY();
            int r = SkloGraphics.decorationRadius;
            // This covers (2r+1)^2 tiles, for example 49 for r=3; a negative radius draws nothing.
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    TileDecorator decorator = TileDecorator.getTileDecorators(world, xTile + x, yTile + y);
                    Cell cell = cellRenderer.findCellFromTile(xTile + x, yTile + y, 0);
                    // A tile whose decorator exists but whose cell is not loaded is skipped.
                    if (cell != null && decorator != null) {
                        decorator.render(queue);
                    }
                }
            }

            //Clear the secondary light manager
            queue.setSecondaryLightManager(null);
        }

        catch (Exception e) {
            // The failure is logged at severe level on every frame that fails.
            logger.severe("WiderDecorations: render failed, falling back to no decorations this frame: " + e);
        }
    }
}
