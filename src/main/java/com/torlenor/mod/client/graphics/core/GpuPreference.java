/*
 * Registers a high-performance GPU preference for the launcher and the running JVM's executables
 * in the per-user Windows registry, then reports whether a restart is worthwhile. ensure() gathers
 * existing executables with candidates(), checks each with query(), writes missing values with reg
 * add, and only then counts display adapters with adapters(). Every registry access goes through
 * run(), which starts reg.exe as a child process, enforces a five-second limit and returns null on
 * any failure. No state is kept between calls: a later call finds the values already present and
 * returns false.
 */
package com.torlenor.mod.client.graphics.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Asks Windows to run the game and the launcher on the high-performance
 * (dedicated) GPU instead of the integrated one.
 *
 * The request lives in the per-user Windows registry
 * (HKCU\Software\Microsoft\DirectX\UserGpuPreferences) and each value is
 * written through reg.exe. It registers WurmLauncher.exe and the java.exe /
 * javaw.exe of the running JVM.
 *
 * Existing values are left alone. The list of display adapters is read from
 * HKLM, skipping software and virtual adapters, to tell whether a second card
 * is there to switch to.
 *
 * Never throws: registry access is Windows-only, bounded by timeouts, and any
 * failure is logged.
 */
public final class GpuPreference {

    /**
     * Returns true when a high-performance preference was just registered for
     * at least one executable and the machine has at least two display
     * adapters. False means nothing was registered or there is nothing to
     * switch to.
     */
    public static boolean ensure() {
        // On any other OS the registry and reg.exe are not available, so nothing is attempted.
        if (!System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT).startsWith("windows")) {
            return false;
        }
        try {
            // Set only when a value was written during this call; values that already existed do
            // not count.
            boolean applied = false;
            for (String exe : candidates()) {
                // query() returns null both when the value is absent and when reg fails, so either
                // case leads to an attempt to add the value.
                String current = query(exe);
                // An existing value is never overwritten, whatever preference it holds.
                if (current != null) {
                    logger.info("GpuPreference: " + exe + " already set to '" + current + "', left as is");
                } else if (run("reg", "add", PREF_KEY, "/v", exe, "/t", "REG_SZ",
                               "/d", HIGH_PERFORMANCE, "/f") != null) {
                    logger.info("GpuPreference: set high performance GPU for " + exe);
                    applied = true;
                } else {
                    logger.warning("GpuPreference: could not set high performance GPU for " + exe);
                }
            }
            // Without a new write there is no new setting to pick up, so the adapter list is not
            // read at all.
            if (!applied) {
                return false;
            }
            // An empty list, for example when the HKLM query fails, gives size 0 and therefore
            // false.
            List<String> adapters = adapters();
            logger.info("GpuPreference: display adapters " + adapters);
            // A restart only helps when there is a second adapter to switch to.
            return adapters.size() >= 2;
        } catch (RuntimeException e) {
            // Catches unexpected runtime failures so the method keeps its no-throw promise and
            // reports false.
            logger.warning("GpuPreference: " + e);
            return false;
        }
    }

    private GpuPreference() {
    }

    private static final Logger logger =
            Logger.getLogger(GpuPreference.class.getName());
    /** Per-user GPU preference store: value name = executable path, "GpuPreference=2;" = high performance. */
    private static final String PREF_KEY = "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences";
    /** Display class list in the registry: one DriverDesc value per adapter. */
    private static final String ADAPTER_KEY = "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Class\\"
            + "{4d36e968-e325-11ce-bfc1-08002be10318}";
    private static final String HIGH_PERFORMANCE = "GpuPreference=2;";

    /** The launcher and the game JVM executables that exist, as absolute paths. */
    private static Set<String> candidates() {
        // Insertion order keeps the launcher first in the log, and the set drops a path that
        // appears twice.
        Set<String> out = new LinkedHashSet<>();
        // Resolved against the working directory, so the launcher is only found when the process
        // starts in its folder.
        File launcher = new File("WurmLauncher.exe").getAbsoluteFile();
        if (launcher.isFile()) {
            out.add(launcher.getPath());
        }
        // With no java.home property the path becomes a relative "bin" folder, which normally
        // holds neither executable, so none are added.
        File bin = new File(System.getProperty("java.home", ""), "bin");
        for (String name : new String[] {"javaw.exe", "java.exe"}) {
            File f = new File(bin, name).getAbsoluteFile();
            if (f.isFile()) {
                out.add(f.getPath());
            }
        }
        return out;
    }

    /** Current preference string for a key, or null when absent or unreadable. */
    private static String query(String exe) {
        // reg exits non-zero when the value does not exist, which run() turns into null.
        String out = run("reg", "query", PREF_KEY, "/v", exe);
        if (out == null) {
            return null;
        }
        // A matching line looks like "    <path>    REG_SZ    GpuPreference=2;"; everything after
        // the type token is trimmed and returned, here "GpuPreference=2;".
        for (String line : out.split("\r?\n")) {
            int at = line.indexOf("REG_SZ");
            if (at >= 0) {
                return line.substring(at + "REG_SZ".length()).trim();
            }
        }
        return null;
    }

    /** DriverDesc entries of the display adapter class, excluding software and virtual adapters. */
    private static List<String> adapters() {
        List<String> out = new ArrayList<>();
        // /s searches every subkey of the class key, one per installed adapter, for a DriverDesc
        // value.
        String text = run("reg", "query", ADAPTER_KEY, "/s", "/v", "DriverDesc");
        if (text == null) {
            return out;
        }
        for (String line : text.split("\r?\n")) {
            int at = line.indexOf("REG_SZ");
            // Skips header lines naming the subkey and any line that is not a DriverDesc string
            // value.
            if (at < 0 || !line.trim().startsWith("DriverDesc")) {
                continue;
            }
            String name = line.substring(at + "REG_SZ".length()).trim();
            String lower = name.toLowerCase(Locale.ROOT);
            // Software, remote, virtual and indirect display drivers are not real GPUs to switch
            // to, and identical descriptions count once, so two adapters of the same model count
            // as one.
            if (lower.contains("basic display") || lower.contains("basic render") || lower.contains("remote")
                    || lower.contains("virtual") || lower.contains("indirect") || out.contains(name)) {
                continue;
            }
            out.add(name);
        }
        return out;
    }

    /** Runs a command, returns its output, or null on timeout, failure, or a non-zero exit code (reg query of an absent value). */
    private static String run(String... command) {
        try {
            // Merging stderr into stdout lets a single stream be drained, so the child cannot
            // block on a full error pipe.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing stdin ensures reg cannot sit waiting for console input.
            p.getOutputStream().close();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] b = new byte[4096];
            // Overall limit of five seconds for the child process, checked between polls.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (true) {
                // Reads only what is already available, so the loop never blocks in read and can
                // still reach the deadline check.
                if (in.available() > 0) {
                    int n = in.read(b);
                    if (n >= 0) {
                        buf.write(b, 0, n);
                        continue;
                    }
                }
                // Once the process has exited, the rest of its output is drained before the exit
                // code is checked.
                if (p.waitFor(20, TimeUnit.MILLISECONDS)) {
                    int n;
                    while ((n = in.read(b)) > 0) {
                        buf.write(b, 0, n);
                    }
                    // A non-zero exit code discards the output; a successful run's output is
                    // decoded with the platform default charset.
                    return p.exitValue() == 0 ? new String(buf.toByteArray(), Charset.defaultCharset()) : null;
                }
                if (System.nanoTime() > deadline) {
                    // A reg call that exceeds the limit is killed and treated as a failure.
                    p.destroyForcibly();
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
