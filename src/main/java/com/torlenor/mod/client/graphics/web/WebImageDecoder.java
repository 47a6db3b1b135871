/*
 * Turns downloaded image bytes into a Decoded holding RGBA byte frames and centisecond delays.
 * decode checks for the GIF signature. Other data goes to the first matching ImageIO reader and is
 * shrunk to fit 2048 px. GIFs are composited frame by frame with GifReader onto a full-size ARGB
 * canvas, following each frame's disposal, and snapshots of that canvas are scaled and converted.
 * For animations, the output size and a keep-every-N step are chosen from the frame count before
 * decoding, so the kept frames stay within the 96 MB budget.
 */
package com.torlenor.mod.client.graphics.web;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes downloaded web images (PNG/JPEG/GIF/BMP via ImageIO, animated GIF via {@link GifReader}) into
 * RGBA frame buffers, already scaled down to bounded sizes.
 */
final class WebImageDecoder {

    private static final Logger logger = Logger.getLogger(WebImageDecoder.class.getName());

    /** Sanity cap on what we will even try to hold in memory before scaling. */
    private static final int MAX_DECLARED_SIZE = 8192;
    /**
     * An 8192x8192 image passes the side cap but not this pixel cap, since it has about 67 million
     * pixels.
     */
    private static final long MAX_DECLARED_PIXELS = 40_000_000;
    /** Still images wider/taller than this are downscaled. */
    private static final int MAX_STILL_SIZE = 2048;
    /** Animations are drawn at 640px max. */
    private static final int MAX_ANIMATION_SIZE = 640;
    /** Floor for the animation downscale: a huge gif shrinks a lot, but stays legible. */
    private static final int MIN_ANIMATION_SIZE = 160;
    /** Decoded RGBA budget across all kept frames (96 MB). */
    private static final long MAX_ANIMATION_BYTES = 96L * 1024 * 1024;
    /**
     * Frames past this cap are never decoded, because read receives the capped count.
     */
    private static final int MAX_FRAMES = 1000;

    /**
     * frames[i] holds width*height*4 RGBA bytes and delays[i] its centisecond delay; a still has
     * one frame with delay 0.
     */
    static final class Decoded {

        /** Pixel size after scaling. */
        final int width;
        final int height;
        /** RGBA8888 frames. */
        final byte[][] frames;
        /** Centiseconds per frame. */
        final int[] delays;

        Decoded(int width, int height, byte[][] frames, int[] delays) {
            this.width = width;
            this.height = height;
            this.frames = frames;
            this.delays = delays;
        }

        /**
         * Computed in long so that large animations do not overflow int.
         */
        long bytes() {
            return (long) width * height * 4 * frames.length;
        }
    }

    private WebImageDecoder() {
    }

    /**
     * @throws IOException if the data is not a usable image or is absurdly large
     */
    static Decoded decode(byte[] data) throws IOException {
        // Only the first three bytes choose the path, and data shorter than 6 bytes always goes to
        // ImageIO.
        boolean gif = data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
        return gif ? decodeGif(data) : decodeStill(data);
    }

