/*
 * Captures time-lapse frames on a schedule. command() parses the interval and scale, takes a
 * series id from the current time and the folder from the client's frame-0 screenshot file, then
 * resets the counters and sets running. Outside code polls due() and scale() to decide when and
 * how big to render, then passes the FBO to capture(). capture() reads pixels back on the render
 * thread and queues write() on a single daemon thread. The saved and skipped counters are atomic
 * because both threads change them. stop() and abort() only clear running, so frames already
 * queued still finish writing.
 */
package com.torlenor.mod.client.graphics.capture;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.ModConsole;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.backend.FBO;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Time-lapse movies: {@code timelapse [seconds] [scale]} drops a numbered frame every
 * {@code seconds} (default 5, minimum 0.5) until {@code timelapse stop} or a bare
 * {@code timelapse}.
 *
 * <p>Per frame, on the render thread: read the given FBO back as BGR bytes, flip them
 * into an image, then hand the image to a single-thread writer queue so the disk never
 * stalls the game. Frames are numbered from zero within one series and written to the
 * client's screenshots folder. A frame the queue cannot take is skipped and counted.
 */
public final class TimelapseCapture {
    private static final Logger logger = Logger.getLogger(TimelapseCapture.class.getName());

    /**
     * Lower bound in seconds; command() accepts exactly 0.5.
     */
    private static final float MIN_INTERVAL = 0.5f;

    /**
     * Upper bound for the scale, inclusive, so 4 is accepted and 4.5 rejected.
     */
    private static final float MAX_SCALE = 4f;

    /**
     * Volatile so a change made by command, stop or abort is seen by any thread calling isRunning
     * or due.
     */
    private static volatile boolean running = false;

    /**
     * Interval in nanoseconds, for example 5 s gives 5,000,000,000.
     */
    private static long intervalNanos;

    /**
     * System.nanoTime instant at which the next frame becomes due.
     */
    private static long nextNanos;

    // Captured once at start.
    private static float scale;

    // Series id of the running capture (yyyyMMddHHmmss).
    private static long series;

    /**
     * Next frame number to claim; stop reports it as the frame count, which includes frames still
     * queued or later rejected.
     */
    private static int nextFrame;

    /**
     * Parent directory of frame 0's file, used only in messages.
     */
    private static File folder;

    /**
     * Incremented only by the writer thread after a successful write.
     */
    private static final AtomicInteger saved = new AtomicInteger();

    /**
     * Incremented by the render thread (full queue, failed activate, rejection) and by the writer
     * thread (write failure).
     */
    private static final AtomicInteger skipped = new AtomicInteger();

    // Render-thread readback buffer, grown on demand and reused.
    private static ByteBuffer readback;

    // One thread, two queued frames: when the queue is full, frames are skipped.
    private static final ThreadPoolExecutor writer;

