/*
 * Reads the mod's own resources, the files packed into its jar beside the classes, through the
 * class loader that loaded the mod. readText returns a whole text resource, or null when it is
 * absent or unreadable, so callers decide what a missing resource means. readAll reads a stream
 * to its end and leaves closing it to the caller.
 */
package com.torlenor.mod.client.graphics.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Access to resources bundled with the mod, such as {@code shaders/...} sources and
 * {@code patreon/public-key.pem}. Paths are relative to the jar root.
 */
public final class ModResources {

    private static final Logger logger = Logger.getLogger(ModResources.class.getName());

    private ModResources() {
    }

    /** Reads the rest of the stream into a byte array. The stream stays open. */
    public static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * The UTF-8 text of a bundled resource, or null when there is no such resource or it cannot
     * be read. A leading "/" is allowed; a byte order mark is dropped.
     */
    public static String readText(String resourcePath) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            return null;
        }
        // Class loaders name resources without the leading slash.
        String path = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        ClassLoader loader = ModResources.class.getClassLoader();
        try (InputStream in = loader != null ? loader.getResourceAsStream(path)
                : ClassLoader.getSystemResourceAsStream(path)) {
            if (in == null) {
                logger.fine("ModResources: no resource " + path);
                return null;
            }
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (IOException | RuntimeException e) {
            logger.warning("ModResources: could not read " + path + ": " + e);
            return null;
        }
    }
}
