/*
 * Keeps the InitialHeap and MaxHeapSize entries of the [Memory] section of LaunchConfig.ini at or
 * above fixed floors of 1024 MB and 4096 MB. ensure() either creates the file or reads it into
 * lines, lets apply() update each key in place, and writes the result back through a temporary
 * file. Line endings and the trailing newline style of the file are kept. showRestartNotice() is
 * meant to follow ensure() and GPU changes: it tells the player and exits the process, because
 * these settings are only read when the game starts.
 */
package com.torlenor.mod.client.graphics.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Raises the game's configured heap floor in LaunchConfig.ini so every launch
 * starts with enough room.
 */
public class LaunchConfigMemory {

    /**
     * Creates the file with the floor when it is missing, and raises existing
     * values below it. Returns true when it wrote something; the new settings
     * take effect at the next launch.
     */
    public static boolean ensure() {
        File f = new File("LaunchConfig.ini");
        try {
            // A missing file is written in full with both floors, and the parsing below is
            // skipped.
            if (!f.exists()) {
                String nl = System.lineSeparator();
                String text = "[Memory]" + nl
                        + "InitialHeap=" + MIN_INITIAL_MB + "m" + nl
                        + "MaxHeapSize=" + MIN_MAX_MB + "m" + nl;
                Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
                logger.info("LaunchConfigMemory: created " + f.getAbsolutePath());
                return true;
            }
            byte[] raw = Files.readAllBytes(f.toPath());
            String text = new String(raw, StandardCharsets.UTF_8);
            // Reuses the file's own line ending: CRLF if present, else LF, else the platform
            // default for a single-line file.
            String nl = text.contains("\r\n") ? "\r\n" : (text.contains("\n") ? "\n" : System.lineSeparator());
            // split with -1 keeps a final empty element after a trailing newline; it is dropped
            // here because the rewrite adds a newline after every line.
            boolean trailingNl = text.endsWith("\n");
            List<String> lines = new ArrayList<>();
            for (String l : text.split("\r?\n", -1)) {
                lines.add(l);
            }
            if (trailingNl) {
                lines.remove(lines.size() - 1);
            }
            boolean changed = false;
            // Both keys are always processed, and the non-short-circuit OR records a change by
            // either one.
            changed |= apply(lines, "InitialHeap", MIN_INITIAL_MB);
            changed |= apply(lines, "MaxHeapSize", MIN_MAX_MB);
            if (!changed) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            for (String l : lines) {
                sb.append(l).append(nl);
            }
            // Write to a temporary file, then move it over the original.
            File tmp = new File(f.getPath() + ".tmp");
            // Readers never see a half-written LaunchConfig.ini, because the new contents go to a
            // temporary file first.
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                // Falls back to a plain replace when the file system rejects an atomic move.
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            logger.info("LaunchConfigMemory: raised heap settings in " + f.getAbsolutePath()
                    + " (takes effect next launch)");
            return true;
        } catch (IOException | RuntimeException e) {
            logger.warning("LaunchConfigMemory: could not update " + f.getAbsolutePath() + ": " + e);
            return false;
        }
    }

