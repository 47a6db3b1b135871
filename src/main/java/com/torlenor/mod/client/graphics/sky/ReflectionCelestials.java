/*
 * Decides whether a render queue is a reflection pass rather than the main view.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.WaterTextureQueue;

/**
 * Tells reflection render passes apart from the main pass.
 */
public final class ReflectionCelestials {
    private ReflectionCelestials() {
    }

    public static boolean isReflection(Queue queue) {
        // A null queue fails instanceof, and the null guard then returns false.
        return (Object) queue instanceof WaterTextureQueue || (queue != null && queue.isReflection());
    }
}