    static {
        // One core and one maximum thread with a queue of 2, so execute throws
        // RejectedExecutionException once one frame is writing and two are waiting; idle for 30 s,
        // the thread exits because of allowCoreThreadTimeOut.
        writer = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue(2), r -> {
            Thread t = new Thread(r, "SkloGraphics-timelapse-writer");
            // Daemon, so a pending write does not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        });
        writer.allowCoreThreadTimeOut(true);
    }

    private TimelapseCapture() {
    }

    public static boolean isRunning() {
        return running;
    }

    /** Capture resolution multiplier relative to the window. */
    static float scale() {
        return scale;
    }

    /** Whether the next frame is due. */
    static boolean due() {
        return running && System.nanoTime() >= nextNanos;
    }

    public static String command(String[] args) {
        // A bare "timelapse" or "timelapse stop" stops a running capture.
        if (running && (args.length < 2 || args[1].equalsIgnoreCase("stop"))) {
            return stop();
        }
        // "stop" while nothing runs is answered here rather than parsed as a number.
        if (args.length >= 2 && args[1].equalsIgnoreCase("stop")) {
            return "Timelapse: not running.";
        }
        float seconds = 5f;
        // Never below 1.
        float frameScale = Math.max(1f, SkloGraphics.screenshotScale);
        try {
            if (args.length >= 2) {
                // Commas become dots, so "2,5" parses as 2.5.
                seconds = Float.parseFloat(args[1].replace(',', '.'));
            }
            if (args.length >= 3) {
                frameScale = Float.parseFloat(args[2].replace(',', '.'));
            }
        } catch (NumberFormatException e) {
            return "Usage: timelapse [seconds] [scale] | timelapse stop";
        }
        if (!(seconds >= MIN_INTERVAL)) {
            // Also catches NaN.
            return "Timelapse: interval must be at least " + MIN_INTERVAL
                    + " s (every frame is a full hi-res render).";
        }
        // The negated comparison also rejects NaN.
        if (!(frameScale >= 1f) || frameScale > MAX_SCALE) {
            return "Timelapse: scale must be 1-" + (int) MAX_SCALE
                    + " (1 = window size).";
        }
        if (running) {
            // New settings while running: restart the capture with them.
            stop();
        }
        try {
            // Formatting and parsing give a number of the form yyyyMMddHHmmss; two starts in the
            // same second get the same series id.
            series = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            // Frame 0's file is requested only to learn the folder; any Throwable returns with
            // running still false.
            File first = WurmClientBase.getProfileManager().getScreenshotFileIncremental(series, 0);
            folder = first.getParentFile();
        } catch (Throwable t) {
            logger.warning("TimelapseCapture: no screenshot folder: " + t);
            return "Timelapse: could not create the screenshot folder (" + t + ").";
        }
        intervalNanos = (long) (seconds * 1e9);
        // First frame is due at once.
        nextNanos = System.nanoTime();
        scale = frameScale;
        nextFrame = 0;
        saved.set(0);
        skipped.set(0);
        // Set last, after every schedule field and counter is reset.
        running = true;
        logger.info("TimelapseCapture: started, every " + seconds + " s at " + frameScale
                + "x into " + folder);
        return "Timelapse started: every " + trim(seconds) + " s at " + trim(frameScale)
                + "x window size, no HUD. Saving to " + folder.getName()
                + " in your screenshots folder. Type timelapse again to stop.";
    }

    public static String stop() {
        if (!running) {
            return "Timelapse: not running.";
        }
        // Queued frames keep writing, so saved can still grow after this message.
        running = false;
        String msg = "Timelapse stopped: " + nextFrame + " frames (" + saved.get() + " written so far"
                + (skipped.get() > 0 ? ", " + skipped.get()
                        + " skipped - disk too slow, try a longer interval or smaller scale" : "")
                + ") in " + folder.getName() + ".";
        logger.info("TimelapseCapture: " + msg);
        return msg;
    }

    /** A transient capture failure: retry on the next frame. */
    static void retryNextFrame() {
        // Puts nextNanos back to now after capture() had already advanced it, so due() is true on
        // the next check.
        nextNanos = System.nanoTime();
    }

    /** Stops the capture and tells the user why on the console. */
    static void abort(String why) {
        if (!running) {
            return;
        }
        running = false;
        logger.warning("TimelapseCapture: stopped - " + why);
        ModConsole.print("Timelapse stopped: " + why);
    }

    /** Render thread capture: read back {@code fbo} (the just-rendered full frame) and queue
    the image for writing. Advances the schedule; a frame the writer cannot absorb is
    skipped outright rather than building a backlog. */
    static void capture(FBO fbo) {
        long now = System.nanoTime();
        // Forward from the previous instant so the movie keeps its beat, but never
        // behind "now": frames missed during a stall are not caught up.
        nextNanos = Math.max(nextNanos + intervalNanos, now);
        int w = fbo.getWidth();
        int h = fbo.getHeight();
        // Three bytes per pixel; for example, 1920x1080 needs 6,220,800 bytes.
        int size = w * h * 3;
        // Check before readback: a full queue means the frame would be dropped anyway.
        if (writer.getQueue().remainingCapacity() == 0) {
            skipped.incrementAndGet();
            return;
        }
        // The buffer only grows, so a smaller later frame reuses it.
        if (readback == null || readback.capacity() < size) {
            readback = BufferUtils.createByteBuffer(size);
        }
        readback.clear();
        // The schedule has already advanced, so a failed activate loses this frame until the next
        // interval.
        if (!fbo.activate()) {
            skipped.incrementAndGet();
            return;
        }
        // Pack alignment 1 for the read, restored to the default 4 afterwards.
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, w, h, GL12.GL_BGR, GL11.GL_UNSIGNED_BYTE, readback);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        fbo.deactivate();
        // GL rows come bottom-up; flip into the image as it copies out, the writer then
        // only ever sees a finished image. TYPE_3BYTE_BGR is exactly BGR byte order.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        byte[] dst = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        int row = w * 3;
        // Image row y comes from GL row h-1-y; with h=1080, row 0 reads from offset 1079*row.
        for (int y = 0; y < h; y++) {
            readback.position((h - 1 - y) * row);
            readback.get(dst, y * row, row);
        }
        // Copied into a local so the queued task keeps this series even if a restart changes it.
        long frameSeries = series;
        // Claim the number here, on the render thread, so frames are numbered in order.
        int frame = nextFrame++;
        try {
            writer.execute(() -> write(image, frameSeries, frame));
        } catch (RejectedExecutionException e) {
            skipped.incrementAndGet();
        }
    }

    /**
     * Runs on the writer thread; the image is not touched by the render thread after queueing.
     */
    private static void write(BufferedImage image, long frameSeries, int frame) {
        try {
            File file = WurmClientBase.getProfileManager().getScreenshotFileIncremental(frameSeries, frame);
            // The image format follows the extension of the client's screenshot file.
            String name = file.getName();
            // For example "x.png" gives "png"; a name with no dot yields the whole name
            // lowercased.
            String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            if (format.equals("jpg") || format.equals("jpeg")) {
                Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpg");
                if (!it.hasNext()) {
                    throw new IllegalStateException("no JPG writer");
                }
                ImageWriter w = it.next();
                ImageWriteParam param = w.getDefaultWriteParam();
                // The explicit mode lets quality 0.93 be set, which ImageIO.write cannot do.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(0.93f);
                try (FileImageOutputStream out = new FileImageOutputStream(file)) {
                    w.setOutput(out);
                    w.write(null, new IIOImage(image, null, null), param);
                } finally {
                    // The writer is disposed even when the write throws.
                    w.dispose();
                }
            } else if (!ImageIO.write(image, format, file)) {
                throw new IllegalStateException("no writer for " + format);
            }
            saved.incrementAndGet();
        } catch (Throwable t) {
            // Catching Throwable keeps one bad frame from ending the task silently; it counts as
            // skipped.
            skipped.incrementAndGet();
            logger.warning("TimelapseCapture: could not write frame " + frame + ": " + t);
        }
    }

    private static String trim(float v) {
        // Whole numbers print without ".0": 5.0 gives "5", 2.5 gives "2.5".
        return v == (long) v ? Long.toString((long) v) : Float.toString(v);
    }
}