    private static Decoded decodeStill(byte[] data) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("not a supported image (PNG, JPEG, GIF or BMP)");
            }
            ImageReader reader = readers.next();
            try {
                // The declared size is read from the header before any pixels are decoded, so
                // oversized images fail early.
                reader.setInput(in, true, true);
                checkDeclared(reader.getWidth(0), reader.getHeight(0));
                BufferedImage img = reader.read(0);
                img = fit(img, MAX_STILL_SIZE);
                return new Decoded(img.getWidth(), img.getHeight(), new byte[][]{rgba(img)}, new int[]{0});
            } finally {
                reader.dispose();
            }
        }
    }

    private static Decoded decodeGif(byte[] data) throws IOException {
        GifReader gif = new GifReader(data);
        int canvasW = gif.width, canvasH = gif.height;
        checkDeclared(canvasW, canvasH);
        // The frame count is needed up front because it drives both the scale and the sampling
        // step below.
        int count = Math.min(gif.countFrames(), MAX_FRAMES);
        if (count <= 0) {
            throw new IOException("empty GIF");
        }
        // animations are scaled down first so the decoded frames stay within the memory budget
        double scale = Math.min(1.0, (double) MAX_ANIMATION_SIZE / Math.max(canvasW, canvasH));
        if (count == 1) {
            // A single-frame GIF is sized like a still, up to 2048 px.
            scale = Math.min(1.0, (double) MAX_STILL_SIZE / Math.max(canvasW, canvasH));
        }
        // Shrinks the scale in 15% steps while the total is over budget and the longer side stays
        // above 160 px. For example, 1000 frames at 640x360 need about 922 MB; after seven steps
        // the scale is about 0.32, giving 205x115 at 94,300 bytes per frame, or 94.3 MB in all.
        while (count > 1 && scale * Math.max(canvasW, canvasH) > MIN_ANIMATION_SIZE
                && frameBytes(canvasW, canvasH, scale) * count > MAX_ANIMATION_BYTES) {
            scale *= 0.85;
        }
        int outW = Math.max(1, (int) Math.round(canvasW * scale));
        int outH = Math.max(1, (int) Math.round(canvasH * scale));
        // time-sample if even the scaled-down result would still exceed the RGBA budget
        int keepEvery = (int) Math.max(1, Math.ceil((double) frameBytes(canvasW, canvasH, scale) * count
                / MAX_ANIMATION_BYTES));

        // The canvas stays at the GIF's full size and only snapshots are scaled, so disposal
        // rectangles and offsets stay in canvas coordinates.
        BufferedImage canvas = new BufferedImage(canvasW, canvasH, BufferedImage.TYPE_INT_ARGB);
        int[] px = ((DataBufferInt) canvas.getRaster().getDataBuffer()).getData();
        List<byte[]> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();

        // state carried across frames (the canvas is saved/restored for disposal method 3)
        final int[] state = new int[6]; // n, lastDisposal, lastX, lastY, lastW, lastH
        // One-element holder so the anonymous sink can create the snapshot buffer on first use.
        final int[][] saved = new int[1][];
        try {
            gif.read(new GifReader.FrameSink() {
                @Override
                public boolean frame(GifReader.Frame f) {
                    // i is this frame's index, counted from 0.
                    int i = state[0]++;
                    // apply the disposal of the previous frame before drawing this one
                    if (state[1] == GifReader.DISPOSE_BACKGROUND) {
                        // Disposal 2 clears only the previous frame's rectangle to transparent,
                        // not the whole canvas.
                        clear(px, canvasW, canvasH, state[2], state[3], state[4], state[5]);
                    } else if (state[1] == GifReader.DISPOSE_PREVIOUS && saved[0] != null) {
                        // Disposal 3 restores the snapshot taken just before the previous frame
                        // was drawn.
                        System.arraycopy(saved[0], 0, px, 0, px.length);
                    }
                    if (f.disposal == GifReader.DISPOSE_PREVIOUS) {
                        // The snapshot is taken before drawing, so it holds the canvas as this
                        // frame found it.
                        if (saved[0] == null) saved[0] = new int[px.length];
                        System.arraycopy(px, 0, saved[0], 0, px.length);
                    }
                    // draw the frame's opaque pixels onto the composite canvas
                    int x0 = Math.max(0, f.x), y0 = Math.max(0, f.y);
                    int x1 = Math.min(canvasW, f.x + f.width), y1 = Math.min(canvasH, f.y + f.height);
                    for (int y = y0; y < y1; y++) {
                        // src is offset so that f.argb[src + x] is the frame pixel under canvas
                        // column x; x0..x1 and y0..y1 clip the frame to the canvas.
                        int src = (y - f.y) * f.width - f.x;
                        int dst = y * canvasW;
                        for (int x = x0; x < x1; x++) {
                            int p = f.argb[src + x];
                            // Pixels of value 0 (transparent or out-of-table indices) leave the
                            // canvas unchanged.
                            if (p != 0) {
                                px[dst + x] = p;
                            }
                        }
                    }
                    int delay = f.delayCs < 2 ? 10 : f.delayCs; // delays under 2cs play as 100 ms
                    // A frame is kept when i is a multiple of keepEvery, when it is the last
                    // frame, or when none is kept yet. With keepEvery 3, frames 0, 3 and 6 are
                    // kept, and frames 1 and 2 add their delays to frame 0.
                    if (i % keepEvery == 0 || i == count - 1 || delays.isEmpty()) {
                        // Each kept frame is a scaled copy of the whole composite, so later
                        // drawing on the canvas leaves it unchanged.
                        frames.add(rgba(scaleTo(canvas, outW, outH)));
                        delays.add(delay);
                    } else {
                        // time-sampled away: keep the timeline intact by extending the previous frame
                        delays.set(delays.size() - 1, delays.get(delays.size() - 1) + delay);
                    }
                    // Remembers this frame's disposal and rectangle for the next call.
                    state[1] = f.disposal;
                    state[2] = f.x;
                    state[3] = f.y;
                    state[4] = f.width;
                    state[5] = f.height;
                    return true;
                }
            }, count);
        } catch (IOException | RuntimeException e) {
            // keep whatever rendered before the file went bad: a truncated download animates up to
            // the cut instead of throwing the whole image away
            if (frames.isEmpty()) {
                // Without even one frame there is nothing to fall back on, so the failure is
                // reported.
                throw new IOException("unreadable GIF: " + e.getMessage(), e);
            }
            logger.log(Level.FINE, "WebImageDecoder: GIF stops being readable after " + frames.size()
                    + " frames", e);
        }
        if (frames.isEmpty()) {
            throw new IOException("empty GIF");
        }
        int[] d = new int[delays.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = delays.get(i);
        }
        return new Decoded(outW, outH, frames.toArray(new byte[0][]), d);
    }

    /**
     * Uses the same rounding and the 1-pixel floor as outW and outH, in long so the product cannot
     * overflow.
     */
    private static long frameBytes(int w, int h, double scale) {
        return (long) Math.max(1, Math.round(w * scale)) * Math.max(1, Math.round(h * scale)) * 4;
    }

    private static void checkDeclared(int w, int h) throws IOException {
        if (w <= 0 || h <= 0 || w > MAX_DECLARED_SIZE || h > MAX_DECLARED_SIZE || (long) w * h > MAX_DECLARED_PIXELS) {
            throw new IOException("image is too large (" + w + "x" + h + ")");
        }
    }

    /**
     * Zeroes only the part of the rectangle that lies on the canvas.
     */
    private static void clear(int[] px, int cw, int ch, int x, int y, int w, int h) {
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(cw, x + w), y1 = Math.min(ch, y + h);
        for (int yy = y0; yy < y1; yy++) {
            for (int xx = x0; xx < x1; xx++) {
                px[yy * cw + xx] = 0;
            }
        }
    }

    /**
     * Keeps the aspect ratio: 3000x1500 with max 2048 becomes 2048x1024.
     */
    private static BufferedImage fit(BufferedImage img, int max) {
        int w = img.getWidth(), h = img.getHeight();
        if (w <= max && h <= max) {
            return img;
        }
        double s = (double) max / Math.max(w, h);
        return scaleTo(img, Math.max(1, (int) Math.round(w * s)), Math.max(1, (int) Math.round(h * s)));
    }

    private static BufferedImage scaleTo(BufferedImage img, int w, int h) {
        // Returns the same image, not a copy, when the size already matches.
        if (img.getWidth() == w && img.getHeight() == h) {
            return img;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** ARGB ints to R,G,B,A bytes in the image's row order. */
    static byte[] rgba(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        // getRGB converts any image type to ARGB ints in the default colour model.
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        byte[] out = new byte[w * h * 4];
        for (int i = 0, o = 0; i < argb.length; i++, o += 4) {
            int p = argb[i];
            out[o] = (byte) (p >> 16);
            out[o + 1] = (byte) (p >> 8);
            out[o + 2] = (byte) p;
            // Alpha moves from the top byte to the last byte.
            out[o + 3] = (byte) (p >>> 24);
        }
        return out;
    }
}
