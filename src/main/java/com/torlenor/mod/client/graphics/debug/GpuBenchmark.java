/*
 * Turns a console command into a timed run that the render loop's hooks carry out. command() only
 * sets the window and arms the static state; frameStart() then pins the GL thread, reads back
 * finished frames and moves the run from warm-up to recording to draining. While a frame is open,
 * onProgram() and marker() add labelled timestamp queries, and frameEnd() adds one unlabelled
 * query and queues copies of both arrays. harvest() turns each finished frame into per-label
 * nanoseconds and gives its query ids back to the pool. After the window, finish() does a blocking
 * readback, deletes every query and hands the totals to report(), which prints a summary and
 * writes the files. Hooks must run on the pinned thread in the order frameStart, then stamps, then
 * frameEnd.
 */
package com.torlenor.mod.client.graphics.debug;

import com.torlenor.mod.client.graphics.core.ModConsole;
import com.torlenor.mod.client.graphics.core.ShaderEditOrigins;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLContext;

/**
 * GPU benchmark: measures how much GPU time every shader program uses over a
 * gameplay window, grouped by the mod's features via {@link BenchmarkFeatures}.
 *
 * <ul>
 *   <li>{@code benchmark [seconds]} starts a run (5-120 s, default 15);
 *       {@code benchmark stop} ends it early.</li>
 *   <li>After a 1 s warm-up every shader switch of a frame is stamped with
 *       {@code glQueryCounter(GL_TIMESTAMP)}, up to {@value #MAX_EVENTS} per frame.</li>
 *   <li>Up to {@value #MAX_PENDING} frames stay in flight; results are read with a
 *       non-blocking availability check, and frames are skipped while the queue is full.</li>
 *   <li>When the window is over, draining waits at most {@value #DRAIN_SECONDS}
 *       seconds for outstanding results, then one {@code glFinish} does the final readback.</li>
 * </ul>
 *
 * <p>GPU time between two stamps is charged to the label of the earlier stamp.
 * Average and 1%-low CPU frame times are recorded alongside, together with a
 * sampler on the render thread ({@link CpuSampler}).</p>
 *
 * <p>Results print to the mod console and are written to
 * {@code mods/skloGraphics/benchmarks} as {@code benchmark_*.txt} (human readable)
 * and {@code .csv}.</p>
 */
public final class GpuBenchmark {

    private static final Logger logger = Logger.getLogger(GpuBenchmark.class.getName());

    /** Shader switches recorded per frame. */
    private static final int MAX_EVENTS = 4096;

    /** Frames in flight before further frames are skipped. */
    private static final int MAX_PENDING = 8;

    /** Time at the start of a run that is not recorded. */
    private static final float WARMUP_SECONDS = 1.0f;

    /** How long the run waits for the last frames to finish on the GPU after recording ends. */
    private static final float DRAIN_SECONDS = 3.0f;

    /** Label for the time from frame start to the first shader switch. */
    private static final String START_LABEL = "(frame start, before the first shader)";

    /** Label for the interface time after the world. */
    public static final String INTERFACE_LABEL = "(interface, after the world)";

    /**
     * The path is relative, so it resolves against the client's working directory.
     */
    private static final File DIR = new File("mods" + File.separator + "skloGraphics" + File.separator + "benchmarks");

    // ---- state --------------------------------------------------------------

    /** Recording window active. */
    private static volatile boolean active;

    /** Window is over; waiting that outstanding frames get a result. */
    private static boolean draining;

    /** Between {@link #frameStart} and {@link #frameEnd} of a recorded frame. */
    private static boolean inFrame;

    /** Recorded GL thread. Stamps are ignored elsewhere so a mismatched thread can never corrupt a frame. */
    private static Thread glThread;

    private static float seconds;
    /**
     * All times are System.nanoTime values: warmupNanos is start plus one second and endNanos adds
     * the run length, so a 15 s run ends 16 s after startNanos.
     */
    private static long startNanos;
    private static long warmupNanos;
    private static long endNanos;
    private static long drainUntilNanos;
    private static long lastFrameNanos;

