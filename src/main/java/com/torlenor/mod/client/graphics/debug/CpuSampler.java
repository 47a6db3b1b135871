/*
 * Profiles the game's threads during a benchmark by polling every live thread's stack every 20 ms
 * on a daemon thread, then turns the counts into report lines. Render-thread samples are counted
 * per method, both inclusively and by top frame. Other threads count only while running inside
 * com.torrodex or com.torlenor code, per method and per name group. Around the loop it reads
 * per-thread CPU time and cumulative garbage-collector counters, and reports end values minus
 * start values. Callers must call start(), then stop(), then report(); the sampler thread writes
 * every counter, and report() reads them only after a join.
 */
package com.torlenor.mod.client.graphics.debug;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Samples the JVM's thread stacks through {@code Thread.getAllStackTraces()}.
 *
 * <p>It runs on its own daemon thread, waking 50 times a second, and
 * {@code ThreadMXBean.getThreadCpuTime} records what each thread group actually consumed,
 * giving real CPU time on top of the sample counts.
 */
final class CpuSampler implements Runnable {
    /**
     * This is the sleep between samples. The real spacing is longer by the time one sample takes,
     * so counts are read as shares rather than exact times.
     */
    private static final long INTERVAL_MILLIS = 20L;
    private static final int TOP_METHODS = 30;
    private static final int TOP_LEAVES = 15;
    private static final int TOP_GROUPS = 12;

    private final Thread renderThread;
    /**
     * Each map holds a one-element int array per key so add() can increment it in place. Only the
     * sampler thread writes these maps.
     */
    private final Map<String, int[]> renderInclusive = new HashMap<String, int[]>();
    private final Map<String, int[]> renderLeaf = new HashMap<String, int[]>();
    private final Map<String, int[]> workerInclusive = new HashMap<String, int[]>();
    private final Map<String, int[]> groupSamples = new HashMap<String, int[]>();
    /**
     * These map thread id to CPU nanoseconds at the start and thread id to its group name. Only
     * threads alive when run() begins are recorded, so threads started later add nothing to the
     * CPU table.
     */
    private final Map<Long, Long> cpuStart = new HashMap<Long, Long>();
    private final Map<Long, String> cpuGroup = new HashMap<Long, String>();

    private int renderSamples;
    private int workerSamples;
    private long gcCount;
    private long gcMillis;
    private long longestGcMillis;
    private long startNanos;
    private long endNanos;
    /**
     * This is volatile because stop() runs on another thread and the loop must see the change; the
     * loop exits within about one interval.
     */
    private volatile boolean running;
    private Thread thread;

    CpuSampler(Thread renderThread) {
        this.renderThread = renderThread;
    }

    void start() {
        startNanos = System.nanoTime();
        running = true;
        thread = new Thread(this, "SkloGraphics benchmark sampler");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        running = false;
    }

