/*
 * Runs a per-frame state machine driven by afterFinalize on the render thread. A request sets mode
 * 0. Each mode is held for FRAMES_PER_MODE ticks, then the water texture is read back and saved as
 * a PNG and the next mode is set. After mode 9 the tool goes idle (-1). Every mode change also
 * rewrites reflectDebug.
 */
package com.torlenor.mod.client.graphics.debug;

import com.torrodex.client.renderer.terrain.WaterTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

/**
 * Debug tool for water reflections. Once {@link #requested} is set, the debug
 * mode in {@link #reflectDebug} is cycled 0..9 over the next frames, the
 * reflection texture of {@code WaterTexture} is dumped as PNG for each mode,
 * and the tool goes idle again.
 */
public final class ReflectionDebug {

    private static final Logger logger = Logger.getLogger(ReflectionDebug.class.getName());

    /**
     * Modes 0..9 give ten dumps per capture.
     */
    private static final int MAX_MODE = 9;
    /** Frames to wait after changing the mode before dumping (let it render). */
    private static final int FRAMES_PER_MODE = 4;

    /** Debug values; the first component holds the current mode. */
    public static final FloatBuffer reflectDebug = BufferUtil.newFloatBuffer(4);

    /** Set true to start a capture; consumed on the render thread. */
    public static volatile boolean requested = false;

    // state, touched only from the render thread
    private static int mode = -1;
    private static int framesInMode = 0;

    static {
        // Runs when the class loads, so the buffer holds idle values before any capture.
        setMode(-1);
    }

    private ReflectionDebug() {
    }

    /**
     * Per-frame tick after the water texture is finalized: dumps the texture when
     * the mode has been active long enough, then advances to the next mode.
     */
    public static void afterFinalize(WaterTexture water) {
        // A request restarts from mode 0 even if a capture is already running; the frame that
        // takes the request is not counted.
        if (requested) {
            requested = false;
            setMode(0);
            logger.info("ReflectionDebug: capturing reflection debug modes 0..9");
            return;
        }
        if (mode < 0) {
            return; // idle
        }
        // After setMode, ticks one to three return and the fourth dumps, so a full capture takes
        // 40 frames after the request frame.
        if (++framesInMode < FRAMES_PER_MODE) {
            return;
        }
        // A relative path under mods; each capture overwrites the files of the previous one.
        dump(water, new File("mods/reflectionDump_" + mode + ".png"));
        if (mode < MAX_MODE) {
            setMode(mode + 1);
        } else {
            setMode(-1);
            logger.info("ReflectionDebug: capture finished");
        }
    }

    private static void setMode(int newMode) {
        mode = newMode;
        framesInMode = 0;
        // Idle (-1) is written as 0, so the buffer alone cannot tell idle from mode 0.
        reflectDebug.put(0, Math.max(newMode, 0));
        reflectDebug.put(1, 0.0f);
        reflectDebug.put(2, 0.0f);
        reflectDebug.put(3, 0.0f);
    }

    /** Reads the water reflection texture back and writes it as PNG. */
    private static void dump(WaterTexture water, File out) {
        dumpTexture(water.getTexture(), out);
    }

    /**
     * Reads any texture back via GL and writes it as PNG (render thread).
     */
    public static void dumpTexture(Texture texture, File out) {
        try {
            if (texture == null) {
                logger.warning("ReflectionDebug: no reflection texture yet");
                return;
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getId());
            int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Four bytes per pixel, matching the RGBA / unsigned-byte readback below.
            ByteBuffer buf = BufferUtil.newByteBuffer(w * h * 4);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);

            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {      // GL origin is bottom-left; flip for PNG
                for (int x = 0; x < w; x++) {
                    // Byte offset of pixel (x, y) in the tightly packed RGBA rows.
                    int i = (y * w + x) * 4;
                    int r = buf.get(i) & 0xFF;
                    int g = buf.get(i + 1) & 0xFF;
                    int b = buf.get(i + 2) & 0xFF;
                    // Alpha is dropped because the image type is TYPE_INT_RGB.
                    image.setRGB(x, (h - 1 - y), (r << 16) | (g << 8) | b);
                }
            }
            ImageIO.write(image, "png", out);
            logger.info("ReflectionDebug: wrote " + w + "x" + h + " reflection texture to "
                    + out.getAbsolutePath());
        } catch (Throwable t) {
            // A failed dump is only logged; afterFinalize still moves on to the next mode.
            logger.severe("ReflectionDebug: dump failed: " + t);
        }
    }
}
