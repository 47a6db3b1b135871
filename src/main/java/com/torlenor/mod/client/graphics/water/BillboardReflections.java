/*
 * Decides, on each check, whether reflection rendering drops full tree meshes. It combines two
 * static mod settings with the current reflection option mapped through
 * WaterReflections.reflectionLevel, and skipPretty applies that decision to a single render queue.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Queue;

/**
 * Opt-in billboard-only tree reflections.
 *
 * <p>When {@code useBillboardTreeReflections} and {@code useDistantTrees} are on and the reflection
 * level is 2, reflection passes stop drawing the full tree meshes and keep only the billboards.
 */
public final class BillboardReflections
{
    private BillboardReflections()
    {
    }

    /** whether reflection passes should be billboard-only, on the current frame */
    public static boolean billboardOnly()
    {
        // Reads the settings on every call, so a change to any of the three conditions takes
        // effect at the next check.
        return SkloGraphics.useBillboardTreeReflections
            && SkloGraphics.useDistantTrees
            && WaterReflections.reflectionLevel(Options.reflections.value()) == 2;
    }

    /**
     * Whether a queue submission must be dropped under billboard-only reflections - any reflection
     * queue while billboard-only reflections are active.
     */
    public static boolean skipPretty(final Queue queue)
    {
        // A null queue is never skipped, and non-reflection queues pass through whatever the
        // settings are.
        return queue != null && queue.isReflection() && billboardOnly();
    }
}
