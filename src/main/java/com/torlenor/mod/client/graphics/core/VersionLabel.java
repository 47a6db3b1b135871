/*
 * Draws a small text watermark with the mod version into the lower right corner of the window or
 * of a capture framebuffer, but only on dev builds and only while it is switched on. The text is
 * rasterised with AWT into a GL texture once per font size, and that texture is attached to a
 * private framebuffer; each draw then copies it with a framebuffer blit. The on/off choice is read
 * lazily from a marker file, and command changes it. Any throwable during drawing sets a
 * session-wide failed flag that stops all later drawing. Every GL binding it touches is saved and
 * restored, so callers need only the GL context current.
 */
package com.torlenor.mod.client.graphics.core;

import com.torlenor.mod.client.graphics.update.AutoUpdate;
import com.torrodex.client.renderer.backend.FBO;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Dev-build watermark drawn in a corner of the game window and of captures.
 *
 * <p>Only ever active on dev builds (see {@link AutoUpdate#isDevBuild()}).
 * The label reads {@code SkloGraphics <version> dev}. Toggle it per session or
 * remember the choice with the {@code version_label} command.</p>
 *
 * <p>It is drawn to two targets:</p>
 * <ul>
 *   <li>{@link #drawToWindow} — into the window framebuffer.</li>
 *   <li>{@link #drawToCapture} — into the capture target of an FBO.</li>
 * </ul>
 *
 * <p>Both blit a label texture rasterised with AWT and cached per font size.</p>
 *
 * <p>A label failure is logged once and the label disables itself for the
 * session.</p>
 */
public final class VersionLabel {
    private static final Logger logger = Logger.getLogger(VersionLabel.class.getName());

    /** Presence of this marker file means the label is switched off. */
    private static final File OFF_MARKER = new File(AutoUpdate.MOD_DIR, "version-label-off");

    /** {@code null} until first asked; loaded lazily. */
    private static Boolean enabled;
    /** Set after a failure — the label then stays off for the session. */
    private static boolean failed;

    /** Label texture + a framebuffer with it attached as a colour target. */
    private static int texture = -1;
    /**
     * Generated once and then reused for every rebuild; -1 means no GL object exists yet. The
     * texture name also stays the same, and only its image is re-specified.
     */
    private static int framebuffer = -1;
    /**
     * These are set only after a successful build and give the source rectangle of each blit.
     */
    private static int labelWidth;
    private static int labelHeight;
    /** Font size the label texture was built for; -1 until built. */
    private static int builtFontPx = -1;

    private VersionLabel() {
    }

    /**
     * The marker file is checked once per session. After that only command changes the cached
     * value, so a marker edited by hand takes effect on the next start.
     */
    private static boolean enabled() {
        if (enabled == null) {
            enabled = !OFF_MARKER.exists();
        }
        return enabled;
    }

    /**
     * The failed flag is checked first, so after a failure neither the dev-build check nor the
     * file check runs again.
     */
    private static boolean active() {
        return !failed && AutoUpdate.isDevBuild() && enabled();
    }

    /** Backs the {@code version_label} command: turn the label on or off. */
    public static String command(String[] data) {
        // data[0] is taken as the command word. A missing argument becomes "" and selects the
        // status reply, and Locale.ROOT lowercasing lets "ON" or "Off" match under any default
        // locale.
        String arg = data.length > 1 ? data[1].toLowerCase(Locale.ROOT) : "";
        if (!AutoUpdate.isDevBuild()) {
            return "version_label: only shown on dev builds, this is release " + AutoUpdate.version();
        }
        switch (arg) {
            case "on":
            case "off": {
                boolean on = arg.equals("on");
                try {
                    if (on) {
                        // Turning the label on means removing the marker; when it is already
                        // absent, nothing is written.
                        if (OFF_MARKER.exists() && !OFF_MARKER.delete()) {
                            throw new IOException("cannot delete " + OFF_MARKER);
                        }
                    } else if (!OFF_MARKER.exists()) {
                        // The result of mkdirs is not checked. If the directory can't be made,
                        // createNewFile throws an IOException, which the catch below turns into a
                        // session-only choice.
                        AutoUpdate.MOD_DIR.mkdirs();
                        if (!OFF_MARKER.createNewFile()) {
                            throw new IOException("cannot create " + OFF_MARKER);
                        }
                    }
                } catch (IOException e) {
                    // Apply the choice even if remembering it failed.
                    enabled = on;
                    return "version_label: " + (on ? "on" : "off") + " for this session (could not remember it: " + e.getMessage() + ")";
                }
                // The cache is updated directly, so the change shows on the next frame without
                // re-reading the file.
                enabled = on;
                return "version_label: " + (on ? "on" : "off") + ", remembered";
            }
            case "":
                // With no argument the command reports the current state; enabled() may read the
                // marker file here for the first time.
                return "version_label: " + (enabled() ? "on" : "off") + " | usage: version_label [on|off]";
            default:
                return "Usage: version_label [on|off]";
        }
    }

    /**
     * Draws the label into the window framebuffer (framebuffer 0).
     */
    public static void drawToWindow(int screenWidth, int screenHeight) {
        // A zero or negative size is skipped before any GL call; draw would otherwise still build
        // a 10px label for it.
        if (!active() || screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        draw(0, screenWidth, screenHeight);
    }

    /**
     * Draws the label into the framebuffer the given FBO binds when activated.
     * The framebuffer binding seen before this call is restored before drawing.
     */
    public static void drawToCapture(FBO worldFbo) {
        if (!active() || worldFbo == null) {
            return;
        }
        // The binding is captured before activate(), because activate() changes it.
        int previousFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        if (!worldFbo.activate()) {
            return;
        }
        // Read back the framebuffer that activate() bound.
        int captureFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // deactivate() lets the FBO undo its own changes. The explicit rebind after it then
        // restores the original binding, whatever deactivate() leaves bound.
        worldFbo.deactivate();
        // Put back exactly what was bound before this call.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousFbo);
        // The capture's own size is used, so the label sits at the capture's right edge and not
        // the window's.
        draw(captureFbo, worldFbo.getWidth(), worldFbo.getHeight());
    }

    /**
     * Blits the label texture into the lower right corner of a target
     * framebuffer. Everything here is raw GL through LWJGL, saved and restored.
     */
    private static void draw(int targetFbo, int targetWidth, int targetHeight) {
        try {
            // About 1% of the frame height, never below 10px.
            int fontPx = Math.max(10, Math.round(targetHeight / 95f));
            // The label is rebuilt only when the font size changes. A false result comes after
            // fail() has already been called, so later frames stop at active().
            if (fontPx != builtFontPx && !build(fontPx)) {
                return; // could not build the label; logged once
            }
            // Edge gap scaled with the font size.
            int margin = Math.max(2, fontPx / 3);
            // GL window coordinates start at the bottom left, so y0 = margin measures from the
            // bottom edge and x0 from the right. Together they put the label in the lower right
            // corner.
            int x0 = targetWidth - labelWidth - margin;
            int y0 = margin;
            if (x0 < 0) {
                return; // target narrower than the label
            }
            // The read and draw bindings are saved separately because the blit rebinds both of
            // them.
            int wasReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int wrappedDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            boolean wasScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            if (wasScissor) {
                // If scissoring is left on, the blit clips to the scissor rect.
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, targetFbo);
            // The copy is 1:1 with NEAREST filtering and copies colour only. The label pixels are
            // opaque, so they replace the target pixels.
            GL30.glBlitFramebuffer(0, 0, labelWidth, labelHeight, x0, y0, x0 + labelWidth, y0 + labelHeight,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, wasReadFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, wrappedDrawFbo);
            if (wasScissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Rasterises the label text into {@link #texture} and wraps it in
     * {@link #framebuffer}, sized for the given font pixel size. Returns false
     * when it cannot — the caller then skips the label.
     */
    private static boolean build(int fontPx) {
        // The version is read at every rebuild, so a rebuild after a size change uses the current
        // value.
        String text = "SkloGraphics " + AutoUpdate.version() + " dev";
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, fontPx);

        // FontMetrics needs a live Graphics context; borrow one for measuring.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        FontMetrics metrics = pg.getFontMetrics(font);
        pg.dispose();

        // For example 11px gives a pad of 2, and 23px gives 5.
        int pad = Math.max(2, fontPx / 4); // breathing room around the glyphs
        int w = metrics.stringWidth(text) + pad * 2;
        // The baseline below sits at pad/2 + ascent, so the pad is split above and below the
        // glyphs. An odd pad gives one pixel more at the bottom.
        int h = metrics.getAscent() + metrics.getDescent() + pad;

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Dark plate behind the text.
        g.setColor(new Color(0x10, 0x10, 0x12));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(new Color(0xCD, 0xCD, 0xD2));
        g.drawString(text, pad, pad / 2 + metrics.getAscent());
        g.dispose();

        // OpenGL rows go bottom-up; the AWT image is top-down. Alpha is forced opaque.
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        // Rows are read from the bottom, so the first row written becomes GL row 0. Each pixel is
        // stored as red (>>16), green (>>8), blue (low byte) and then 0xFF alpha. Every row is w*4
        // bytes, a multiple of 4, so the default unpack alignment of 4 needs no change.
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8))
                        .put((byte) argb).put((byte) -1);
            }
        }
        // flip sets the limit to the bytes written and the position to 0, so glTexImage2D reads
        // the whole image from the start.
        pixels.flip();

        // Raw GL, restoring every binding touched.
        int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int prevTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        try {
            if (texture == -1) {
                texture = GL11.glGenTextures();
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // Only level 0 is uploaded. MAX_LEVEL 0 together with NEAREST filters keeps the
            // texture complete without mipmaps.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);

            if (framebuffer == -1) {
                framebuffer = GL30.glGenFramebuffers();
            }
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            // The texture is attached again on every build; that is harmless after its image has
            // been re-specified.
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
            int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            // fail() records the failure, and the finally block still restores all bindings before
            // false is returned. The label sizes and builtFontPx keep their old values.
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                fail(new IllegalStateException("label framebuffer incomplete: 0x" + Integer.toHexString(status)));
                return false;
            }
        } finally {
            // Bindings are restored in the reverse order they were saved, ending with the active
            // texture unit.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTexture);
            GL13.glActiveTexture(prevActiveTexture);
        }

        // The sizes are committed only after the framebuffer is confirmed complete, so draw never
        // blits with sizes from a build that failed.
        labelWidth = w;
        labelHeight = h;
        builtFontPx = fontPx;
        return true;
    }

    /** Logs once and switches the label off for the session. */
    private static void fail(Throwable t) {
        // Repeated failures return here, so the log gets only one entry per session.
        if (failed) {
            return;
        }
        failed = true;
        logger.log(Level.WARNING, "VersionLabel: disabled after failure", t);
    }
}