    /**
     * Explains an automatic change to the player and ends the process, so the
     * settings apply on the next launch.
     */
    public static void showRestartNotice(boolean memory, boolean gpu) {
        // Nothing changed, so there is neither a dialog nor an exit.
        if (!memory && !gpu) {
            return;
        }
        try {
            List<String> lines = new ArrayList<>();
            // The memory flag picks the heading, because the memory settings are updated when the
            // file is first created.
            lines.add(memory ? "SkloGraphics was successfully installed."
                             : "SkloGraphics updated your game settings.");
            lines.add(" ");
            if (memory) {
                lines.add("The game's memory settings were updated.");
            }
            if (gpu) {
                lines.add("Wurm Unlimited will now run on your dedicated graphics card.");
            }
            lines.add("Please restart the game now - it will close after you press OK.");
            JOptionPane pane = new JOptionPane(lines.toArray(new String[0]),
                    JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = pane.createDialog(null, "SkloGraphics");
            dialog.setAlwaysOnTop(true);
            // The dialog is modal and blocks here until the player presses OK or closes it.
            dialog.setVisible(true);
            dialog.dispose();
        } catch (Throwable t) {
            // If the dialog cannot be shown, for example without a display, the method returns and
            // the game keeps running rather than exiting silently.
            logger.warning("LaunchConfigMemory: could not show restart notice: " + t);
            return;
        }
        logger.info("LaunchConfigMemory: closing game so the new settings apply on restart");
        // Exit status 0 ends the JVM even with other threads alive.
        System.exit(0);
    }

    /**
     * Ensures key in the first [Memory] section is at least minMb, appending the section or
     * inserting the key if needed; returns true when lines was changed.
     */
    private static boolean apply(List<String> lines, String key, long minMb) {
        String wanted = key + "=" + minMb + "m";
        int memStart = -1;
        int memEnd = lines.size();
        // memStart is the first [Memory] header; memEnd is the next section header, or the end of
        // the list when none follows.
        for (int i = 0; i < lines.size(); i++) {
            Matcher s = SECTION.matcher(lines.get(i));
            if (s.matches()) {
                if (memStart < 0) {
                    if (s.group(1).trim().equalsIgnoreCase("Memory")) {
                        memStart = i;
                    }
                } else {
                    memEnd = i;
                    break;
                }
            }
        }
        // Without a section, one is appended at the end; the second call then finds that section
        // and adds its key below it.
        if (memStart < 0) {
            lines.add("[Memory]");
            lines.add(wanted);
            return true;
        }
        for (int i = memStart + 1; i < memEnd; i++) {
            Matcher k = KEY.matcher(lines.get(i));
            // Comparisons ignore case and surrounding spaces in the key name; only the first
            // matching entry is considered.
            if (k.matches() && k.group(1).trim().equalsIgnoreCase(key)) {
                // For example "512m" gives 512, below 1024, so the line is replaced by
                // "InitialHeap=1024m"; "2g" gives 2048 and is kept.
                long mb = toMb(k.group(2).trim());
                if (mb >= minMb) {
                    return false;
                }
                // Replacing the whole line drops any spacing or comment the original line had.
                lines.set(i, wanted);
                return true;
            }
        }
        // Insert after the last non-empty line of the section.
        int at = memEnd;
        // Steps back over trailing blank lines so the new key stays inside the section's block and
        // the blank separator stays before the next header.
        while (at > memStart + 1 && lines.get(at - 1).trim().isEmpty()) {
            at--;
        }
        lines.add(at, wanted);
        return true;
    }

    /**
     * Converts a JVM-style size to megabytes, truncating; anything unparseable gives 0, which is
     * below both floors, so that entry gets replaced.
     */
    private static long toMb(String v) {
        Matcher m = SIZE.matcher(v);
        if (!m.matches()) {
            return 0;
        }
        long n;
        try {
            n = Long.parseLong(m.group(1));
            switch (m.group(2).toLowerCase(Locale.ROOT)) {
                case "g":
                    return n * 1024;
                case "m":
                    return n;
                case "k":
                    return n / 1024;
                default:
                    // No unit means bytes: "4294967296" gives 4096.
                    return n / (1024 * 1024);
            }
        } catch (NumberFormatException e) {
            // Digits too long for a long end up here and count as 0.
            return 0;
        }
    }

    public LaunchConfigMemory() {
    }

    private static final long MIN_INITIAL_MB = 1024;
    private static final long MIN_MAX_MB = 4096;
    private static final Logger logger = Logger.getLogger(LaunchConfigMemory.class.getName());
    /**
     * Accepts forms like "1024m", "2 G" or "4096MB"; decimals such as "1.5g" do not match.
     */
    private static final Pattern SIZE = Pattern.compile("^(\\d+)\\s*([kmg]?)b?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern SECTION = Pattern.compile("^\\s*\\[(.*?)]\\s*$");
    /**
     * The key must start with a character other than '=', ';', '#' or whitespace, so comment lines
     * starting with ';' or '#' are never taken for keys.
     */
    private static final Pattern KEY = Pattern.compile("^\\s*([^=;#\\s][^=]*?)\\s*=(.*)$");

}
