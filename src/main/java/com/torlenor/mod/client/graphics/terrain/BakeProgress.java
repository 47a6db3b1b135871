/*
 * Tracks named progress bars for background work that may run on several threads. Callers open an
 * entry with begin, grow its total with addWork, and advance it with stepDone or set. stepDone
 * removes the entry once done reaches total, while entries driven by set stay until end. The
 * render side polls current, which picks the highest-priority entry past its grace period and
 * freezes it into a Snapshot, also kept for last. The mutators are synchronized on the class, so
 * their read-modify-writes on done and total run one at a time; readers use the concurrent map and
 * volatile fields without that lock.
 */
package com.torlenor.mod.client.graphics.terrain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Progress of long-running work, keyed by name. The total size of the work need not be known up
 * front: callers add units as they discover them and report each one as it finishes.
 *
 * <p>Several pieces of work may run at once, so the overlay shows the most prominent entry that is
 * due. An entry may be declared to appear only after a grace period, so short work never shows.
 */
public final class BakeProgress {
    private BakeProgress() {}

    /** A frozen view of the most prominent bar, safe to read from the render thread. */
    public static final class Snapshot {
        public final String title;
        public final String doneTitle;
        public final String item;
        public final String note;
        /**
         * Share of the work done, at most 1, and 0 while no total is known.
         */
        public final float fraction;

        Snapshot(String title, String doneTitle, String item, String note, float fraction) {
            this.title = title;
            this.doneTitle = doneTitle;
            this.item = item;
            this.note = note;
            this.fraction = fraction;
        }
    }

    private static final class Entry {
        final String title;
        final String doneTitle;
        final String note;
        final int priority;
        /**
         * Start time for the grace period, taken when begin creates the entry.
         */
        final long startNanos = System.nanoTime();
        /**
         * Grace period in nanoseconds; current skips the entry until this much time has passed
         * since startNanos.
         */
        final long showAfterNanos;
        volatile int done;
        volatile int total;
        volatile String item = "";

        Entry(String title, String doneTitle, String note, int priority, long showAfterNanos) {
            this.title = title;
            this.doneTitle = doneTitle;
            this.note = note;
            this.priority = priority;
            this.showAfterNanos = showAfterNanos;
        }
    }

    /**
     * Open entries by key; an entry vanishes when stepDone completes it or end is called.
     */
    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private static volatile Snapshot last;

    /** Opens a progress entry with no declared total; units are added as they are discovered. */
    public static synchronized void begin(String key, String title, String doneTitle, String note,
                                          int priority, long showAfterMillis) {
        Entry entry = entries.get(key);
        // A second begin for a key already open is ignored, keeping the first title, priority,
        // grace period and counts.
        if (entry == null) {
            // Milliseconds become nanoseconds, e.g. 250 ms gives 250,000,000.
            entries.put(key, new Entry(title, doneTitle, note, priority, showAfterMillis * 1_000_000L));
        }
    }

    /** Declares additional units of work against an open entry. */
    public static synchronized void addWork(String key, int amount) {
        Entry entry = entries.get(key);
        // Calls for unknown or already finished keys are dropped.
        if (entry != null) {
            entry.total += amount;
        }
    }

    /**
     * Advances an entry by one unit and names the item just finished; the entry closes once every
     * declared unit has been done.
     */
    public static synchronized void stepDone(String key, String item) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return;
        }
        // Done never passes total; while total is still 0 the step leaves done at 0, and the check
        // below removes the entry at once.
        entry.done = Math.min(entry.total, entry.done + 1);
        if (item != null) {
            entry.item = item;
        }
        if (entry.done >= entry.total) {
            entries.remove(key);
        }
    }

    /** Records how much of the known work is finished, and what it is working on. */
    public static synchronized void set(String key, int done, int total, String item) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return;
        }
        // Unlike stepDone, set never removes the entry even when done reaches total, so the caller
        // must end it.
        entry.done = done;
        entry.total = total;
        if (item != null) {
            entry.item = item;
        }
    }

    public static void end(String key) {
        entries.remove(key);
    }

    /** True while an entry is registered under the key, whether shown yet or not. */
    public static boolean isActive(String key) {
        return entries.containsKey(key);
    }

    /** The most prominent bar that is old enough to show, or null when nothing is due yet. */
    public static Snapshot current() {
        long now = System.nanoTime();
        Entry best = null;
        for (Entry entry : entries.values()) {
            // Entries younger than their grace period are skipped; nanoTime values are compared by
            // subtraction, as that clock requires.
            if (now - entry.startNanos < entry.showAfterNanos) {
                continue;
            }
            // Strict comparison keeps the first entry met among equal priorities, and the map's
            // iteration order decides which that is.
            if (best == null || entry.priority > best.priority) {
                best = entry;
            }
        }
        if (best == null) {
            return null;
        }
        int total = best.total;
        // E.g. done 3 of total 12 gives 0.25 and item "chunk - 3 of 12"; an empty item gives just
        // "3 of 12".
        float fraction = total > 0 ? Math.min(1f, best.done / (float) total) : 0f;
        String item = best.item;
        if (total > 0) {
            item = (item == null || item.isEmpty() ? "" : item + " - ") + best.done + " of " + total;
        }
        Snapshot snapshot = new Snapshot(best.title, best.doneTitle, item, best.note, fraction);
        // Recorded for last(), so other code can reread the same bar without rescanning.
        last = snapshot;
        return snapshot;
    }

    /** The last snapshot returned by {@link #current()}. */
    public static Snapshot last() {
        return last;
    }
}
