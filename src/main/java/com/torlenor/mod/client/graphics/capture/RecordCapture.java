/*
 * Records the game's back buffer to an MP4 by reading frames into a ring of three pixel-pack
 * buffers on the render thread and piping raw BGRA bytes to an ffmpeg process on a writer thread.
 * A console command or the cinematic camera calls begin to check the settings and arm the static
 * state, and onFrame, called once per drawn frame, builds the GL buffers and starts ffmpeg on the
 * first usable frame. After that, onFrame schedules reads by elapsed time and hands finished ones
 * to the writer through a bounded queue, while byte arrays return through a pool queue so no frame
 * is allocated per read. finish must run on the render thread: it drains pending reads, frees GL
 * objects, restores the HUD and sends an end marker telling the writer how far to pad. The writer
 * reports its outcome through volatile fields that onFrame prints on a later frame.
 */
package com.torlenor.mod.client.graphics.capture;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.ModConsole;
import com.torlenor.mod.client.graphics.update.AutoUpdate;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GLSync;

public final class RecordCapture {
	private static final Logger logger = Logger.getLogger(RecordCapture.class.getName());

	/** Upper limit on a recording's length. */
	private static final float MAX_SECONDS = 600f;

	/** PBO ring depth. */
	private static final int SLOTS = 3;

	/** Frame buffers circulating between the render thread and the writer. */
	private static final int POOL = 10;

	/**
	 * Read by the render thread as the gate for all capture work; begin sets it last and finish
	 * clears it first.
	 */
	private static volatile boolean active;
	/**
	 * Set by the writer thread and printed and cleared by onFrame, so the writer never calls
	 * ModConsole itself.
	 */
	private static volatile String pendingMessage;
	/**
	 * Set by the writer; once non-null, onFrame finishes the recording
	 * and finish prints nothing further.
	 */
	private static volatile String writerFailure;

	private static int width;
	private static int height;
	private static int fps;
	private static int totalFrames;
	/**
	 * Lowest frame index not yet read back; indices come from elapsed time, so they can skip
	 * values when frames render slowly.
	 */
	private static int nextIndex;
	/**
	 * Zero means the PBOs and ffmpeg are not set up yet; onFrame uses it to trigger setup and
	 * finish uses it to tell whether anything was captured.
	 */
	private static long startNanos;
	private static float seconds;
	private static boolean hudWasVisible;
	/** The recording was started by the cinematic camera. */
	private static boolean linked;
	/** Playback has started. */
	private static boolean linkedStarted;

	private static File output;

	/** Triple-buffered PBOs. The GPU always writes a different buffer from the CPU. */
	private static final int[] pbo = new int[SLOTS];
	/**
	 * Each slot's fence signals when the GPU has finished copying into that slot's PBO.
	 */
	private static final GLSync[] fence = new GLSync[SLOTS];
	/**
	 * The frame index held by each slot, or -1 when the slot is free.
	 */
	private static final int[] slotIndex = new int[SLOTS];
	/**
	 * Four bytes per BGRA pixel, so 1920x1080 gives 8,294,400 bytes per frame.
	 */
	private static int frameBytes;

	/** Render thread -> writer: {frameIndex, byte[]}. */
	private static BlockingQueue<Object[]> frames;
	/** Writer -> render thread: byte[] to reuse. */
	private static BlockingQueue<byte[]> pool;
	private static Thread writer;
	private static String cachedFfmpeg;

	/** A download this mod started is running, "record <s>" will follow it. */
	private static volatile boolean queued;
	/**
	 * Stored by begin while the downloader runs and consumed by onFrame once it stops.
	 */
	private static float queuedSeconds;
	private static int queuedFps;

	private RecordCapture() {
	}

	/**
	 * args[0] is the command word and args[1] is either "stop" or the length; a comma decimal is
	 * accepted, so "record 2,5 30" means 2.5 s at 30 fps. An explicit fps is not clamped here;
	 * begin rejects values outside 1-120. A null return means the recording was armed.
	 */
	public static String command(String[] args) {
		if (args.length >= 2 && args[1].equalsIgnoreCase("stop")) {
			// Stopping while only a download is pending just clears the queued start; the download
			// itself continues.
			if (queued && !active) {
				queued = false;
				return "Record: recording cancelled, ffmpeg keeps downloading for next time.";
			}
			if (!active) {
				return "Record: not recording.";
			}
			// A non-null reason makes the video end at the last captured frame instead of being
			// padded to the full length.
			finish("stopped early");
			return "Record: stopping, finishing the video...";
		}
		if (active) {
			return "Record: already recording to " + output.getName() + " (record stop to end it).";
		}
		int rate = Math.max(1, Math.min(120, SkloGraphics.recordFps));
		final float secs;
		try {
			if (args.length < 2) {
				return "Usage: record <seconds> [fps] | record stop";
			}
			secs = Float.parseFloat(args[1].replace(',', '.'));
			if (args.length >= 3) {
				rate = Integer.parseInt(args[2]);
			}
		} catch (NumberFormatException e) {
			return "Usage: record <seconds> [fps] | record stop";
		}
		return begin(secs, rate, false);
	}

