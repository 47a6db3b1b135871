/*
 * Wraps job execution and completion callbacks so a Throwable from either is caught and logged and
 * does not end the worker thread. report() builds a signature from the failing object's class, the
 * exception class and the top stack frame, and counts repeats per signature in a concurrent map,
 * so many threads can report at once. The first failure of a signature is logged with its full
 * stack trace; later ones only produce warnings at set counts. Failures from terrain texture jobs
 * are also passed to TerrainBakeBudget on every occurrence.
 */
package com.torlenor.mod.client.graphics.core;

import com.torlenor.mod.client.graphics.terrain.TerrainBakeBudget;
import com.torrodex.client.job.Job;
import com.torrodex.client.job.JobCompletionCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a job so a thrown exception cannot kill the pooled thread that executes it.
 * The catch-all swallows the failure, logs each failure signature once in full,
 * warns again at the 10th and every 1000th repeat, and reports failing terrain
 * texture jobs to TerrainBakeBudget.
 */
public final class JobGuard {
    private JobGuard() {
    }

    private static final Logger logger = Logger.getLogger(JobGuard.class.getName());

    /** Failure counters per signature, to log first occurrences. */
    private static final ConcurrentHashMap<String, AtomicLong> failures = new ConcurrentHashMap<>();

    /** Executes one job and reports thrown exceptions instead of dying. */
    public static void run(Job job, Object arg) {
        try {
            job.execute(arg);
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            report(job, t);
        }
    }

    /** Runs a completion callback with the same protection as the job itself. */
    public static void complete(JobCompletionCallback callback, int token) {
        try {
            callback.onJobComplete(token);
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            report(callback, t);
        }
    }

    private static void report(Object source, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        String where = trace.length > 0 ? trace[0].toString() : "?";
        // For example "…TerrainTexture|java.lang.NullPointerException|<top frame>"; the same bug
        // thrown from the same line always maps to one counter.
        String key = (source == null ? "null" : source.getClass().getName())
                + "|" + t.getClass().getName() + "|" + where;
        // Matched by class name string and counted on every failure, not only the first one.
        if (source != null && source.getClass().getName()
                .equals("com.torrodex.client.renderer.terrain.TerrainTexture")) {
            TerrainBakeBudget.onTerrainJobFailure();
        }
        // computeIfAbsent and the atomic increment let concurrent threads share one counter per
        // signature without losing counts.
        AtomicLong counter = failures.computeIfAbsent(key, k -> new AtomicLong());
        long n = counter.incrementAndGet();
        // Only the first occurrence pays for formatting a full stack trace.
        if (n == 1) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            logger.log(Level.SEVERE, "JobGuard: job " + key + " threw on " + Thread.currentThread().getName()
                    + ", skipped this run instead of killing the job thread:\n" + sw);
        } else if (n == 10 || n % 1000 == 0) {
            logger.warning("JobGuard: job " + key + " has now failed " + n + " times");
        }
    }
}