    /** Message printed at the next frame start. */
    private static String pendingMessage;

    // current frame being recorded
	private static int[] frameQueries = new int[MAX_EVENTS];
	private static String[] frameLabels = new String[MAX_EVENTS];
    /**
     * Index of the next free slot in the scratch arrays, which is also the number of stamps in the
     * open frame.
     */
    private static int frameCount;
    private static boolean frameOverflow;

    // frames on the GPU, oldest first
    private static final ArrayDeque<int[]> pendingQueries = new ArrayDeque<>();
    private static final ArrayDeque<String[]> pendingLabels = new ArrayDeque<>();

    // query object pool (names are only valid in the context that created them)
    private static final ArrayDeque<Integer> pool = new ArrayDeque<>();
    private static final List<Integer> allocated = new ArrayList<>();

    // results
    private static final Map<String, long[]> perProgram = new HashMap<>();
    private static long gpuTotalNanos;
    private static int gpuFrames;
    private static int skippedFrames;
    private static int overflowFrames;

    // CPU side: frame times and the sampler running on the GL thread
    private static long[] cpuFrames = new long[4096];
    private static int cpuFrameCount;
    private static CpuSampler sampler;

    // caches
    private static final Map<Program, String> labelCache = new IdentityHashMap<>();
    private static final Map<String, Set<String>> programShaders = new HashMap<>();

    /**
     * Looked up once in label() on first use and reused afterwards.
     */
    private static Field vertexField;
    private static Field pixelField;

    private GpuBenchmark() {}

    /** Handles the console command ({@code benchmark [seconds] | benchmark stop}). */
    public static String command(String[] args) {
        // stop whatever is running ...
        if (args.length >= 2 && args[1].equalsIgnoreCase("stop")) {
            if (!active) {
                return "Benchmark: not running.";
            }
            long now = System.nanoTime();
            seconds = Math.round(Math.max(0L, now - warmupNanos) / 1.0e8) / 10.0f;
            endNanos = now;
            return "Benchmark: stopping early, collecting results...";
        }

        // ... or start a new run
        if (active || draining) {
            return "Benchmark: already running.";
        }
        float secs = 15.0f;
        if (args.length >= 2) {
            try {
                // Accepts a decimal comma, so "7,5" parses as 7.5.
                secs = Float.parseFloat(args[1].replace(',', '.'));
            } catch (NumberFormatException e) {
                return "Usage: benchmark [seconds 5-120] | benchmark stop";
            }
        }
        // The negated form also rejects NaN, which Float.parseFloat accepts and for which both
        // comparisons are false.
        if (!(secs >= 5.0f && secs <= 120.0f)) {
            return "Benchmark: seconds must be 5-120.";
        }

        ContextCapabilities caps = GLContext.getCapabilities();
        // Timestamp queries need either core OpenGL 3.3 or the ARB_timer_query extension.
        if (caps == null || (!caps.OpenGL33 && !caps.GL_ARB_timer_query)) {
            return "Benchmark: this GPU/driver has no OpenGL timer queries (needs OpenGL 3.3).";
        }

        // Only results and CPU state are reset here; the query pool is emptied by cleanup at the
        // end of the previous run or on abort.
        seconds = secs;
        perProgram.clear();
        gpuTotalNanos = 0L;
        gpuFrames = 0;
        skippedFrames = 0;
        overflowFrames = 0;
        cpuFrameCount = 0;
        sampler = null;
        lastFrameNanos = 0L;
        glThread = null; // pinned at the next frame start

        startNanos = System.nanoTime();
        warmupNanos = startNanos + 1_000_000_000L;
        // Example: secs 7.5 gives endNanos = startNanos + 1e9 + 7.5e9.
        endNanos = warmupNanos + (long) (secs * 1.0e9);
        // active is volatile and written last, so a thread that reads it as true also sees the
        // fields set above.
        active = true;

        logger.info("Benchmark: started for " + secs + " s");
        return "Benchmark started: " + trim(secs) + " s after a 1 s warm-up. "
                + "Play or stand still as you like - every shader's GPU time is measured. "
                + "Results print here and are saved to mods/skloGraphics/benchmarks.";
    }