	/**
	 * Called by the cinematic camera when a run starts; records the run plus
	 * five seconds of tail.
	 */
	public static String commandLinked(float shotSeconds) {
		if (active) {
			return "Record: already recording to " + output.getName() + " (record stop to end it).";
		}
		// The extra five seconds keep the time limit from cutting the run short, because a linked
		// recording actually ends when playback stops.
		return begin(shotSeconds + 5f, Math.max(1, Math.min(120, SkloGraphics.recordFps)), true);
	}

	/** Null on success, the reason otherwise. */
	private static String begin(float secs, int rate, boolean link) {
		// The negated comparison also rejects NaN, which fails every comparison.
		if (!(secs > 0f) || secs > MAX_SECONDS) {
			return "Record: seconds must be between 0 and " + (int) MAX_SECONDS + ".";
		}
		if (rate < 1 || rate > 120) {
			return "Record: fps must be 1-120.";
		}
		String ffmpeg = findFfmpeg();
		if (ffmpeg == null) {
			boolean configured = SkloGraphics.recordFfmpegPath != null
					&& !SkloGraphics.recordFfmpegPath.trim().isEmpty();
			if (configured) {
				return "Record: no ffmpeg at recordFfmpegPath ("
						+ SkloGraphics.recordFfmpegPath.trim() + "). Fix the path in skloGraphics.properties or empty it.";
			}
			if (!FfmpegDownloader.isSupported()) {
				return AutoUpdate.isWindows()
						? "Record: ffmpeg.exe not found. Install ffmpeg (on PATH) or set recordFfmpegPath in skloGraphics.properties."
						: "Record: ffmpeg not found. Install it with your package manager (e.g. sudo apt install ffmpeg) or set recordFfmpegPath in skloGraphics.properties.";
			}
			// Linked runs are never queued, so the user has to start the cinematic run again after
			// the download.
			if (link) {
				return FfmpegDownloader.start("run cinematic record again when it is done");
			}
			queuedSeconds = secs;
			queuedFps = rate;
			queued = true;
			return FfmpegDownloader.start("the recording starts automatically when it is done");
		}
		// The HUD must exist because it is hidden for the length of the recording.
		HeadsUpDisplay hud = ModConsole.headsUpDisplay;
		if (hud == null) {
			return "Record: not in game yet.";
		}

		seconds = secs;
		fps = rate;
		// For example, 10 s at 30 fps gives 300 frames, while 0.01 s at 30 fps rounds to 0 and is
		// raised to 1.
		totalFrames = Math.max(1, Math.round(secs * rate));
		nextIndex = 0;
		// The real size is taken on the first frame by begin(int, int).
		width = 0;
		height = 0;
		writerFailure = null;

		try {
			File dir = WurmClientBase.getProfileManager().getScreenshotFile().getParentFile();
			output = new File(dir, "wurm.video."
					+ new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date()) + ".mp4");
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Record: no screenshot folder", t);
			return "Record: could not find the screenshots folder (" + t + ").";
		}

		// The previous visibility is saved so finish can restore it; hiding the HUD keeps it out
		// of the video.
		hudWasVisible = hudVisible(hud);
		hud.setVisible(false);

