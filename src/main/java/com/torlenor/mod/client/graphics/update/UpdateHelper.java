/*
 * Runs as its own process while the game is closed: main may wait for the given process id to end,
 * then either installs a staged release or restores the backup jar, and always ends by starting
 * the game from the recorded relaunch file. install checks the staged manifest's signature and
 * hashes before changing anything. It then swaps the jar through waitAndMove, so the old jar
 * becomes the backup, merges the shipped properties and writes the pending record. rollback relies
 * on the jar backup and on the properties backup that mergeProperties leaves behind, and it writes
 * the skip file.
 */
package com.torlenor.mod.client.graphics.update;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Performs an update while the game is closed, then starts the game again.
 *
 * <p>{@code install} swaps the jar, merges the shipped properties into the
 * player's file and keeps the previous files as backup. {@code rollback} undoes
 * the last update and marks the version to be skipped. Both finish with the
 * relaunch recorded in the game directory.
 */
public final class UpdateHelper {

  /** How long to wait for the game to let go of its jar files. */
  private static final long UNLOCK_TIMEOUT_MS = 120_000L;
  /** An active {@code key=value} or {@code key:value} line. */
  private static final Pattern ACTIVE_KEY =
      Pattern.compile("^\\s*([A-Za-z0-9_.\\-]+)\\s*[=:].*$");
  /** A commented-out setting such as {@code # hudSize=3}, which is not active. */
  private static final Pattern COMMENTED_KEY =
      Pattern.compile("^\\s*[#!]\\s*([A-Za-z0-9_.\\-]+)\\s*=.*$");

  /**
   * All paths are resolved once from the game directory. Each backup sits next to the file it
   * protects, so rollback finds it exactly where install left it.
   */
  private final File base;
  private final File modDir;
  private final File jar;
  private final File backup;
  private final File properties;
  private final File propertiesBackup;
  private final File updateDir;

  private UpdateHelper(File base) {
    this.base = base;
    this.modDir = new File(base, AutoUpdate.MOD_DIR.getPath());
    this.jar = new File(modDir, UpdateManifest.JAR_NAME);
    this.backup = new File(modDir, UpdateManifest.JAR_NAME + ".bak");
    this.properties = new File(base, AutoUpdate.PROPERTIES.getPath());
    this.propertiesBackup = new File(properties.getPath() + ".bak");
    this.updateDir = new File(base, AutoUpdate.UPDATE_DIR.getPath());
  }

  public static void main(String[] args) {
    // A usage error exits with status 2 before any file is touched and without relaunching.
    if (args.length != 3 && args.length != 4) {
      log("usage: UpdateHelper install|rollback <wurm dir> <version> [game pid]");
      System.exit(2);
    }
    // The directory is made absolute because every derived path, and the relaunched game's working
    // directory, must not depend on where this helper was started.
    UpdateHelper helper = new UpdateHelper(new File(args[1]).getAbsoluteFile());
    if (args.length == 4) {
      // The wait comes before either mode so that, where it is effective, the game no longer holds
      // the jar when the moves begin.
      waitForExit(args[3]);
    }
    try {
      if ("install".equals(args[0])) {
        helper.install(args[2]);
      } else if ("rollback".equals(args[0])) {
        helper.rollback(args[2]);
      } else {
        throw new IOException("unknown mode " + args[0]);
      }
    } catch (Throwable t) {
      // Whatever went wrong, the game still has to come back.
      log("FAILED: " + t);
      // The stack trace goes to standard output, the same stream as log, so it ends up wherever
      // this process's output is captured.
      t.printStackTrace(System.out);
    }
    helper.relaunch();
    // The exit status is 0 even after a failed install or rollback; the failure shows only in the
    // log.
    System.exit(0);
  }