    // ---- frame hooks (GL thread) --------------------------------------------

    public static void frameStart() {
    	
		// abort stores its message here so that it reaches the console on the next frame, even
		// when no run is active.
		if (pendingMessage != null) {
		    String msg = pendingMessage;
		    pendingMessage = null;
		    ModConsole.print(msg);
		}
		
        // Cleared before anything else, so a frame that was opened but never closed by frameEnd is
        // dropped instead of continued.
        inFrame = false;
		if (!active && !draining) {
			return;
		}
        try {
            if (glThread == null) {
            	glThread = Thread.currentThread();
            }
            // Harvest runs before the checks below so that frames finished since the last call
            // free space in the queue before the MAX_PENDING test.
            harvest();
            long now = System.nanoTime();

            if (draining) {
                // The drain ends as soon as every queued frame has been read, or when the deadline
                // passes with frames still outstanding.
                if (pendingQueries.isEmpty() || now >= drainUntilNanos) {
                    finish();
                }
                return;
            }

            // CPU frame time of the previous iteration (start to start)
            if (lastFrameNanos != 0L && lastFrameNanos >= warmupNanos) {
                addCpuFrame(now - lastFrameNanos);
            }
            lastFrameNanos = now;

            // At the end no new frame is opened; the sampler stops at once, while the GPU results
            // keep arriving during the drain.
            if (now >= endNanos) {
                active = false;
                draining = true;
                drainUntilNanos = now + (long) (DRAIN_SECONDS * 1_000_000_000L);
                if (sampler != null) {
                    sampler.stop();
                }
                return;
            }
            if (now < warmupNanos) {
                return;
            }
            // The sampler is created only once warm-up is over, and it is bound to the pinned GL
            // thread.
            if (sampler == null) {
                sampler = new CpuSampler(glThread);
                sampler.start();
            }
            // The frame is neither stamped nor queued; its CPU time above has still been counted.
            if (pendingQueries.size() >= MAX_PENDING) {
                skippedFrames++; // GPU behind more than MAX_PENDING frames: drop instead of block
                return;
            }

            frameCount = 0;
            frameOverflow = false;
            inFrame = true;
            // The first stamp opens the frame; the GPU time up to the first shader switch is
            // charged to START_LABEL.
            stamp(START_LABEL);
        } catch (Throwable t) {
            abort(t);
        }
    }

    /** Called on every shader switch. */
    public static void onProgram(Program program) {
        // Stamps from any other thread are ignored, and so is a null program.
        if (!inFrame || Thread.currentThread() != glThread || program == null) {
            return;
        }
        try {
            stamp(label(program));
        } catch (Throwable t) {
            abort(t);
        }
    }

    /** Labels a span that is not a shader switch. */
    public static void marker(String label) {
        if (!inFrame || Thread.currentThread() != glThread) {
            return;
        }
        try {
            stamp(label);
        } catch (Throwable t) {
            abort(t);
        }
    }

    /** Closes the recorded frame and queues its queries for readback. */
    public static void frameEnd() {
        if (!inFrame) {
            return;
        }
        inFrame = false;
        try {
            // frameEnd always has a slot, because stamp() stops at MAX_EVENTS - 1, so this index
            // is at most 4095.
            int id = obtain();
            GL33.glQueryCounter(id, GL33.GL_TIMESTAMP);
            frameQueries[frameCount] = id;
            frameLabels[frameCount] = null; // only the timestamp of the last stamp matters
            frameCount++;

            if (frameOverflow) {
                overflowFrames++;
            }
            // Copies sized to frameCount, because the scratch arrays are overwritten by the next
            // frame.
            pendingQueries.addLast(Arrays.copyOf(frameQueries, frameCount));
            pendingLabels.addLast(Arrays.copyOf(frameLabels, frameCount));
        } catch (Throwable t) {
            abort(t);
        }
    }

