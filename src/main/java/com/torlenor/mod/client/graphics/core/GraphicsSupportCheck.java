/*
 * Checks at startup that the client's deferred shading, GLSL and FBO paths are all available, and
 * ends the game with a readable message when any is missing. The card name and GL version are
 * included in both the log and the message.
 */
package com.torlenor.mod.client.graphics.core;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;
import com.torrodex.client.util.GLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;

/**
 * Stops the game with an explanation when the graphics card cannot run the
 * modern renderer the mod is built on.
 */
public final class GraphicsSupportCheck {
    private GraphicsSupportCheck() {
    }

    static Logger logger = Logger.getLogger(GraphicsSupportCheck.class.getName());

    public static void verify() {
        List<String> missing = new ArrayList<>();
        // Each missing capability is collected, so the message lists all of them at once.
        if (!GLHelper.useDeferredShading()) {
            missing.add("OpenGL 3.3");
        }
        if (Options.useGLSL.disabled()) {
            missing.add("GLSL shaders");
        }
        if (Options.useFBO.disabled()) {
            missing.add("frame buffer objects");
        }
        // Read whether or not the check passes, so the success log also records the renderer and
        // version.
        String card = safeString(GL11.GL_RENDERER) + ", OpenGL " + safeString(GL11.GL_VERSION);
        if (missing.isEmpty()) {
            logger.info("GraphicsSupportCheck: modern renderer active on " + card);
            return;
        }
        String message = "SkloGraphics needs a graphics card and driver with OpenGL 3.3 support (missing: "
                + String.join(", ", missing) + ").\n\nYour graphics card: " + card + "\n\n"
                + "Update your graphics driver, or remove the mods/skloGraphics folder and mods/skloGraphics.properties"
                + " to play without SkloGraphics.";
        // Newlines are replaced with spaces so the message stays on one log line.
        logger.severe("GraphicsSupportCheck: " + message.replace('\n', ' '));
        // Thrown rather than returned, so startup does not continue on an unsupported card.
        throw GameCrashedException.forCrash(message);
    }

    private static String safeString(int pname) {
        try {
            String s = GL11.glGetString(pname);
            return s == null ? "unknown" : s;
        } catch (Throwable t) {
            return "unknown";
        }
    }
}
