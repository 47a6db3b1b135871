/*
 * Records timing diagnostics for about 40 seconds after a non-local teleport or login. start
 * resets the counters, takes the calling thread as the main thread and lazily launches one daemon
 * watchdog. Game code then calls strip and frame to count terrain strips and measure gaps between
 * frames, logging milestones and a summary once a second. frame also publishes frameStartNanos and
 * frameIndex, which the watchdog polls every 50 ms to log the main thread's stack when a frame has
 * run past 250 ms. The watchdog reads only the volatile fields.
 */
package com.torlenor.mod.client.graphics.debug;

import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;

import java.lang.reflect.Field;
import java.util.List;
import java.util.logging.Logger;

/**
 * Traces the time after a teleport or login: logs coarse progress (terrain
 * strips, slow frames, when the player may move) and, from a background
 * thread, samples the main thread's stack while a frame is stalled.
 */
public final class TeleportTrace {

  private static final Logger logger = Logger.getLogger(TeleportTrace.class.getName());

  /**
   * Length of the trace window (40 s); once it is exceeded, frame() clears active and the watchdog
   * idles.
   */
  private static final long TRACE_NANOS = 40_000_000_000L;
  /**
   * 250 ms threshold, shared by the slow-frame gap check and the watchdog's stall check.
   */
  private static final long SLOW_FRAME_NANOS = 250_000_000L;

  private static volatile long startNanos;
  private static volatile boolean active;
  private static volatile long frameStartNanos;
  private static volatile int frameIndex;
  /**
   * Starts at -1 so that it never equals frameIndex before the first sample, even for frame 0.
   */
  private static volatile int sampledFrame = -1;
  private static volatile long lastSampleNanos;
  private static volatile Thread mainThread;
  /**
   * Guarded by the synchronized ensureWatchdog: created once and kept across later traces.
   */
  private static Thread watchdog;

  private static int strips;
  private static int nearStrips;
  private static boolean loggedMayMove;
  private static long lastSecondNanos;
  private static long lastFrameNanos;
  private static int slowFrames;
  private static long worstFrameNanos;
  private static Field pendingRender;
  private static boolean pendingFailed;

  private TeleportTrace() {
  }

  /** Starts a trace for a non-local teleport or a login. */
  public static void start(final float x, final float y, final boolean local, final boolean login) {
    // A local teleport leaves all state untouched, so any running trace simply continues.
    if (local) {
      return;
    }
    startNanos = System.nanoTime();
    strips = 0;
    nearStrips = 0;
    loggedMayMove = false;
    lastSecondNanos = startNanos;
    lastFrameNanos = 0L;
    slowFrames = 0;
    worstFrameNanos = 0L;
    mainThread = Thread.currentThread();
    active = true;
    ensureWatchdog();
    logger.info("TeleportTrace: " + (login ? "login" : "teleport") + " to tile "
        + (int) (x / 4.0f) + "," + (int) (y / 4.0f) + " on thread " + mainThread.getName());
  }

  /** Counts a received terrain strip and its distance from the player. */
  public static void strip(final int xStart, final int yStart, final int width, final int height) {
    if (!active) {
      return;
    }
    strips++;
    final World world = CellRenderable.world;
    int dist = -1;
    if (world != null) {
      final int px = world.getPlayerCurrentTileX();
      final int py = world.getPlayerCurrentTileY();
      // Gap between the player's column and the strip's columns xStart..xStart+width-1, or 0
      // inside; with xStart 100, width 10 and px 120 this is max(-20, 11) = 11.
      final int dx = Math.max(0, Math.max(xStart - px, px - (xStart + width - 1)));
      final int dy = Math.max(0, Math.max(yStart - py, py - (yStart + height - 1)));
      // Chebyshev distance in tiles; it stays -1 in the log when no world exists yet.
      dist = Math.max(dx, dy);
      if (dist <= 24) {
        nearStrips++;
      }
    }
    // Logs on the 1st, 10th and 50th strip and on every 100th, to keep the log short.
    if (strips == 1 || strips == 10 || strips == 50 || strips % 100 == 0) {
      logger.info("TeleportTrace: +" + ms() + " ms strip #" + strips
          + " (" + width + "x" + height + " at " + xStart + "," + yStart + ", "
          + dist + " tiles from player, " + nearStrips + " within 24)");
    }
  }