    // ---- recording ------------------------------------------------------------

    private static void stamp(String label) {
        // With 4096 slots, labelled stamps fill indices 0..4094 and the frame end takes 4095;
        // later switches are dropped, and their time is charged to the last recorded label.
        if (frameCount >= MAX_EVENTS - 1) {
            frameOverflow = true; // reserve the last slot for the frame-end marker
            return;
        }
        int id = obtain();
        GL33.glQueryCounter(id, GL33.GL_TIMESTAMP);
        frameQueries[frameCount] = id;
        frameLabels[frameCount] = label;
        frameCount++;
    }

    /**
     * Generates ids in batches of 512 when the pool is empty; every generated id is also kept in
     * allocated for deletion.
     */
    private static int obtain() {
        if (pool.isEmpty()) {
            IntBuffer ids = BufferUtils.createIntBuffer(512);
            GL15.glGenQueries(ids);
            for (int i = 0; i < 512; i++) {
                int id = ids.get(i);
                allocated.add(id);
                pool.add(id);
            }
        }
        return pool.poll();
    }

    /** Reads back every frame whose queries are all available and adds its times to the totals. */
    private static void harvest() {
        while (!pendingQueries.isEmpty()) {
            int[] q = pendingQueries.peekFirst();
            // Only the oldest frame is tested, and only by its last query, so frames are read
            // strictly in order; the code relies on the last stamp being available no earlier than
            // those before it.
            if (GL15.glGetQueryObjecti(q[q.length - 1], GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) {
                return; // oldest frame not finished yet
            }
            String[] l = pendingLabels.peekFirst();
            long[] t = new long[q.length];
            for (int i = 0; i < q.length; i++) {
                t[i] = GL33.glGetQueryObjectui64(q[i], GL15.GL_QUERY_RESULT);
            }
            // Each gap is charged to the earlier stamp's label, and the final null label is never
            // used. Example: START at 0, "water" at 2 ms and frame end at 5 ms give START 2 ms,
            // water 3 ms and a total of 5 ms.
            for (int i = 0; i + 1 < q.length; i++) {
                long d = t[i + 1] - t[i];
                // Gaps of zero or less add nothing.
                if (d > 0L) {
                    long[] acc = perProgram.get(l[i]);
                    if (acc == null) {
                        acc = new long[1];
                        perProgram.put(l[i], acc);
                    }
                    acc[0] += d;
                }
            }
            // A frame counts in gpuFrames only if its first and last stamps differ.
            long total = t[q.length - 1] - t[0];
            if (total > 0L) {
                gpuTotalNanos += total;
                gpuFrames++;
            }

            // Ids go back to the pool only after they are read, so a queued query is never
            // reissued.
            for (int id : q) {
                pool.add(id);
            }
            pendingQueries.pollFirst();
            pendingLabels.pollFirst();
        }
    }

    private static void addCpuFrame(long nanos) {
        if (cpuFrameCount == cpuFrames.length) {
            cpuFrames = Arrays.copyOf(cpuFrames, cpuFrames.length * 2);
        }
        cpuFrames[cpuFrameCount++] = nanos;
    }

    /** Stable per-program label, also collecting the linked shader names. */
    private static String label(Program program) {
        String label = labelCache.get(program);
        if (label != null) {
            return label;
        }
        String name = program.getName();
        if (name == null) {
            name = "unnamed";
        }
        if (name.startsWith("program.")) {
            name = name.substring("program.".length());
        }
        label = name;
        labelCache.put(program, label);

        // Only the first program seen with a given label supplies its shader names.
        if (!programShaders.containsKey(label)) {
            Set<String> shaders = new LinkedHashSet<>();
            try {
                if (vertexField == null) {
                    vertexField = ReflectionUtil.getField(Program.class, "vertexShader");
                    pixelField = ReflectionUtil.getField(Program.class, "pixelShader");
                }
                Object v = ReflectionUtil.getPrivateField(program, vertexField);
                Object p = ReflectionUtil.getPrivateField(program, pixelField);
                if (v instanceof Shader) shaders.add(((Shader) v).getName());
                if (p instanceof Shader) shaders.add(((Shader) p).getName());
            } catch (Throwable ignored) {
                // shaders unreadable: mod code is simply not attributed
            }
            programShaders.put(label, shaders);
        }
        return label;
    }

    /** Stops everything for the session; the command works again afterwards. */
    private static void abort(Throwable t) {
        logger.log(Level.WARNING, "Benchmark failed", t);
        active = false;
        draining = false;
        inFrame = false;
        if (sampler != null) {
            sampler.stop();
        }
        cleanup();
        pendingMessage = "Benchmark failed: " + t + " (see client.log)";
    }

    /**
     * Deletes every id ever generated, queued ones included, so the next run generates fresh ids
     * from an empty pool.
     */
    private static void cleanup() {
        pendingQueries.clear();
        pendingLabels.clear();
        pool.clear();
        if (!allocated.isEmpty()) {
            IntBuffer ids = BufferUtils.createIntBuffer(allocated.size());
            for (int id : allocated) {
                ids.put(id);
            }
            ids.flip();
            try {
                GL15.glDeleteQueries(ids);
            } catch (Throwable ignored) {
                // deletion failures are ignored
            }
            allocated.clear();
        }
    }

    // ---- report ---------------------------------------------------------------

    /** Runs once the outstanding frames are done - or the drain deadline hit. */
    private static void finish() {
        // Cleared first so that later frameStart calls return early even if the report fails.
        draining = false;
        int lost;
        try {
            // one blocking finish for the final readback
            GL11.glFinish();
            // After glFinish every queued result should be available, so this harvest normally
            // empties the queue.
            harvest();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Benchmark: final readback failed", t);
        }
        // Anything still queued, for example after a failed readback, is reported as lost.
        lost = pendingQueries.size();
        cleanup();
        try {
            report(lost);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Benchmark: report failed", t);
            ModConsole.print("Benchmark: could not build the report (" + t + ").");
        }
    }

    /**
     * One row per feature: the programs it covers, their summed nanoseconds and, for vanilla rows,
     * the features whose code is injected into them.
     */
    private static final class Row {
        final String feature;
        final List<String> programs = new ArrayList<>();
        final Set<String> modCode = new LinkedHashSet<>();
        long nanos;
        boolean vanilla;

        Row(String feature) {
            this.feature = feature;
        }
    }

    private static void report(int lost) throws IOException {
        if (gpuFrames == 0) {
            ModConsole.print("Benchmark: no GPU frames were measured"
                    + (lost > 0 ? " (" + lost + " frames never finished on the GPU)" : "") + ".");
            return;
        }

        // group per feature
        Map<String, Row> rows = new LinkedHashMap<>();
        for (Map.Entry<String, long[]> e : perProgram.entrySet()) {
            String program = e.getKey();
            // A row's vanilla flag comes from the first program seen for that feature, and modCode
            // is collected only when it is true.
            String feature = BenchmarkFeatures.feature(program);
            Row row = rows.get(feature);
            if (row == null) {
                row = new Row(feature);
                row.vanilla = BenchmarkFeatures.isVanilla(program);
                rows.put(feature, row);
            }
            row.nanos += e.getValue()[0];
            row.programs.add(program);
            Set<String> shaders = programShaders.get(program);
            if (shaders != null && row.vanilla) {
                for (String s : shaders) {
                    row.modCode.addAll(ShaderEditOrigins.forShader(s));
                }
            }
        }
        List<Row> sorted = new ArrayList<>(rows.values());
        Collections.sort(sorted, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                return Long.compare(b.nanos, a.nanos);
            }
        });

