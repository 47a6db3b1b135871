/*
 * Keeps the set of character names that have the heavy effects switched off, stored as one name
 * per line in a text file under mods/skloGraphics. Names are normalised with key(), so lookups
 * ignore case and surrounding spaces. The set is loaded lazily from the file on first use, and
 * set() rewrites the whole file only when membership actually changes. Public methods are
 * synchronized on the class, and names() and save() run only inside them.
 */
package com.torlenor.mod.client.graphics.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Characters that play with the heavy effects off: one name per line,
 * compared case-insensitively.
 */
public final class GraphicsOffList {
    private GraphicsOffList() {
    }

    private static final Logger logger = Logger.getLogger(GraphicsOffList.class.getName());
    private static final File FILE = new File("mods/skloGraphics/enhanced-graphics-off.txt");

    /**
     * Null until the first access, then the in-memory copy that every later call uses; the file is
     * not read again.
     */
    private static TreeSet<String> names;

    /** Set when the file exists but could not be read, so save() keeps its contents. */
    private static boolean readFailed;

    /**
     * A null name is never listed.
     */
    public static synchronized boolean contains(String name) {
        return name != null && names().contains(key(name));
    }

    /** Adds or removes a name and rewrites the file. */
    public static synchronized void set(String name, boolean off) {
        // Blank names, such as "   ", which normalise to an empty key, are ignored.
        if (name == null || key(name).isEmpty()) {
            return;
        }
        // add and remove report whether the set changed, so adding a name that is already listed
        // or removing an absent one skips the write.
        boolean changed = off ? names().add(key(name)) : names().remove(key(name));
        if (changed) {
            save();
        }
    }

    /** Names currently on the list, for console feedback. */
    public static synchronized String describe() {
        return names().isEmpty() ? "none" : String.join(", ", names());
    }

    private static String key(String name) {
        // For example "  Alice " and "ALICE" both become "alice".
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Blank lines are skipped; a missing file leaves the list empty.
     */
    private static TreeSet<String> names() {
        if (names == null) {
            names = new TreeSet<>();
            if (FILE.isFile()) {
                try {
                    for (String line : Files.readAllLines(FILE.toPath(), StandardCharsets.UTF_8)) {
                        if (!line.trim().isEmpty()) {
                            names.add(key(line));
                        }
                    }
                } catch (IOException e) {
                    // A read failure is logged and the list continues with whatever was read,
                    // possibly nothing; the file is then left unwritten so its contents are kept.
                    readFailed = true;
                    logger.warning("GraphicsOff: could not read " + FILE + ": " + e);
                }
            }
        }
        return names;
    }

    private static void save() {
        if (readFailed) {
            logger.warning("GraphicsOff: not saving " + FILE + " because it could not be read");
            return;
        }
        try {
            File dir = FILE.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // TreeSet iteration writes the names sorted and lowercase, replacing the file's
            // previous contents.
            Files.write(FILE.toPath(), new ArrayList<>(names), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warning("GraphicsOff: could not save " + FILE + ": " + e);
        }
    }
}
