/*
 * When the load-trace flag is on, inserts javassist hooks into three client methods that pass
 * teleport, terrain-strip and per-frame events to TeleportTrace.
 */
package com.torlenor.mod.client.graphics.debug;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.NotFoundException;

/**
 * Bytecode injections for debugging, each guarded by its feature flag.
 */
public final class DebugHooks {

    private DebugHooks() {
    }

    /** Timed stages and stack samples of slow frames after login and teleport. */
    public static void loadTrace() throws NotFoundException, CannotCompileException {
        // With the flag off, no bytecode is inserted at all.
        if (SkloGraphics.debugLoadTrace) {
            try {
                SkloGraphics.logger.info("Load trace on: timings and stack samples of slow frames after login and teleport go to client.log");
                // In javassist source, $n names the hooked method's nth parameter; insertBefore
                // runs the call on entry, and insertAfter runs it on normal return. The hooks are
                // installed in order, so a failure keeps any earlier hooks, skips the later ones
                // and is only logged.
                SkloGraphics.classPool.getMethod("com.torrodex.client.game.PlayerObj", "teleportTo")
                        .insertBefore("com.torlenor.mod.client.graphics.debug.TeleportTrace.start($1, $3, $5, $9);");
                SkloGraphics.classPool.getMethod("com.torrodex.client.game.NearTerrainDataBuffer", "tileStrip")
                        .insertAfter("com.torlenor.mod.client.graphics.debug.TeleportTrace.strip($1, $2, $3, $4);");
                SkloGraphics.classPool.getMethod("com.torrodex.client.WurmClientBase", "tickFrame")
                        .insertBefore("com.torlenor.mod.client.graphics.debug.TeleportTrace.frame();");
            } catch (NotFoundException | CannotCompileException e) {
                SkloGraphics.logger.warning("TeleportTrace hooks not installed: " + e);
            }
        }
    }
}