        double frames = gpuFrames;
        // Averaged over frames that were actually measured, not over every frame of the run.
        double gpuMs = gpuTotalNanos / frames / 1.0e6;
        long[] cpu = Arrays.copyOf(cpuFrames, cpuFrameCount);
        Arrays.sort(cpu);
        double cpuMs = 0.0;
        for (long c : cpu) {
            cpuMs += c;
        }
        // Example: a mean of 16.67 ms gives 60 FPS.
        cpuMs = cpu.length > 0 ? cpuMs / cpu.length / 1.0e6 : 0.0;
        double fps = cpuMs > 0.0 ? 1000.0 / cpuMs : 0.0;
        // The times are sorted ascending, so index floor(n*0.99) lies in the slowest 1%; with n =
        // 1000 it is index 990, and with n = 50 it is 49 and min keeps it in range.
        double low = cpu.length > 0
                ? 1000.0 / (cpu[Math.min(cpu.length - 1, (int) Math.floor(cpu.length * 0.99))] / 1.0e6) : 0.0;

        // Counts only rows not flagged vanilla, so injected code inside vanilla shaders is not
        // part of this figure.
        double modMs = 0.0;
        for (Row r : sorted) {
            if (!r.vanilla) {
                modMs += r.nanos / frames / 1.0e6;
            }
        }

        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT,
                "Benchmark: %d frames in %s s - %.1f FPS average, %.1f FPS 1%% low, CPU frame %.2f ms, GPU frame %.2f ms (mod's own shaders %.2f ms = %.0f%%)",
                cpu.length, trim(seconds), fps, low, cpuMs, gpuMs, modMs,
                gpuMs > 0.0 ? modMs / gpuMs * 100.0 : 0.0));
        // The run is called CPU-limited when GPU time is under 80% of the CPU frame; for example,
        // GPU 8 ms against CPU 16 ms shows 50%.
        if (gpuMs < cpuMs * 0.8) {
            lines.add(String.format(Locale.ROOT,
                    "  CPU-limited: the GPU needs %.0f%% of each frame, so turning GPU features off gains less FPS than their ms suggest.",
                    gpuMs / cpuMs * 100.0));
        } else {
            lines.add("  GPU-limited: the GPU is busy for the whole frame, the ms below translate directly into FPS.");
        }
        int shown = 0;
        for (Row r : sorted) {
            double ms = r.nanos / frames / 1.0e6;
            // Rows are sorted in descending order, so the loop stops at the first row under 0.01
            // ms or after 20 rows.
            if (shown >= 20 || ms < 0.01) {
                break;
            }
            String extra = r.vanilla && !r.modCode.isEmpty()
                    ? "  [+ mod code from " + r.modCode.size() + " feature" + (r.modCode.size() == 1 ? "" : "s")
                    + ", see report]" : "";
            lines.add(String.format(Locale.ROOT, "  %6.2f ms %5.1f%%  %s%s",
                    ms, ms / gpuMs * 100.0, r.feature, extra));
            shown++;
        }

        // CPU side: where the frame interval goes
        List<String> cpuLines = sampler != null ? sampler.report(cpu.length, cpu) : CpuSampler.empty();
        // Files are written before the console lines are printed; an IOException here reaches
        // finish, which prints a failure note instead of the summary.
        File[] files = write(sorted, frames, gpuMs, cpuMs, fps, low, cpu.length, lost, cpuLines);
        // Only the first three CPU lines go to the console; the file has them all.
        for (int i = 0; i < cpuLines.size() && i < 3; i++) {
            lines.add("  " + cpuLines.get(i));
        }
        lines.add("  Full report: " + files[0].getPath() + " (and .csv)");
        if (skippedFrames > 0 || overflowFrames > 0 || lost > 0) {
            lines.add("  Note: " + skippedFrames + " frames skipped (GPU queue full), "
                    + overflowFrames + " frames over " + MAX_EVENTS + " shader switches, "
                    + lost + " frames unfinished.");
        }

        for (String line : lines) {
            ModConsole.print(line);
            logger.info(line);
        }
    }

    private static File[] write(List<Row> rows, double frames, double gpuMs, double cpuMs,
                         double fps, double low, int cpuCount, int lost, List<String> cpuLines) throws IOException {
        if (!DIR.isDirectory() && !DIR.mkdirs()) {
            throw new IOException("cannot create " + DIR);
        }
        // The txt and csv files share a stamp with one-second precision.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
        File txt = new File(DIR, "benchmark_" + stamp + ".txt");
        File csv = new File(DIR, "benchmark_" + stamp + ".csv");

        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(txt), "UTF-8"))) {
            w.println("SkloGraphics GPU benchmark " + stamp);
            w.printf(Locale.ROOT, "Duration %s s, %d frames, %.1f FPS average, %.1f FPS 1%% low%n",
                    trim(seconds), cpuCount, fps, low);
            w.printf(Locale.ROOT, "CPU frame %.2f ms, GPU frame %.2f ms (%d GPU frames measured, %d skipped, "
                    + "%d over %d shader switches, %d unfinished)%n",
                    cpuMs, gpuMs, gpuFrames, skippedFrames, overflowFrames, MAX_EVENTS, lost);
            w.println();
            w.println("GPU time is measured with timer queries at every shader switch and charged to the shader that was bound,");
            w.println("including clears/copies issued while it was bound and any time the GPU waited for the CPU inside it.");
            w.println("Vanilla shaders list the mod features that inject code into them; that code's cost is inside their ms.");
            w.println("When the CPU is the limit, a shader row can be mostly idle GPU time. The CPU section at the end shows what the CPU did.");
            w.println();
            for (Row r : rows) {
                double ms = r.nanos / frames / 1.0e6;
                w.printf(Locale.ROOT, "%8.3f ms %5.1f%%  %s%n", ms, gpuMs > 0.0 ? ms / gpuMs * 100.0 : 0.0, r.feature);
                // Sorts the row's programs in place, so the CSV below uses the same alphabetical
                // order.
                Collections.sort(r.programs);
                for (String p : r.programs) {
                    double pms = perProgram.get(p)[0] / frames / 1.0e6;
                    w.printf(Locale.ROOT, "           %8.3f ms  shader %s%n", pms, p);
                }
                for (String m : r.modCode) {
                    w.println("                      mod code inside: " + m);
                }
            }
            w.println();
            for (String line : cpuLines) {
                w.println(line);
            }
        }

        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(csv), "UTF-8"))) {
            // Semicolon-separated, and every text cell is quoted by csvCell.
            w.println("feature;shader;gpu_ms_per_frame;percent_of_gpu_frame;vanilla;mod_code_inside");
            for (Row r : rows) {
                for (String p : r.programs) {
                    double pms = perProgram.get(p)[0] / frames / 1.0e6;
                    w.printf(Locale.ROOT, "%s;%s;%.4f;%.2f;%s;%s%n",
                            csvCell(r.feature), csvCell(p), pms, gpuMs > 0.0 ? pms / gpuMs * 100.0 : 0.0,
                            r.vanilla, csvCell(String.join(" | ", r.modCode)));
                }
            }
        }
        return new File[] {txt, csv};
    }

    /**
     * Wraps the value in double quotes and doubles any inner quote, so a value like a"b becomes
     * "a""b".
     */
    private static String csvCell(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Whole values print without a fraction (15.0 becomes "15"); others use Float.toString (7.5
     * becomes "7.5").
     */
    private static String trim(float v) {
        return v == (long) v ? Long.toString((long) v) : Float.toString(v);
    }
}