    @Override
    public void run() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        boolean cpuTime = threads.isThreadCpuTimeSupported();
        // A start value below zero is kept here and skipped when the totals are summed.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (cpuTime) {
                cpuStart.put(t.getId(), threads.getThreadCpuTime(t.getId()));
                cpuGroup.put(t.getId(), group(t));
            }
        }
        long gcStartCount = gcCountNow();
        long gcStartMillis = gcMillisNow();
        long lastGc = gcStartMillis;

        while (running) {
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            sample();
            // The largest increase of the cumulative GC time between two samples is the
            // longest stop we can prove happened, though it may span several collections.
            long gc = gcMillisNow();
            longestGcMillis = Math.max(longestGcMillis, gc - lastGc);
            lastGc = gc;
        }
        // These are differences from the values read before the loop, so collections that happened
        // before start() are excluded.
        gcCount = gcCountNow() - gcStartCount;
        gcMillis = gcMillisNow() - gcStartMillis;
        if (cpuTime) {
            for (Map.Entry<Long, Long> e : cpuStart.entrySet()) {
                long now = threads.getThreadCpuTime(e.getKey());
                if (now < 0 || e.getValue() < 0) continue;
                String name = cpuGroup.get(e.getKey());
                // Threads whose names differ only in digits share a group, so their CPU times add
                // together. Only whole milliseconds are stored, so a thread that used under 1 ms
                // adds 0.
                int[] slot = cpuNanos.get(name);
                if (slot == null) cpuNanos.put(name, slot = new int[1]);
                slot[0] += (int) ((now - e.getValue()) / 1_000_000L);
            }
        }
        endNanos = System.nanoTime();
    }

    /**
     * Maps group name to total CPU milliseconds over the run; it is filled once, after the loop
     * ends.
     */
    private final Map<String, int[]> cpuNanos = new HashMap<String, int[]>();

    private void sample() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] stack = e.getValue();
            // Threads reporting an empty stack are skipped, and so is the sampler itself.
            if (stack.length == 0 || t == Thread.currentThread()) continue;
            if (t == renderThread) {
                renderSamples++;
                // stack[0] is the innermost frame, so the leaf table records the exact call in
                // progress. Render samples count whatever the thread's state.
                add(renderLeaf, name(stack[0]));
                addInclusive(renderInclusive, stack);
            } else if (t.getState() == Thread.State.RUNNABLE && hasGameCode(stack)) {
                // Only running threads inside our own or the base game's code, so idle
                // pools do not fill the report.
                workerSamples++;
                add(groupSamples, group(t));
                addInclusive(workerInclusive, stack);
            }
        }
    }

    private static boolean hasGameCode(StackTraceElement[] stack) {
        for (StackTraceElement f : stack) if (isGameCode(f)) return true;
        return false;
    }

    private static boolean isGameCode(StackTraceElement f) {
        String c = f.getClassName();
        return c.startsWith("com.torrodex.") || c.startsWith("com.torlenor.");
    }

    /**
     * Each method counts at most once per sample. Only game frames count, so library and JDK
     * methods never appear in the inclusive tables.
     */
    private static void addInclusive(Map<String, int[]> counts, StackTraceElement[] stack) {
        Set<String> seen = new HashSet<String>();
        for (StackTraceElement f : stack) {
            if (!isGameCode(f)) continue;
            // Recursion would otherwise count one sample several times.
            String n = name(f);
            if (seen.add(n)) add(counts, n);
        }
    }

    private static void add(Map<String, int[]> counts, String key) {
        int[] slot = counts.get(key);
        if (slot == null) counts.put(key, slot = new int[1]);
        slot[0]++;
    }

    /**
     * Drops the package, so class com.torrodex.client.Foo with method bar gives Foo.bar.
     * Same-named classes in different packages therefore share a key.
     */
    private static String name(StackTraceElement f) {
        String c = f.getClassName();
        return c.substring(c.lastIndexOf('.') + 1) + "." + f.getMethodName();
    }

    /**
     * Collapses numbered threads, so Worker-12 and Worker-3 both become Worker-#.
     */
    private static String group(Thread t) {
        return t.getName().replaceAll("[0-9]+", "#");
    }

    private static long gcCountNow() {
        long n = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans())
            n += Math.max(0, b.getCollectionCount());
        return n;
    }

    private static long gcMillisNow() {
        long n = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans())
            n += Math.max(0, b.getCollectionTime());
        return n;
    }

    private static List<Map.Entry<String, int[]>> sorted(Map<String, int[]> counts) {
        List<Map.Entry<String, int[]>> list = new ArrayList<Map.Entry<String, int[]>>(counts.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, int[]>>() {
            @Override
            public int compare(Map.Entry<String, int[]> a, Map.Entry<String, int[]> b) {
                return b.getValue()[0] - a.getValue()[0];
            }
        });
        return list;
    }

    List<String> report(int frames, long[] sortedFrameNanos) {
        try {
            // Waits up to half a second for the loop to notice stop() and finish its totals. An
            // interruption is flagged again rather than swallowed.
            if (thread != null) thread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<String> lines = new ArrayList<String>();
        // Wall time is clamped to 1 ms so the divisions stay finite. For example, 10 s over 600
        // frames gives 16.67 ms per frame, so 1% of render samples prints as 0.17 ms.
        double seconds = Math.max(0.001, (endNanos - startNanos) / 1e9);
        double msPerFrame = 1000.0 * seconds / Math.max(1, frames);
        lines.add(String.format(Locale.ROOT,
                "CPU: %d samples of the render thread over %.1f s, 1%% of it = %.2f ms per frame.",
                renderSamples, seconds, msPerFrame / 100.0));
        lines.add(String.format(Locale.ROOT,
                "Garbage collection: %d runs, %d ms total, longest step about %d ms.",
                gcCount, gcMillis, longestGcMillis));

        if (sortedFrameNanos.length > 0) {
            StringBuilder sb = new StringBuilder("Slowest frames (ms):");
            // The frame array is expected in ascending order, so walking from its end lists up to
            // eight of the slowest frames, slowest first.
            for (int i = sortedFrameNanos.length - 1, n = 0; i >= 0 && n < 8; i--, n++)
                sb.append(String.format(Locale.ROOT, " %.0f", sortedFrameNanos[i] / 1e6));
            lines.add(sb.toString());
        }

        lines.add("");
        lines.add("Render thread, time inside each method including what it calls:");
        table(lines, renderInclusive, renderSamples, TOP_METHODS, msPerFrame);
        lines.add("");
        lines.add("Render thread, the exact call it was sitting in:");
        table(lines, renderLeaf, renderSamples, TOP_LEAVES, msPerFrame);

        lines.add("");
        lines.add("All threads, real CPU time per frame:");
        for (Map.Entry<String, int[]> e : sorted(cpuNanos)) {
            double ms = e.getValue()[0] / (double) Math.max(1, frames);
            // cpuNanos is sorted in descending order, so the first group below 0.05 ms per frame
            // ends the list.
            if (ms < 0.05) break;
            lines.add(String.format(Locale.ROOT, "  %7.2f ms  %s", ms, e.getKey()));
        }

        lines.add("");
        lines.add("Other threads, where they spend their running samples:");
        table(lines, workerInclusive, workerSamples, TOP_METHODS, 0.0);
        lines.add("");
        lines.add("Running samples per thread group:");
        table(lines, groupSamples, workerSamples, TOP_GROUPS, 0.0);

        return lines;
    }

    /** Adds the top {@code limit} entries as shares of {@code total}; with a positive
     *  {@code msPerFrame} each share is also shown as milliseconds per frame. */
    private static void table(List<String> lines, Map<String, int[]> counts, int total, int limit,
                              double msPerFrame) {
        int shown = 0;
        for (Map.Entry<String, int[]> e : sorted(counts)) {
            // Shares are taken of all samples, not only the rows shown. For example, 250 of 1000
            // samples at 16.67 ms per frame prints 25.0% and 4.17 ms. Inclusive rows can add up
            // past 100% because one sample counts in every method on its stack.
            if (shown++ >= limit) break;
            double share = 100.0 * e.getValue()[0] / Math.max(1, total);
            if (msPerFrame > 0) {
                lines.add(String.format(Locale.ROOT, "  %5.1f%% %7.2f ms  %s",
                        share, share * msPerFrame / 100.0, e.getKey()));
            } else {
                lines.add(String.format(Locale.ROOT, "  %5.1f%%  %s", share, e.getKey()));
            }
        }
    }

    static List<String> empty() {
        return Arrays.asList("CPU: no samples.");
    }
}