		cachedFfmpeg = ffmpeg;
		// Zero tells onFrame to run the render-thread setup on its next call.
		startNanos = 0;
		linked = link;
		// Set last: the render thread must not see it before the fields are ready.
		active = true;
		logger.info("Record: " + secs + " s at " + rate + " fps into " + output + " using " + ffmpeg);
		return null;
	}

	/** Called once per rendered frame, after everything is drawn. */
	public static void onFrame(int w, int h) {
		String msg = pendingMessage;
		if (msg != null) {
			pendingMessage = null;
			ModConsole.print(msg);
		}
		String download = FfmpegDownloader.pollMessage();
		if (download != null) {
			ModConsole.print(download);
		}
		// A queued start fires once the downloader stops running, but only if ffmpeg is ready and
		// nothing else is recording; a failed download just drops it.
		if (queued && !FfmpegDownloader.isRunning()) {
			queued = false;
			if (FfmpegDownloader.isReady() && !active) {
				String r = begin(queuedSeconds, queuedFps, false);
				if (r != null) {
					ModConsole.print(r);
				}
			}
		}
		if (!active) {
			return;
		}
		try {
			// For a linked run, the first frame only starts playback, and the clock restarts from
			// that moment so the first capture lines up with the run.
			if (startNanos == 0) {
				linkedStarted = false;
				if (!begin(w, h)) {
					return; // the size was not usable yet, try again next frame
				}
				if (linked) {
					CinematicCamera.beginPlayback();
					linkedStarted = true;
					startNanos = System.nanoTime();
					return;
				}
			}
			// A linked run ends when playback does, at the last captured frame, because finish
			// counts frames up to nextIndex when linked is set.
			if (linked && linkedStarted && !CinematicCamera.isPlaying()) {
				// Playback over.
				finish(null);
				return;
			}
			// Both the PBO sizes and ffmpeg's -s argument are fixed, so a resize cannot continue
			// into the same file.
			if (w != width || h != height) {
				finish("window size changed");
				return;
			}
			if (writerFailure != null) {
				finish(null);
				return;
			}
			// Non-blocking drain of completed reads, which frees slots before a new read is
			// scheduled.
			harvest(false);

			long elapsed = System.nanoTime() - startNanos;
			if (elapsed >= (long) (seconds * 1_000_000_000.0)) {
				finish(null);
				return;
			}
			// For example, 1.5 s elapsed at 30 fps gives due 45. If rendering is slower than fps,
			// due jumps several values and the writer fills the gap with copies. If all three
			// slots are busy, this frame is skipped and a later due covers it.
			int due = (int) (elapsed * (long) fps / 1_000_000_000L);
			if (due >= nextIndex && due < totalFrames) {
				int slot = freeSlot();
				if (slot >= 0) {
					read(slot, due);
					nextIndex = due + 1;
				}
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Record: capture failed", t);
			finish("capture failed: " + t);
		}
	}

	/** Called from the render thread on the first frame while recording. */
	private static boolean begin(int w, int h) throws IOException {
		// A minimized or not yet sized window reports tiny dimensions; onFrame retries on the next
		// frame.
		if (w <= 1 || h <= 1) {
			return false;
		}
		width = w;
		height = h;
		frameBytes = w * h * 4;

		// Ten arrays are allocated up front, and the frames queue has the same capacity, so every
		// array can be in flight at once.
		pool = new ArrayBlockingQueue<byte[]>(POOL);
		for (int i = 0; i < POOL; i++) {
			pool.add(new byte[frameBytes]);
		}
		frames = new ArrayBlockingQueue<Object[]>(POOL);

		// Each PBO holds exactly one frame; GL_STREAM_READ suits a buffer the GPU writes once and
		// the CPU reads once.
		for (int i = 0; i < SLOTS; i++) {
			pbo[i] = GL15.glGenBuffers();
			GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo[i]);
			GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, frameBytes, GL15.GL_STREAM_READ);
			fence[i] = null;
			slotIndex[i] = -1;
		}
		GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);

		// H.264 needs even dimensions, the crop drops a pixel at most and nothing is resized.
		List<String> cmd = new ArrayList<String>();
		cmd.add(cachedFfmpeg);
		// ffmpeg reads raw BGRA from stdin at the captured size and rate. vflip is needed because
		// glReadPixels returns the bottom row first. The crop turns a width such as 1367 into
		// 1366. CRF is clamped to 0-51.
		add(cmd, "-y", "-loglevel", "error",
				"-f", "rawvideo", "-pix_fmt", "bgra", "-s", w + "x" + h, "-r", Integer.toString(fps),
				"-i", "-",
				"-vf", "vflip,crop=trunc(iw/2)*2:trunc(ih/2)*2",
				"-c:v", "libx264", "-preset", "veryfast",
				"-crf", Integer.toString(Math.max(0, Math.min(51, SkloGraphics.recordQuality))),
				"-pix_fmt", "yuv420p",
				"-movflags", "+faststart",
				output.getAbsolutePath());
		// Local copies let the writer keep its own queue and file references even if a later
		// recording replaces the static fields.
		final File finalOutput = output;
		final int total = totalFrames;
		final int rate = fps;
		final BlockingQueue<Object[]> queue = frames;
		final BlockingQueue<byte[]> free = pool;

		// Holds ffmpeg's merged output; the writer deletes it after a successful encode and names
		// it in failure messages.
		File log = new File(output.getAbsolutePath() + ".log");
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		pb.redirectOutput(log);
		Process process = pb.start();

		writer = new Thread(new Runnable() {
			@Override
			public void run() {
				write(process, queue, free, total, rate, finalOutput, log);
			}
		}, "SkloGraphics-record-writer");
		writer.setDaemon(true);
		writer.start();
		// A non-zero value here marks the setup as complete; for linked runs onFrame overwrites it
		// when playback starts.
		startNanos = System.nanoTime();
		ModConsole.print("Recording " + trim(seconds) + " s at " + fps + " fps, " + w + "x" + h + "...");
		return true;
	}

	/**
	 * Starts an asynchronous copy of the back buffer into a PBO so the CPU does not stall; harvest
	 * maps the buffer later, once its fence has signalled.
	 */
	private static void read(int slot, int index) {
		// Save the state touched here and restore it afterwards.
		int prevPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
		int prevRead = GL11.glGetInteger(GL11.GL_READ_BUFFER);
		int prevFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int prevAlign = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);

		// The default framebuffer is bound only when another framebuffer is bound for reading, and
		// the previous binding is put back afterwards.
		if (prevFbo != 0) {
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
		}
		GL11.glReadBuffer(GL11.GL_BACK);
		// With 4 bytes per pixel and an alignment of 4, rows carry no padding, so the data is
		// exactly frameBytes long.
		GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);

		// With a PBO bound, the last glReadPixels argument is an offset, not a pointer.
		GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo[slot]);
		GL11.glReadPixels(0, 0, width, height, GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, 0L);
		GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPack);

		GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, prevAlign);
		if (prevFbo != 0) {
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevFbo);
		}
		GL11.glReadBuffer(prevRead);

		// The fence is placed after the read so that its signal covers the copy.
		fence[slot] = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
		slotIndex[slot] = index;
	}

	/**
	 * Returns the first slot with no pending read, or -1 when all three are in flight.
	 */
	private static int freeSlot() {
		for (int i = 0; i < SLOTS; i++) {
			if (slotIndex[i] < 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each pass takes the in-flight slot with the lowest frame index, so the writer receives
	 * frames in ascending order. Without wait, the timeout is zero and the loop stops at the first
	 * slot that is not ready. With wait, commands are flushed and each slot gets up to 200 ms.
	 */
	private static void harvest(boolean wait) {
		while (true) {
			int slot = -1;
			for (int i = 0; i < SLOTS; i++) {
				if (slotIndex[i] >= 0 && (slot < 0 || slotIndex[i] < slotIndex[slot])) {
					slot = i; // oldest first
				}
			}
			if (slot < 0) {
				return;
			}
			int status = GL32.glClientWaitSync(fence[slot], wait ? GL32.GL_SYNC_FLUSH_COMMANDS_BIT : 0,
					wait ? 200_000_000L : 0L);
			if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
				if (wait) {
					// Not done in 200 ms: drop this frame.
					release(slot);
					continue;
				}
				return;
			}
			int index = slotIndex[slot];
			// If the writer has fallen behind and the pool is empty, the frame is dropped, but the
			// slot is still released below.
			byte[] dst = pool.poll();
			if (dst != null) {
				int prevPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
				// pbo[slot], not whatever is bound now.
				GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo[slot]);
				ByteBuffer mapped = GL15.glMapBuffer(GL21.GL_PIXEL_PACK_BUFFER, GL15.GL_READ_ONLY, frameBytes, null);
				if (mapped != null) {
					mapped.get(dst, 0, frameBytes);
					GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
				}
				GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPack);
				// A failed map or a full frames queue sends the array straight back to the pool,
				// so no array is lost.
				if (mapped == null || !frames.offer(new Object[] { Integer.valueOf(index), dst })) {
					pool.offer(dst);
				}
			}
			release(slot);
		}
	}

	/**
	 * Deletes the slot's fence and marks the slot free for freeSlot.
	 */
	private static void release(int slot) {
		if (fence[slot] != null) {
			GL32.glDeleteSync(fence[slot]);
		}
		fence[slot] = null;
		slotIndex[slot] = -1;
	}

	/**
	 * Stops the recording. Must run on the render thread: the remaining PBOs are
	 * read out here, while their frames are still the last ones drawn.
	 */
	private static void finish(String reason) {
		if (!active) {
			return;
		}
		// Clear the flag first so nothing re-enters.
		active = false;
		// Stops the camera run, whether the recording ended by time, by a stop command or by
		// playback ending.
		if (linked) {
			CinematicCamera.abort();
		}
		boolean started = startNanos != 0;
		try {
			if (started) {
				harvest(true);
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Record: final readback failed", t);
		}
		// pbo[i] is zero when the render-thread setup never ran, so nothing is deleted in that
		// case.
		for (int i = 0; i < SLOTS; i++) {
			if (pbo[i] != 0) {
				if (fence[i] != null) {
					GL32.glDeleteSync(fence[i]);
				}
				// A stale GLSync must never be reused.
				fence[i] = null;
				slotIndex[i] = -1;
				GL15.glDeleteBuffers(pbo[i]);
				pbo[i] = 0;
			}
		}
		HeadsUpDisplay hud = ModConsole.headsUpDisplay;
		if (hud != null) {
			hud.setVisible(hudWasVisible);
		}
		// No end marker is sent here, because the writer is only started by the render-thread
		// setup.
		if (!started) {
			String why = writerFailure != null ? writerFailure : reason;
			ModConsole.print("Record: cancelled before the first frame" + (why != null ? " (" + why + ")" : "") + ".");
			return;
		}
		if (writerFailure != null) {
			return; // already failed, the writer reports it
		}
		if (reason != null) {
			ModConsole.print("Record: " + reason + ", saving what was captured.");
		}
		// A stop or a linked run ends at the last captured frame; otherwise pad to the full length.
		int end = reason == null && !linked ? totalFrames : Math.max(1, nextIndex);
		boolean queued = false;
		try {
			// The marker has index -1 and carries the frame count in place of pixel data.
			queued = frames.offer(new Object[] { Integer.valueOf(-1), Integer.valueOf(end) },
					5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!queued) {
			// If the writer has not taken a frame in 5 s it is stuck.
			logger.warning("Record: the encoder is not taking frames, giving up on " + output);
			if (writer != null) {
				writer.interrupt();
			}
			return;
		}
		ModConsole.print("Record: finishing " + output.getName() + "...");
	}

	/**
	 * Runs on the writer thread. Items with a non-negative index carry pixels, and a negative
	 * index ends the stream. written counts the frames sent to ffmpeg, and gaps are filled with
	 * the previous frame. For example, if frames 0, 1 and 4 arrive, the writer sends 0, 1, 1, 1,
	 * 4, leaving written at 5 and repeated at 2.
	 */
	private static void write(Process process, BlockingQueue<Object[]> queue, BlockingQueue<byte[]> free,
			int total, int rate, File out, File log) {
		OutputStream stdin = process.getOutputStream();
		byte[] last = null;
		int written = 0;
		int repeated = 0;
		int end = total;
		String failure = null;
		try {
			while (true) {
				// Bounded: a dead ffmpeg must not leave files open forever.
				Object[] item = queue.poll(30, TimeUnit.SECONDS);
				if (item == null) {
					throw new IOException("no frames for 30 s");
				}
				int index = ((Integer) item[0]).intValue();
				if (index < 0) {
					end = ((Integer) item[1]).intValue(); // what the caller asked for
					break;
				}
				byte[] data = (byte[]) item[1];
				// An index below written means that slot has already been covered by padding.
				if (index < written || index >= total) {
					free.offer(data);
					continue; // late completion, or past the end
				}
				while (written < index && last != null) {
					stdin.write(last);
					written++;
					repeated++;
				}
				stdin.write(data);
				written = index + 1;
				// The previous frame goes back to the pool only once it is replaced, because
				// padding may still need it.
				if (last != null) {
					free.offer(last);
				}
				last = data;
			}
			// Pad with the last frame up to the requested end.
			while (written < end && last != null) {
				stdin.write(last);
				written++;
				repeated++;
			}
			if (last == null) {
				throw new IOException("no frame was captured");
			}
			// Closing stdin gives ffmpeg end of input, after which it finalises the file; it gets
			// up to 120 s.
			stdin.close();
			if (!process.waitFor(120, TimeUnit.SECONDS)) {
				process.destroy();
				failure = "ffmpeg did not finish in time";
			} else if (process.exitValue() != 0) {
				failure = "ffmpeg failed (exit " + process.exitValue() + "), see " + log.getName();
			}
		} catch (Throwable t) {
			failure = "encoding failed: " + t.getMessage() + " (see " + log.getName() + ")";
			try {
				stdin.close();
			} catch (IOException ignored) {
			}
			process.destroy();
		}
		if (failure == null) {
			if (!log.delete()) {
				log.deleteOnExit();
			}
			// Repeated frames mean capture fell behind the requested rate.
			String msg = "Record saved: " + out.getName() + " (" + written + " frames, "
					+ String.format(Locale.ROOT, "%.1f", Float.valueOf((float) written / rate)) + " s"
					+ (repeated > Math.max(2, written / 20)
					? ", " + repeated + " frames repeated - the game ran slower than " + rate + " fps" : "")
					+ ") in your screenshots folder.";
			logger.info(msg + " " + out);
			// Printed by onFrame even when no recording is active, because it checks messages
			// before the active flag.
			pendingMessage = msg;
		} else {
			logger.warning("Record: " + failure);
			writerFailure = failure;
			pendingMessage = "Record failed: " + failure;
		}
	}

	/**
	 * Reads the private "visible" field by reflection; a null value counts as visible.
	 */
	private static boolean hudVisible(HeadsUpDisplay hud) {
		try {
			Boolean v = (Boolean) ReflectionUtil.getPrivateField(hud,
					ReflectionUtil.getField(HeadsUpDisplay.class, "visible"));
			return v == null || v.booleanValue();
		} catch (Throwable t) {
			return true; // unknown: assume visible, never strand the HUD hidden
		}
	}

	/** Property, then known locations. Null when nothing is found; the caller picks the hint. */
	public static String findFfmpeg() {
		String configured = SkloGraphics.recordFfmpegPath;
		if (configured != null && !configured.trim().isEmpty()) {
			// A configured path that fails is the answer: do not silently fall back.
			File f = new File(configured.trim());
			if (f.isDirectory()) {
				f = new File(f, exe());
			}
			return f.isFile() ? f.getAbsolutePath() : null;
		}
		if (cachedFfmpeg != null && new File(cachedFfmpeg).isFile()) {
			return cachedFfmpeg;
		}
		List<File> candidates = new ArrayList<File>();
		String path = System.getenv("PATH");
		if (path != null) {
			// ';' on Windows, ':' elsewhere. A "PATH" ending in ':' adds no empty entry.
			for (String dir : path.split(File.pathSeparator)) {
				if (!dir.trim().isEmpty()) {
					// Quotes are stripped because PATH entries may be quoted.
					candidates.add(new File(dir.trim().replace("\"", ""), exe()));
				}
			}
		}
		// The mod folder, then where the downloader puts it.
		candidates.add(new File("mods" + File.separator + "skloGraphics", exe()));
		candidates.add(FfmpegDownloader.TARGET);
		if (!AutoUpdate.isWindows()) {
			for (String dir : new String[] { "/usr/bin", "/usr/local/bin", "/snap/bin",
					"/run/host/usr/bin", "/run/host/usr/local/bin", "/opt/homebrew/bin" }) {
				candidates.add(new File(dir, exe()));
			}
		}
		// A copy sitting in the working directory.
		candidates.add(new File(exe()));
		// These variables are normally set only on Windows; a missing variable or an unreadable
		// folder is skipped.
		for (String root : new String[] { System.getenv("ProgramFiles"),
				System.getenv("ProgramFiles(x86)"), System.getenv("LOCALAPPDATA") }) {
			if (root == null) {
				continue;
			}
			File[] dirs = new File(root).listFiles();
			if (dirs == null) {
				continue;
			}
			for (File d : dirs) {
				if (d.isDirectory()) {
					candidates.add(new File(d, exe()));
					candidates.add(new File(d, "bin" + File.separator + exe()));
				}
			}
		}
		for (File f : candidates) {
			if (f.isFile()) {
				cachedFfmpeg = f.getAbsolutePath();
				return cachedFfmpeg;
			}
		}
		return null;
	}

	private static String exe() {
		return AutoUpdate.isWindows() ? "ffmpeg.exe" : "ffmpeg";
	}

	private static void add(List<String> list, String... values) {
		for (String v : values) {
			list.add(v);
		}
	}

	/**
	 * Whole numbers print without ".0": 10.0 becomes "10" and 2.5 stays "2.5".
	 */
	private static String trim(float v) {
		return v == (long) v ? Long.toString((long) v) : Float.toString(v);
	}
}
