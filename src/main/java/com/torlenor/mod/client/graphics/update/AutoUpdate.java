/*
 * The in-game auto-updater and the file and platform helpers that UpdateHelper and UpdateManifest
 * share. run is called first in init: it settles the pending record of the last install, then
 * asks the release server for its newest version, downloads and verifies a newer release into
 * STAGING, asks the player through UpdateWindow and, on yes, writes the relaunch file, starts
 * UpdateHelper as its own process and ends the game. markBooted confirms that an installed update
 * reached the game loop; a release that keeps failing to get there is rolled back by the helper.
 * The running build's version and channel come from the build info resource the build writes
 * into the jar. The release server is the system property sklographics.updateServer.
 */
package com.torlenor.mod.client.graphics.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.CodeSource;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps the mod up to date at every game start.
 *
 * <p>All paths are relative to the game directory, which is the working
 * directory of the game. The release server answers {@code latest.txt} with
 * the newest version and serves each release as
 * {@link UpdateManifest#zipName(String)}. Nothing is installed unless the
 * release verifies against the key the jar ships with and the player agrees.
 */
public final class AutoUpdate {

  private static final Logger logger = Logger.getLogger(AutoUpdate.class.getName());

  /** The mod folder, holding the jar and the mod's own files. */
  public static final File MOD_DIR = new File("mods" + File.separator + "skloGraphics");
  /** The player's settings file, beside the mod folder. */
  public static final File PROPERTIES = new File("mods" + File.separator + "skloGraphics.properties");
  /** Everything the updater keeps between starts. */
  public static final File UPDATE_DIR = new File(MOD_DIR, "update");
  /** A downloaded and verified release: jar, properties, manifest and signature. */
  public static final File STAGING = new File(UPDATE_DIR, "staging");
  /** Properties {@code version}, {@code previous} and {@code attempts} of an installed update
   * that has not reached the game loop yet. */
  public static final File PENDING = new File(UPDATE_DIR, "pending.properties");
  /** The version that was rolled back; releases up to it are not offered again. */
  public static final File SKIP = new File(UPDATE_DIR, "skip.txt");
  /** How UpdateHelper starts the game again: line 1 {@code exe} or {@code java}, then one
   * argument per line. */
  public static final File RELAUNCH = new File(UPDATE_DIR, "relaunch.txt");

  /** The one line for the chat after the next start, kept across the restart. */
  private static final File NOTICE = new File(UPDATE_DIR, "notice.txt");
  /** The copy of the mod jar that UpdateHelper runs from, so it never holds the jar it swaps. */
  private static final File HELPER_JAR = new File(UPDATE_DIR, "UpdateHelper.jar");
  /** UpdateHelper's output. */
  private static final File HELPER_LOG = new File(UPDATE_DIR, "update.log");

  /**
   * The build info the build writes into the jar: properties {@code version} and
   * {@code channel} ("release" for releases, "dev" otherwise).
   */
  static final String BUILD_INFO = "com/torlenor/mod/client/graphics/update/build.properties";

  /** The system property naming the release server, and its default. */
  static final String SERVER_PROPERTY = "sklographics.updateServer";
  static final String DEFAULT_SERVER = "https://updates.sklographics.example/";
  /** The server's answer to "which version is the newest". */
  static final String LATEST_NAME = "latest.txt";

  /** Starts of an installed update that may fail to reach the game loop before it is rolled back. */
  private static final int MAX_ATTEMPTS = 2;
  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int READ_TIMEOUT_MS = 15000;
  /** The whole version check, including the host name lookup, must finish within this. */
  private static final long CHECK_TIMEOUT_MS = 15000L;
  private static final int MAX_LATEST_BYTES = 256;

  private static String[] ownBuild;
  private static String notice;
  private static boolean booted;

  private AutoUpdate() {
  }


  /**
   * The update check at the start of the game. Never throws; on any failure the game simply
   * starts with the installed version. With {@code autoUpdate} off, the server is not asked.
   */
  public static void run(boolean autoUpdate) {
    try {
      deleteQuietly(HELPER_JAR);
      readNoticeFile();
      settlePending();
      if (!autoUpdate) {
        logger.info("AutoUpdate: autoUpdate=false, no update check");
        return;
      }
      check();
    } catch (Throwable t) {
      logger.log(Level.WARNING, "AutoUpdate: update check failed", t);
    }
  }

  /**
   * Called when the game loop starts: an installed update has booted, so its pending record is
   * settled and the player is told once.
   */
  public static void markBooted() {
    try {
      synchronized (AutoUpdate.class) {
        if (booted) {
          return;
        }
        booted = true;
      }
      if (!PENDING.isFile()) {
        return;
      }
      Properties pending = load(PENDING);
      String version = pending.getProperty("version", "");
      String previous = pending.getProperty("previous", "");
      deleteQuietly(PENDING);
      if (version.equals(version())) {
        logger.info("AutoUpdate: update " + version + " started fine");
        setNotice("SkloGraphics updated to " + version
            + (UpdateManifest.isVersion(previous) ? " (from " + previous + ")." : "."));
      }
    } catch (Throwable t) {
      logger.log(Level.WARNING, "AutoUpdate: cannot settle the pending update", t);
    }
  }

  /** The notice for the chat, or {@code null}; each notice is handed out once. */
  public static synchronized String takeNotice() {
    String text = notice;
    notice = null;
    return text;
  }

  /** The version of the running build, or "unknown" when the jar carries no build info. */
  public static String version() {
    return ownBuild()[0];
  }

  /** True unless the running build is a release. */
  public static boolean isDevBuild() {
    return !"release".equals(ownBuild()[1]);
  }

  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
  }

  public static boolean isMac() {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    return os.contains("mac") || os.contains("darwin");
  }

  /** The version ([0]) and channel ([1]) written into that jar by its build. */
  public static String[] readBuildInfo(File jar) throws IOException {
    try (ZipFile z = new ZipFile(jar)) {
      ZipEntry e = z.getEntry(BUILD_INFO);
      if (e == null) {
        throw new IOException(jar.getName() + " carries no build info");
      }
      try (InputStream in = z.getInputStream(e)) {
        return parseBuildInfo(in);
      }
    }
  }

  /** Moves a file over another, atomically where the file system can. */
  public static void moveReplacing(File from, File to) throws IOException {
    try {
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Writes the properties to a file beside the target first, then moves it over the target. */
  public static void store(Properties p, File target) throws IOException {
    File parent = target.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("cannot create " + parent);
    }
    File tmp = new File(target.getPath() + ".tmp");
    try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
      p.store(out, "SkloGraphics update record");
    }
    moveReplacing(tmp, target);
  }

  /** Deletes a file, or a directory with everything in it. Links are deleted, not followed. */
  public static void deleteTree(File dir) throws IOException {
    Path root = dir.toPath();
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path d, IOException failure) throws IOException {
        if (failure != null) {
          throw failure;
        }
        Files.delete(d);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /** Like deleteTree, but a failure is only logged. */
  public static void deleteQuietly(File f) {
    try {
      deleteTree(f);
    } catch (IOException | RuntimeException e) {
      logger.fine("AutoUpdate: cannot delete " + f + ": " + e);
    }
  }


  /** Counts the starts of an installed update and rolls it back when it keeps failing. */
  private static void settlePending() throws IOException {
    if (!PENDING.isFile()) {
      return;
    }
    Properties pending = load(PENDING);
    String version = pending.getProperty("version", "");
    if (!version.equals(version())) {
      // The running jar is not the installed update (replaced by hand, or rolled back).
      logger.info("AutoUpdate: pending update " + version + " is not the running " + version()
          + ", record dropped");
      deleteQuietly(PENDING);
      return;
    }
    int attempts;
    try {
      attempts = Integer.parseInt(pending.getProperty("attempts", "0").trim());
    } catch (NumberFormatException e) {
      attempts = 0;
    }
    pending.setProperty("attempts", Integer.toString(attempts + 1));
    store(pending, PENDING);
    if (attempts < MAX_ATTEMPTS) {
      logger.info("AutoUpdate: update " + version + " start " + (attempts + 1));
      return;
    }
    if (attempts > MAX_ATTEMPTS) {
      // The rollback was started and the same version came back: leave it as it is.
      logger.warning("AutoUpdate: update " + version + " could not be rolled back, keeping it");
      deleteQuietly(PENDING);
      setNotice("SkloGraphics " + version + " failed to start before, and the previous version"
          + " could not be restored. See " + HELPER_LOG.getPath() + ".");
      return;
    }
    logger.warning("AutoUpdate: update " + version + " failed to start " + attempts
        + " times, rolling back");
    UpdateWindow window = UpdateWindow.open("Version " + version + " did not start");
    status(window, "Restoring the previous SkloGraphics - the game restarts by itself", 1f);
    String previous = pending.getProperty("previous", "");
    writeNoticeFile("SkloGraphics " + version + " did not start and was rolled back"
        + (UpdateManifest.isVersion(previous) ? " to " + previous : "")
        + ". It is skipped until a newer release.");
    try {
      startHelper("rollback", version);
    } catch (IOException e) {
      logger.log(Level.WARNING, "AutoUpdate: cannot start the rollback", e);
      deleteQuietly(NOTICE);
      error(window, "Could not restore the previous version: " + e.getMessage());
      closeAfter(window, 4000);
      return;
    }
    exitForHelper();
  }

  /** Asks the server, stages a newer release and installs it when the player agrees. */
  private static void check() {
    String own = version();
    if (!UpdateManifest.isVersion(own)) {
      logger.info("AutoUpdate: this build carries no version, no update check");
      return;
    }
    if (PENDING.isFile()) {
      logger.info("AutoUpdate: the installed update has not started yet, no update check");
      return;
    }
    UpdateWindow window = UpdateWindow.open("Version " + own + (isDevBuild() ? " dev" : ""));
    try {
      status(window, "Checking for updates...", 0.05f);
      String latest;
      try {
        latest = latestVersion();
      } catch (IOException e) {
        logger.info("AutoUpdate: cannot reach the release server: " + e);
        status(window, "The update server cannot be reached - starting without update", 1f);
        closeAfter(window, 1500);
        return;
      }
      if (!UpdateManifest.isVersion(latest)) {
        logger.warning("AutoUpdate: the release server answered no version: " + latest);
        error(window, "The update server gave no valid version");
        closeAfter(window, 2500);
        return;
      }
      if (UpdateManifest.compareVersions(latest, own) <= 0) {
        logger.info("AutoUpdate: " + own + " is up to date (newest release " + latest + ")");
        status(window, "SkloGraphics " + own + " is up to date", 1f);
        closeAfter(window, 800);
        return;
      }
      String skip = skippedVersion();
      if (skip != null && UpdateManifest.compareVersions(latest, skip) <= 0) {
        logger.info("AutoUpdate: " + latest + " is skipped after a failed start");
        status(window, "SkloGraphics " + latest + " is skipped after a failed start", 1f);
        closeAfter(window, 1500);
        return;
      }
      logger.info("AutoUpdate: " + latest + " is available (running " + own + ")");

      if (!isStaged(latest)) {
        try {
          stage(latest, window);
        } catch (IOException e) {
          String reason = e.getMessage();
          logger.warning("AutoUpdate: release " + latest + " not installed: " + reason);
          deleteQuietly(STAGING);
          // The window's line is short: the reason without its details.
          int details = reason.indexOf(" (");
          error(window, "Update " + latest + " not installed: "
              + (details > 0 ? reason.substring(0, details) : reason));
          setNotice("SkloGraphics " + latest + " was not installed: " + reason + ".");
          closeAfter(window, 4000);
          return;
        }
      }

      if (window == null) {
        logger.info("AutoUpdate: no window to ask the player, " + latest + " stays staged");
        setNotice("SkloGraphics " + latest + " is available; it is offered at the next start.");
        return;
      }
      if (!window.ask("SkloGraphics " + latest + " is ready. Install it and restart?",
          "Install", "Not now")) {
        logger.info("AutoUpdate: the player postponed " + latest);
        status(window, "Update postponed - it is offered again at the next start", 1f);
        closeAfter(window, 1500);
        setNotice("SkloGraphics " + latest + " is available; it is offered at the next start.");
        return;
      }
      status(window, "Installing " + latest + " - the game restarts by itself", 1f);
      try {
        startHelper("install", latest);
      } catch (IOException e) {
        logger.log(Level.WARNING, "AutoUpdate: cannot start the updater", e);
        error(window, "Could not start the updater: " + e.getMessage());
        closeAfter(window, 4000);
        return;
      }
      exitForHelper();
    } catch (RuntimeException e) {
      logger.log(Level.WARNING, "AutoUpdate: update check failed", e);
      error(window, "Update check failed: " + e);
      closeAfter(window, 4000);
    }
  }

  /** Downloads the release and verifies it into STAGING. */
  private static void stage(String version, UpdateWindow window) throws IOException {
    PublicKey key;
    try {
      key = UpdateManifest.loadKey();
    } catch (IOException e) {
      throw new IOException("it cannot be verified (" + e.getMessage() + ")");
    }
    if (!UPDATE_DIR.isDirectory() && !UPDATE_DIR.mkdirs()) {
      throw new IOException("cannot create " + UPDATE_DIR);
    }
    File zip = new File(UPDATE_DIR, UpdateManifest.zipName(version) + ".part");
    try {
      try {
        download(serverUrl() + UpdateManifest.zipName(version), zip, version, window);
      } catch (IOException e) {
        throw new IOException("the download failed (" + e.getMessage() + ")");
      }
      status(window, "Verifying " + version + "...", 0.85f);
      deleteTree(STAGING);
      if (!STAGING.mkdirs()) {
        throw new IOException("cannot create " + STAGING);
      }
      UpdateManifest manifest;
      try {
        manifest = UpdateManifest.verifyZip(zip, STAGING, key);
      } catch (IOException e) {
        throw new IOException("it does not verify (" + e.getMessage() + ")");
      }
      checkStaged(manifest, version);
      logger.info("AutoUpdate: release " + version + " verified and staged");
      status(window, "SkloGraphics " + version + " verified", 0.9f);
    } finally {
      deleteQuietly(zip);
    }
  }

  /** True when STAGING already holds that release, verified again. */
  private static boolean isStaged(String version) {
    if (!new File(STAGING, UpdateManifest.MANIFEST_NAME).isFile()) {
      return false;
    }
    try {
      UpdateManifest manifest = UpdateManifest.verifyAndParse(
          Files.readAllBytes(new File(STAGING, UpdateManifest.MANIFEST_NAME).toPath()),
          Files.readAllBytes(new File(STAGING, UpdateManifest.SIGNATURE_NAME).toPath()),
          UpdateManifest.loadKey());
      manifest.checkFile(new File(STAGING, UpdateManifest.JAR_NAME), manifest.jarSize,
          manifest.jarSha256);
      manifest.checkFile(new File(STAGING, UpdateManifest.PROPERTIES_NAME),
          manifest.propertiesSize, manifest.propertiesSha256);
      checkStaged(manifest, version);
      logger.info("AutoUpdate: release " + version + " is already staged");
      return true;
    } catch (IOException e) {
      logger.info("AutoUpdate: staged files are not " + version + " (" + e.getMessage() + ")");
      deleteQuietly(STAGING);
      return false;
    }
  }

  /** The manifest and the staged jar must both be the release the server named. */
  private static void checkStaged(UpdateManifest manifest, String version) throws IOException {
    if (!manifest.version.equals(version)) {
      throw new IOException("the release says it is " + manifest.version);
    }
    String[] info = readBuildInfo(new File(STAGING, UpdateManifest.JAR_NAME));
    if (!version.equals(info[0]) || !"release".equals(info[1])) {
      throw new IOException("its jar reports " + info[0] + "/" + info[1]);
    }
  }

  /** Writes the relaunch file and starts UpdateHelper on its own. */
  private static void startHelper(String mode, String version) throws IOException {
    File gameDir = new File("").getAbsoluteFile();
    if (!UPDATE_DIR.isDirectory() && !UPDATE_DIR.mkdirs()) {
      throw new IOException("cannot create " + UPDATE_DIR);
    }
    StringBuilder relaunch = new StringBuilder();
    for (String line : commandLine()) {
      if (line.indexOf('\n') >= 0 || line.indexOf('\r') >= 0) {
        throw new IOException("the game's command line cannot be recorded");
      }
      relaunch.append(line).append('\n');
    }
    Files.write(RELAUNCH.toPath(), relaunch.toString().getBytes(StandardCharsets.UTF_8));

    List<String> cmd = new ArrayList<String>();
    cmd.add(javaExecutable(true));
    cmd.add("-cp");
    cmd.add(helperClasspath());
    cmd.add(UpdateHelper.class.getName());
    cmd.add(mode);
    cmd.add(gameDir.getPath());
    cmd.add(version);
    cmd.add(Long.toString(ProcessHandle.current().pid()));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.directory(gameDir);
    pb.redirectErrorStream(true);
    pb.redirectOutput(ProcessBuilder.Redirect.appendTo(HELPER_LOG.getAbsoluteFile()));
    pb.start();
    logger.info("AutoUpdate: started UpdateHelper " + mode + " " + version
        + ", log in " + HELPER_LOG.getPath());
  }

  /** Ends the game so UpdateHelper can replace the jar. */
  private static void exitForHelper() {
    logger.info("AutoUpdate: closing the game for the update");
    try {
      Thread.sleep(700L);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    System.exit(0);
  }

  /**
   * The command line of this game process: "exe" and the launcher with its arguments when the
   * game runs inside a native launcher, otherwise "java" and the java command.
   */
  private static List<String> commandLine() {
    List<String> out = new ArrayList<String>();
    ProcessHandle.Info info = ProcessHandle.current().info();
    String command = info.command().orElse(null);
    String[] args = info.arguments().orElse(null);
    if (command != null && !isJavaLauncher(command)) {
      out.add("exe");
      out.add(command);
      if (args != null) {
        out.addAll(Arrays.asList(args));
      }
      return out;
    }
    out.add("java");
    if (command != null && args != null && args.length > 0) {
      out.add(command);
      out.addAll(Arrays.asList(args));
      return out;
    }
    // No argument list from the platform: rebuild it from what the JVM reports.
    out.add(javaExecutable(false));
    out.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    String classPath = System.getProperty("java.class.path", "");
    String javaCommand = System.getProperty("sun.java.command", "").trim();
    // Started with -jar, the class path is that jar's whole path, spaces included.
    boolean jar = classPath.toLowerCase(Locale.ROOT).endsWith(".jar")
        && (javaCommand + " ").startsWith(classPath + " ");
    String[] main = (jar ? javaCommand.substring(classPath.length()) : javaCommand).trim().split(" +");
    if (jar) {
      out.add("-jar");
      out.add(classPath);
    } else if (!classPath.isEmpty()) {
      out.add("-cp");
      out.add(classPath);
    }
    for (String a : main) {
      if (!a.isEmpty()) {
        out.add(a);
      }
    }
    return out;
  }

  private static boolean isJavaLauncher(String command) {
    String name = new File(command).getName().toLowerCase(Locale.ROOT);
    return name.equals("java") || name.equals("javaw") || name.equals("java.exe")
        || name.equals("javaw.exe");
  }

  /** The running JVM's java; on Windows the helper uses javaw, which opens no console. */
  private static String javaExecutable(boolean quiet) {
    File bin = new File(System.getProperty("java.home", ""), "bin");
    if (isWindows()) {
      File javaw = new File(bin, "javaw.exe");
      return (quiet && javaw.isFile() ? javaw : new File(bin, "java.exe")).getPath();
    }
    return new File(bin, "java").getPath();
  }

  /**
   * UpdateHelper's class path: a copy of the mod jar, so the helper never holds the jar it
   * replaces; the classes folder itself when the mod runs unpacked.
   */
  private static String helperClasspath() throws IOException {
    File own = ownLocation();
    if (own.isDirectory()) {
      return own.getAbsolutePath();
    }
    Files.copy(own.toPath(), HELPER_JAR.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return HELPER_JAR.getAbsolutePath();
  }

  /** The jar (or classes folder) this class was loaded from, else the installed jar. */
  private static File ownLocation() throws IOException {
    try {
      CodeSource source = AutoUpdate.class.getProtectionDomain().getCodeSource();
      if (source != null && source.getLocation() != null) {
        File f = Paths.get(source.getLocation().toURI()).toFile();
        if (f.isDirectory() || (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".jar"))) {
          return f;
        }
      }
    } catch (Exception e) {
      logger.fine("AutoUpdate: no code source: " + e);
    }
    File jar = new File(MOD_DIR, UpdateManifest.JAR_NAME);
    if (!jar.isFile()) {
      throw new IOException("cannot find the mod jar " + jar);
    }
    return jar;
  }


  /** The release server's base address, ending in "/". */
  static String serverUrl() {
    String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER).trim();
    return server.endsWith("/") ? server : server + "/";
  }

  /**
   * The newest version the server names. It runs on its own thread so that a host name lookup
   * that hangs cannot hold the game start longer than the check timeout.
   */
  private static String latestVersion() throws IOException {
    final String url = serverUrl() + LATEST_NAME;
    FutureTask<String> task = new FutureTask<String>(() -> fetchText(url));
    Thread t = new Thread(task, "SkloGraphics-update-check");
    t.setDaemon(true);
    t.start();
    try {
      return task.get(CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      task.cancel(true);
      throw new IOException("no answer within " + (CHECK_TIMEOUT_MS / 1000) + " s");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("interrupted");
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
    }
  }

  /** The first line of a small text answer, trimmed. */
  private static String fetchText(String url) throws IOException {
    HttpURLConnection c = connect(url);
    try {
      try (InputStream in = c.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[MAX_LATEST_BYTES + 1];
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          if (out.size() > MAX_LATEST_BYTES) {
            throw new IOException("the answer to " + LATEST_NAME + " is too long");
          }
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        int nl = text.indexOf('\n');
        return (nl >= 0 ? text.substring(0, nl) : text).trim();
      }
    } finally {
      c.disconnect();
    }
  }

  /** Streams the release into the file, at most the release size limit, showing the progress. */
  private static void download(String url, File target, String version, UpdateWindow window)
      throws IOException {
    HttpURLConnection c = connect(url);
    try {
      long total = c.getContentLengthLong();
      if (total > UpdateManifest.MAX_ZIP_BYTES) {
        throw new IOException("the release is too large");
      }
      status(window, "Downloading " + version + "...", 0.1f);
      try (InputStream in = c.getInputStream();
           OutputStream out = Files.newOutputStream(target.toPath())) {
        byte[] buf = new byte[64 * 1024];
        long got = 0;
        int shownPercent = -1;
        int n;
        while ((n = in.read(buf)) > 0) {
          got += n;
          if (got > UpdateManifest.MAX_ZIP_BYTES) {
            throw new IOException("the release is too large");
          }
          out.write(buf, 0, n);
          if (total > 0) {
            int percent = (int) (got * 100 / total);
            if (percent != shownPercent) {
              shownPercent = percent;
              status(window, "Downloading " + version + " - " + percent + "%",
                  0.1f + 0.7f * got / total);
            }
          }
        }
        if (total > 0 && got != total) {
          throw new IOException("the download broke off");
        }
      }
      logger.info("AutoUpdate: downloaded " + url);
    } finally {
      c.disconnect();
    }
  }

  /** Opens an http(s) GET and fails unless the server answers 200. */
  private static HttpURLConnection connect(String url) throws IOException {
    String scheme;
    try {
      scheme = URI.create(url).getScheme();
    } catch (IllegalArgumentException e) {
      throw new IOException("bad server address " + url);
    }
    if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
      throw new IOException("the server address must be http or https: " + url);
    }
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(CONNECT_TIMEOUT_MS);
    c.setReadTimeout(READ_TIMEOUT_MS);
    c.setUseCaches(false);
    c.setInstanceFollowRedirects(true);
    c.setRequestProperty("User-Agent", "SkloGraphics/" + version());
    int code = c.getResponseCode();
    if (code != 200) {
      c.disconnect();
      throw new IOException("server answered " + code + " for " + url);
    }
    return c;
  }


  private static synchronized String[] ownBuild() {
    if (ownBuild == null) {
      String[] info = null;
      try (InputStream in = AutoUpdate.class.getResourceAsStream("/" + BUILD_INFO)) {
        if (in != null) {
          info = parseBuildInfo(in);
        }
      } catch (IOException e) {
        logger.warning("AutoUpdate: build info unreadable: " + e);
      }
      if (info == null) {
        // Loaded by a class loader that does not see the jar's resources: ask the jar itself.
        File jar = new File(MOD_DIR, UpdateManifest.JAR_NAME);
        try {
          if (jar.isFile()) {
            info = readBuildInfo(jar);
          }
        } catch (IOException e) {
          logger.warning("AutoUpdate: build info unreadable: " + e);
        }
      }
      ownBuild = info != null ? info : new String[] { "unknown", "dev" };
    }
    return ownBuild;
  }

  private static String[] parseBuildInfo(InputStream in) throws IOException {
    Properties p = new Properties();
    p.load(in);
    String version = p.getProperty("version", "").trim();
    String channel = p.getProperty("channel", "").trim();
    // An unfiltered placeholder such as "${...}" is no version.
    if (!UpdateManifest.isVersion(version) || channel.isEmpty()) {
      throw new IOException("build info names no version");
    }
    return new String[] { version, channel };
  }

  private static Properties load(File f) throws IOException {
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(f.toPath())) {
      p.load(in);
    }
    return p;
  }

  /** The version UpdateHelper recorded after a rollback, or null. */
  private static String skippedVersion() {
    if (!SKIP.isFile()) {
      return null;
    }
    try {
      String v = new String(Files.readAllBytes(SKIP.toPath()), StandardCharsets.UTF_8).trim();
      return UpdateManifest.isVersion(v) ? v : null;
    } catch (IOException e) {
      return null;
    }
  }

  private static synchronized void setNotice(String text) {
    notice = text;
  }

  /** A notice written before a restart becomes this start's notice. */
  private static void readNoticeFile() {
    if (!NOTICE.isFile()) {
      return;
    }
    try {
      String text = new String(Files.readAllBytes(NOTICE.toPath()), StandardCharsets.UTF_8).trim();
      if (!text.isEmpty()) {
        setNotice(text);
      }
    } catch (IOException e) {
      logger.fine("AutoUpdate: notice unreadable: " + e);
    }
    deleteQuietly(NOTICE);
  }

  private static void writeNoticeFile(String text) {
    try {
      Files.write(NOTICE.toPath(), text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      logger.fine("AutoUpdate: cannot write the notice: " + e);
    }
  }

  private static void status(UpdateWindow window, String text, float progress) {
    if (window != null) {
      window.status(text, progress);
    }
  }

  private static void error(UpdateWindow window, String text) {
    if (window != null) {
      window.error(text);
    }
  }

  private static void closeAfter(UpdateWindow window, int millis) {
    if (window != null) {
      window.closeAfter(millis);
    }
  }
}
