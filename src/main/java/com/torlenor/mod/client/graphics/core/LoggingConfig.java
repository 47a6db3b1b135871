/*
 * Writes a default logging.properties next to the game when none exists, and for that first run
 * adds a client.log file handler to the root logger. ensureExists() returns early when the file
 * already exists or cannot be written, and also skips the session handler when a java.util.logging
 * configuration file was named for this run.
 */
package com.torlenor.mod.client.graphics.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Creates a default logging.properties when it is missing.
 *
 * The file only takes effect on the next start, so when no
 * java.util.logging configuration file was given for this run, a FileHandler
 * writing client.log is added to the root logger for the current session.
 * An existing logging.properties is left untouched.
 */
public final class LoggingConfig {

    private static final String DEFAULT_CONFIG = "handlers=java.util.logging.FileHandler,java.util.logging.ConsoleHandler\n"
            + "\"\".level=INFO\n"
            + "\n"
            + "java.util.logging.FileHandler.pattern = client.log\n"
            + "java.util.logging.FileHandler.level = FINEST\n"
            + "java.util.logging.FileHandler.count = 1\n"
            + "java.util.logging.FileHandler.formatter = java.util.logging.SimpleFormatter\n"
            + "\n"
            + "# Limit the message that are printed on the console to INFO and above.\n"
            + "java.util.logging.ConsoleHandler.level = INFO\n"
            + "java.util.logging.ConsoleHandler.formatter = java.util.logging.SimpleFormatter\n"
            + "\n"
            + "java.util.logging.SimpleFormatter.format=[%1$tr] %4$s %3$s: %5$s%n\n";

    private static final Logger logger = Logger.getLogger(LoggingConfig.class.getName());

    private LoggingConfig() {
    }

    public static void ensureExists() {
        Path path = Paths.get("logging.properties");
        // An existing file is never replaced, even if it differs from the default.
        if (Files.isRegularFile(path)) {
            return;
        }
        try {
            // ISO-8859-1 matches the encoding that java.util.Properties uses when reading a file
            // from a byte stream.
            Files.write(path, DEFAULT_CONFIG.getBytes(StandardCharsets.ISO_8859_1));
            // logging.properties is only read at start-up, so the new file
            // takes effect from the next start on.
            logger.info("Created missing " + path.toAbsolutePath() + "; takes effect on next start");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not create " + path.toAbsolutePath(), e);
            return;
        }
        // This property is the standard way LogManager is pointed at a configuration file.
        if (System.getProperty("java.util.logging.config.file") != null) {
            // A configuration file was given explicitly; it decides.
            return;
        }
        try {
            // Session handler for client.log (not appending), since the new file is not read until the next start.
            FileHandler handler = new FileHandler("client.log", 0, 1, false);
            handler.setLevel(Level.FINEST);
            handler.setFormatter(new SimpleFormatter());
            // Every logger that passes records to its parents reaches this root handler; the
            // FINEST handler level does not lower the level of any logger.
            Logger.getLogger("").addHandler(handler);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not open client.log for this session", e);
        }
    }
}
