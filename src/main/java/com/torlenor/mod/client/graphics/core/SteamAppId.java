/*
 * Writes a steam_appid.txt holding APP_ID when the file is missing and leaves any existing file
 * untouched.
 */
package com.torlenor.mod.client.graphics.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

/**
 * Ensures steam_appid.txt exists in the working directory.
 */
public class SteamAppId {

  private static final Logger logger = Logger.getLogger(SteamAppId.class.getName());

  private static final String APP_ID = "YOUR_STEAM_APP_ID";

  /**
   * Creates the file if it is not already there. An existing one is trusted and left alone.
   */
  public static void ensure() {
    // A relative path, so it resolves against the working directory the client was started in.
    File f = new File("steam_appid.txt");
    try {
      if (f.exists()) {
        return;
      }
      // Written as ASCII with no trailing newline. An I/O or runtime failure is only logged, so
      // startup carries on without the file.
      Files.write(f.toPath(), APP_ID.getBytes(StandardCharsets.US_ASCII));
      logger.info("SteamAppId: created " + f.getAbsolutePath());
    } catch (IOException | RuntimeException e) {
      logger.warning("SteamAppId: could not create " + f.getAbsolutePath() + ": " + e);
    }
  }
}