  private void install(String version) throws IOException {
    log("installing " + version);
    File staging = new File(base, AutoUpdate.STAGING.getPath());
    File stagedJar = new File(staging, UpdateManifest.JAR_NAME);
    File stagedProps = new File(staging, UpdateManifest.PROPERTIES_NAME);

    // Checking the signature with the key from loadKey before any file moves means that a rejected
    // manifest throws straight back to main, which relaunches with the installed jar untouched.
    UpdateManifest manifest = UpdateManifest.verifyAndParse(
        Files.readAllBytes(new File(staging, UpdateManifest.MANIFEST_NAME).toPath()),
        Files.readAllBytes(new File(staging, UpdateManifest.SIGNATURE_NAME).toPath()),
        UpdateManifest.loadKey());
    // A staging directory left over from another release cannot be installed under this version's
    // name.
    if (!manifest.version.equals(version)) {
      throw new IOException("staged manifest is for " + manifest.version);
    }
    // The staged files are hashed again because they sat on disk between the download and this
    // run.
    manifest.checkFile(stagedJar, manifest.jarSize, manifest.jarSha256);
    manifest.checkFile(stagedProps, manifest.propertiesSize, manifest.propertiesSha256);

    // The previous version is used only for the log and the pending record, so unreadable build
    // info leaves "unknown" and does not stop the install.
    String previous = "unknown";
    try {
      previous = AutoUpdate.readBuildInfo(jar)[0];
    } catch (IOException e) {
      log("could not read the installed version: " + e);
    }

    // Swap the jar: the old one becomes the backup, the new one the jar.
    waitAndMove(jar, backup);
    try {
      // Copy next to the target first so the final move cannot come up short.
      File tmp = new File(jar.getPath() + ".tmp");
      Files.copy(stagedJar.toPath(), tmp.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      AutoUpdate.moveReplacing(tmp, jar);
      // The installed jar is hashed once more; a mismatch falls into the catch, which moves the
      // backup back over it.
      manifest.checkFile(jar, manifest.jarSize, manifest.jarSha256);
    } catch (IOException e) {
      log("jar swap failed, restoring the previous jar: " + e);
      AutoUpdate.moveReplacing(backup, jar);
      throw e;
    }
    log("jar " + previous + " -> " + version + " installed");

    // A properties backup from an earlier update must not be restored by a
    // rollback of this one.
    AutoUpdate.deleteQuietly(propertiesBackup);
    try {
      mergeProperties(stagedProps, version);
    } catch (IOException e) {
      // The update does not fail on the properties.
      log("properties merge failed, keeping the existing file: " + e);
    }

    // The pending record is written only after the jar is in place, so a failed swap leaves none
    // behind. Attempts starts at 0.
    Properties pending = new Properties();
    pending.setProperty("version", version);
    pending.setProperty("previous", previous);
    pending.setProperty("attempts", "0");
    AutoUpdate.store(pending, new File(base, AutoUpdate.PENDING.getPath()));
    // Staging is removed last, so any earlier exception leaves it on disk.
    AutoUpdate.deleteTree(staging);
    log("done");
  }


  private void rollback(String version) throws IOException {
    log("rolling back " + version);
    // The backup is checked before the current jar is moved, so a missing backup never leaves the
    // mod without a jar.
    if (!backup.isFile()) {
      throw new IOException("no backup jar to roll back to");
    }
    File failed = new File(modDir, UpdateManifest.JAR_NAME + ".failed");
    // The current jar is set aside under ".failed" rather than deleted, so that it can be put back
    // if restoring the backup fails.
    waitAndMove(jar, failed);
    try {
      AutoUpdate.moveReplacing(backup, jar);
    } catch (IOException e) {
      AutoUpdate.moveReplacing(failed, jar);
      throw e;
    }
    // The new properties may hold settings the old jar does not know yet, so
    // the pre-update file goes back as well.
    if (propertiesBackup.isFile()) {
      // The backup exists only if the last install's merge rewrote the file; otherwise the current
      // file stays.
      Files.copy(propertiesBackup.toPath(), properties.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    // Remember the version so the same release is not installed again.
    Files.write(new File(base, AutoUpdate.SKIP.getPath()).toPath(),
        version.getBytes(StandardCharsets.UTF_8));
    AutoUpdate.deleteQuietly(new File(base, AutoUpdate.PENDING.getPath()));
    log("rolled back, " + version + " will be skipped until a newer release");
  }


  /**
   * Waits for the game process to exit, at most for the unlock timeout. On
   * Windows the call returns at once and the file moves wait instead.
   */
  static void waitForExit(String pid) {
    // A missing, non-numeric or "0" process id returns at once, as does Windows.
    if (pid == null || !pid.matches("\\d+") || "0".equals(pid)
        || AutoUpdate.isWindows()) {
      return;
    }
    long deadline = System.currentTimeMillis() + UNLOCK_TIMEOUT_MS;
    File proc = new File("/proc/" + pid);
    // No /proc on this kernel (macOS): ask the platform instead.
    boolean useProc = new File("/proc/self").exists();
    while (System.currentTimeMillis() < deadline) {
      boolean alive;
      if (useProc) {
        // With /proc, the process counts as alive for as long as its /proc directory exists.
        alive = proc.exists();
      } else {
        try {
          // "kill -0" sends no signal and exits with 0 only if the process exists. If the command
          // cannot be run, the helper stops waiting instead of spinning until the deadline.
          alive = new ProcessBuilder("kill", "-0", pid)
              .redirectErrorStream(true).start().waitFor() == 0;
        } catch (Exception e) {
          log("cannot check whether the game exited: " + e);
          return;
        }
      }
      if (!alive) {
        log("game process " + pid + " exited");
        return;
      }
      try {
        // Polling every 300 ms gives at most about 400 checks within the 120 s timeout.
        Thread.sleep(300L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    // Timing out is not an error, because the file moves retry on their own.
    log("game process " + pid + " still running after "
        + (UNLOCK_TIMEOUT_MS / 1000) + " s, continuing anyway");
  }

  /** Retries the move until the game has released the file or the timeout passes. */
  private void waitAndMove(File from, File to) throws IOException {
    long deadline = System.currentTimeMillis() + UNLOCK_TIMEOUT_MS;
    IOException last = null;
    // Each failed move is remembered, and the last one becomes the cause of the final exception.
    // An interrupt ends the retries early and leads to the same exception.
    while (System.currentTimeMillis() < deadline) {
      try {
        Files.move(from.toPath(), to.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        return;
      } catch (IOException e) {
        last = e;
      }
      try {
        Thread.sleep(300L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    throw new IOException("the game did not release " + from.getName()
        + " in time", last);
  }


  /**
   * Keeps every setting the player has, adds the settings the update brought
   * and marks them. Comments, blank lines and order of the existing file are
   * untouched, which is why the file is merged line by line instead of being
   * loaded and rewritten.
   */
  private void mergeProperties(File reference, String version) throws IOException {
    // ISO-8859-1 maps every byte to one char and back, so the read and the write keep every byte
    // of both files unchanged. It is also the encoding that java.util.Properties uses for streams.
    String ref = new String(Files.readAllBytes(reference.toPath()),
        StandardCharsets.ISO_8859_1);
    if (!properties.isFile()) {
      // Nothing to merge into - the shipped file is the player's file now.
      Files.copy(reference.toPath(), properties.toPath());
      log("properties file was missing, installed the release defaults");
      return;
    }
    String user = new String(Files.readAllBytes(properties.toPath()),
        StandardCharsets.ISO_8859_1);
    String merged = merge(user, ref, version);
    if (merged == null) {
      log("properties already contain every setting");
      return;
    }
    // The backup is taken only just before the rewrite. The new content goes to a ".tmp" file that
    // then replaces the original, so an interrupted write leaves the original intact.
    Files.copy(properties.toPath(), propertiesBackup.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    File tmp = new File(properties.getPath() + ".tmp");
    Files.write(tmp.toPath(), merged.getBytes(StandardCharsets.ISO_8859_1));
    AutoUpdate.moveReplacing(tmp, properties);
    log("properties merged, backup at " + propertiesBackup.getName());
  }

  /** The merged file, or {@code null} when there is nothing to add. */
  static String merge(String user, String reference, String version) {
    // A single CRLF anywhere in the player's file makes the whole appended block use CRLF.
    String nl = user.contains("\r\n") ? "\r\n" : "\n";
    Set<String> present = new HashSet<String>();
    for (String line : user.split("\r?\n", -1)) {
      Matcher m = ACTIVE_KEY.matcher(line);
      // Only keys of active lines are collected; for example "  hudSize : 3" records hudSize.
      // COMMENTED_KEY accepts only "=", so "# hudSize: 3" does not count as present.
      if (m.matches() && !line.trim().startsWith("#")
          && !line.trim().startsWith("!")) {
        present.add(m.group(1));
      }
      // A commented-out setting counts as present and is not added again.
      Matcher commented = COMMENTED_KEY.matcher(line);
      if (commented.matches()) {
        present.add(commented.group(1));
      }
    }
    // Comments directly above a new key are carried along with it; a blank
    // line drops the comments collected so far.
    List<String> added = new ArrayList<String>();
    List<String> pendingComments = new ArrayList<String>();
    for (String line : reference.split("\r?\n", -1)) {
      String t = line.trim();
      if (t.isEmpty()) {
        pendingComments.clear();
      } else if (t.startsWith("#") || t.startsWith("!")) {
        pendingComments.add(line);
      } else {
        Matcher m = ACTIVE_KEY.matcher(line);
        // present.add returns false both for keys the player already has and for a key repeated in
        // the reference, so each key is appended at most once. With a player file holding hudSize
        // and a reference of "# size", "hudSize=3", "", "foo=1", only "foo=1" is added.
        if (m.matches() && present.add(m.group(1))) {
          // A blank line separates each added group from the one before it.
          if (!added.isEmpty()) {
            added.add("");
          }
          added.addAll(pendingComments);
          added.add(line);
        }
        // Comments above a key that is skipped are dropped too. So is any non-blank reference line
        // that is not a comment and does not match ACTIVE_KEY.
        pendingComments.clear();
      }
    }
    if (added.isEmpty()) {
      return null;
    }
    StringBuilder sb = new StringBuilder(user);
    // This ends the player's last line first. For example, "a=1" becomes "a=1", a blank line, the
    // header, then "foo=1", each followed by the line ending.
    if (!user.isEmpty() && !user.endsWith("\n")) {
      sb.append(nl);
    }
    sb.append(nl).append("# Added by SkloGraphics update ").append(version)
        .append(" (")
        .append(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()))
        .append(')').append(nl);
    for (String l : added) {
      sb.append(l).append(nl);
    }
    return sb.toString();
  }


  /**
   * Starts the game with the recorded start command. When the recorded
   * executable is missing or not executable, the game is started through Steam.
   */
  private void relaunch() {
    try {
      Thread.sleep(1000L);
      // The relaunch file's first line is the mode, "exe" or "java", and every later line is one
      // argument of the command. A missing file throws into the catch.
      List<String> spec = Files.readAllLines(
          new File(base, AutoUpdate.RELAUNCH.getPath()).toPath(),
          StandardCharsets.UTF_8);
      List<String> cmd = new ArrayList<String>();
      for (int i = 1; i < spec.size(); i++) {
        cmd.add(spec.get(i));
      }
      String mode = spec.isEmpty() ? "" : spec.get(0);
      // Only the "exe" mode falls back to the platform's URL opener. A "java" spec with no command
      // lines reaches pb.start with an empty list, which throws and ends in the dialog.
      if ("exe".equals(mode)
          && (cmd.isEmpty() || !new File(cmd.get(0)).isFile()
              || !new File(cmd.get(0)).canExecute())) {
        cmd.clear();
        if (AutoUpdate.isWindows()) {
          cmd.add("cmd");
          cmd.add("/c");
          cmd.add("start");
          // "start" takes its first quoted argument as a window title, so the empty title keeps
          // the URL from being taken as one.
          cmd.add("\"\"");
        } else {
          cmd.add(AutoUpdate.isMac() ? "open" : "xdg-open");
        }
        cmd.add("steam://rungameid/366220");
      } else if (!"exe".equals(mode) && !"java".equals(mode)) {
        throw new IOException("unknown relaunch mode " + mode);
      }
      ProcessBuilder pb = new ProcessBuilder(cmd);
      // The game starts with the game directory as its working directory, the same directory the
      // relaunch file was read from.
      pb.directory(base);
      // The started process's output is discarded.
      File nul = new File(AutoUpdate.isWindows() ? "NUL" : "/dev/null");
      pb.redirectErrorStream(true);
      // Standard error is merged into standard output, which is appended to the null device, so
      // nothing of the started process is read or kept.
      pb.redirectOutput(ProcessBuilder.Redirect.appendTo(nul));
      pb.start();
      log("relaunched: " + cmd.get(0));
    } catch (Throwable t) {
      log("relaunch failed: " + t);
      // Any failure, including a missing or unknown relaunch spec, ends with the player being
      // asked to start the game by hand.
      showManualStart();
    }
  }

  /** Best effort; asks the player to start the game by hand. */
  private static void showManualStart() {
    try {
      JOptionPane.showMessageDialog(null,
          "The SkloGraphics update is installed.\n"
              + "Please start Wurm Unlimited again.",
          "SkloGraphics", JOptionPane.INFORMATION_MESSAGE);
    } catch (Throwable ignored) {
      // No GUI available.
    }
  }


  private static void log(String s) {
    // Every line is timestamped and flushed at once, so the log is complete even when System.exit
    // follows right after.
    System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        .format(new Date()) + " UpdateHelper: " + s);
    System.out.flush();
  }
}