  /** Called once per frame. */
  public static void frame() {
    final long now = System.nanoTime();
    // These are updated even while inactive, so the watchdog has a fresh frame start as soon as a
    // trace begins.
    frameStartNanos = now;
    frameIndex++;
    if (!active) {
      return;
    }
    // A zero means this is the trace's first frame, so there is no previous frame to measure a gap
    // from.
    if (lastFrameNanos != 0L) {
      final long dt = now - lastFrameNanos;
      if (dt > worstFrameNanos) {
        worstFrameNanos = dt;
      }
      if (dt > SLOW_FRAME_NANOS) {
        slowFrames++;
        logger.info("TeleportTrace: +" + ms() + " ms slow frame " + (dt / 1000000L) + " ms");
      }
    }
    lastFrameNanos = now;
    final World world = CellRenderable.world;
    final PlayerObj player = world != null ? world.getPlayer() : null;
    if (!loggedMayMove && player != null && player.mayMove()) {
      loggedMayMove = true;
      logger.info("TeleportTrace: +" + ms() + " ms player may move (" + strips + " strips so far)");
    }
    if (now - lastSecondNanos >= 1_000_000_000L) {
      lastSecondNanos = now;
      logger.info("TeleportTrace: +" + ms() + " ms strips " + strips
          + ", terrain bakes queued " + pendingBakes()
          + ", worst frame " + (worstFrameNanos / 1000000L) + " ms, slow frames " + slowFrames
          + ", mayMove " + (player != null && player.mayMove()));
      // Reset so that the worst frame reported covers only the last one-second window.
      worstFrameNanos = 0L;
    }
    if (now - startNanos > TRACE_NANOS) {
      active = false;
      logger.info("TeleportTrace: done after " + ms() + " ms, " + strips + " strips, " + slowFrames + " slow frames");
    }
  }

  private static long ms() {
    return (System.nanoTime() - startNanos) / 1000000L;
  }

  /**
   * The reflected field is cached; any failure sets pendingFailed for good, and every later call
   * returns "?" without retrying.
   */
  private static String pendingBakes() {
    if (pendingFailed) {
      return "?";
    }
    try {
      if (pendingRender == null) {
        final Field f = Class.forName("com.torrodex.client.renderer.terrain.TerrainTexture")
            .getDeclaredField("pendingRender");
        f.setAccessible(true);
        pendingRender = f;
      }
      return Integer.toString(((List<?>) pendingRender.get(null)).size());
    } catch (Throwable t) {
      pendingFailed = true;
      return "?";
    }
  }

  private static synchronized void ensureWatchdog() {
    if (watchdog != null) {
      return;
    }
    watchdog = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          try {
            Thread.sleep(50);
          } catch (final InterruptedException e) {
            return;
          }
          if (!active) {
            continue;
          }
          final Thread main = mainThread;
          final int frame = frameIndex;
          final long frameStart = frameStartNanos;
          // A zero frame start means frame() has not run yet, so there is nothing to time.
          if (main == null || frameStart == 0L) {
            continue;
          }
          final long now = System.nanoTime();
          final long running = now - frameStart;
          if (running < SLOW_FRAME_NANOS) {
            continue;
          }
          // Sample a stalled frame at most once per second
          if (sampledFrame == frame && now - lastSampleNanos < 1_000_000_000L) {
            continue;
          }
          sampledFrame = frame;
          lastSampleNanos = now;
          final StackTraceElement[] stack = main.getStackTrace();
          final StringBuilder sb = new StringBuilder("TeleportTrace: +").append(ms())
              .append(" ms frame stuck ").append(running / 1000000L).append(" ms, main thread at:");
          // Logs at most the top 28 stack frames.
          for (int line = 0; line < Math.min(28, stack.length); line++) {
            sb.append("\n    ").append(stack[line]);
          }
          logger.info(sb.toString());
        }
      }
    }, "SkloGraphics-TeleportTrace");
    // Daemon, so this endless loop never keeps the JVM alive.
    watchdog.setDaemon(true);
    watchdog.start();
  }
}
