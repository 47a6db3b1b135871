/*
 * Downloads one pinned ffmpeg release archive on a background thread and installs its ffmpeg.exe
 * under the mod folder. start() launches the worker unless one is already running. download()
 * fetches the zip into a .part file with a byte limit and a SHA-256 check, extracts the executable
 * and the license, and then moves the executable into place. Progress and results go through
 * volatile fields that callers poll with percent(), isRunning(), hasFailed() and pollMessage().
 */
package com.torlenor.mod.client.graphics.capture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FfmpegDownloader {
    private static final Logger logger = Logger.getLogger(FfmpegDownloader.class.getName());
    /**
     * URL, SIZE and SHA256 describe one exact archive, and a download whose byte count or digest
     * differs is rejected.
     */
    static final String URL = "https://github.com/GyanD/codexffmpeg/releases/download/9.0.2/ffmpeg-9.0.2-essentials_build.zip";
    static final long SIZE = 114768076L;
    static final String SHA256 = "60f467265b1e312373dbcd92200c2618a74850f98d3d078e94296bb3fa2047ba";
    static final File DIR = new File("mods" + File.separator + "skloGraphics" + File.separator + "ffmpeg");
    /**
     * isReady() only checks that this file exists; the file appears only after a full, verified
     * download and the final move.
     */
    static final File TARGET = new File(DIR, "ffmpeg.exe");
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int STALL_TIMEOUT_MS = 30000;
    private static volatile boolean running;
    private static volatile boolean failed;
    private static volatile int percent;
    private static volatile String message;
    /**
     * This prefix for user messages names the feature that asked for the download.
     */
    private static volatile String label = "Record";

    private FfmpegDownloader() {
    }

    public static boolean isSupported() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return os.contains("win") && arch.contains("64");
    }

    /**
     * This returns false while a download runs, even if an older file exists.
     */
    public static boolean isReady() {
        return !running && TARGET.isFile();
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean hasFailed() {
        return failed;
    }

    public static int percent() {
        return percent;
    }

    /**
     * Returns the latest message and clears it, so each one is shown once; a newer message
     * replaces an unread one.
     */
    public static String pollMessage() {
        String m = message;
        if (m != null) {
            message = null;
        }

        return m;
    }

    public static String start(String whenDone) {
        return start("Record", whenDone);
    }

    /**
     * Being synchronized stops two callers from both seeing running as false and starting two
     * threads. running is set before the thread starts, so isReady() becomes false at once.
     */
    public static synchronized String start(String who, String whenDone) {
        if (running) {
            return label + ": ffmpeg is still downloading (" + percent + "%), " + whenDone + ".";
        } else {
            running = true;
            failed = false;
            percent = 0;
            label = who;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        download();
                        message = label + ": ffmpeg is installed.";
                        logger.info("FfmpegDownloader: installed " + FfmpegDownloader.TARGET.getAbsolutePath());
                    } catch (Throwable e) {
                        failed = true;
                        logger.log(Level.WARNING, "FfmpegDownloader: download failed", e);
                        message = label
                            + ": ffmpeg download failed ("
                            + e.getMessage()
                            + "). Try again, or install ffmpeg yourself and set recordFfmpegPath in skloGraphics.properties.";
                    } finally {
                        // This is cleared in finally, so start() can retry after a failure.
                        running = false;
                    }
                }
            }, "SkloGraphics-ffmpeg-download");
            // As a daemon thread it does not keep the JVM alive, and priority 1 is
            // Thread.MIN_PRIORITY.
            t.setDaemon(true);
            t.setPriority(1);
            t.start();
            // The size is rounded to whole megabytes: 114768076 bytes gives 115 MB.
            return label
                + ": ffmpeg is missing, downloading it once ("
                + Math.round(SIZE / 1000000.0)
                + " MB) - "
                + whenDone
                + ".";
        }
    }

    private static void download() throws Exception {
        if (!DIR.isDirectory() && !DIR.mkdirs()) {
            throw new IOException("cannot create " + DIR);
        } else {
            // Both work files are deleted in finally whatever the outcome; after a successful
            // move, exePart no longer exists.
            File zip = new File(DIR, "ffmpeg-download.zip.part");
            File exePart = new File(DIR, "ffmpeg.exe.part");

            try {
                fetch(zip);
                extract(zip, exePart);
                // ATOMIC_MOVE makes ffmpeg.exe appear only in its complete form.
                Files.move(
                    exePart.toPath(),
                    TARGET.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                );
            } finally {
                zip.delete();
                exePart.delete();
            }
        }
    }

    private static void fetch(File zip) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(
                "https://github.com/GyanD/codexffmpeg/releases/download/9.0.2/ffmpeg-9.0.2-essentials_build.zip"
            )
            .openConnection();
        // The 30 s read timeout applies to each read, so it aborts a stalled transfer rather than
        // limiting the total download time.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "SkloGraphics");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long got = 0L;
        int lastStep = 0;

        try {
            // The connection follows redirects, so the 200 is expected from the final location.
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("server answered " + status);
            }

            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(zip.toPath())) {
                byte[] buf = new byte[65536];

                int n;
                while ((n = in.read(buf)) > 0) {
                    got += n;
                    // The loop stops as soon as more bytes arrive than expected, so an oversized
                    // response is never written in full.
                    if (got > 114768076L) {
                        throw new IOException("download is larger than expected");
                    }

                    sha.update(buf, 0, n);
                    out.write(buf, 0, n);
                    // Example: 57384038 of 114768076 bytes gives 50 percent.
                    percent = (int)(got * 100L / 114768076L);
                    // Progress message every 10 percent
                    int step = percent / 10;
                    // Each 10 percent step is reported once, so 23 percent is step 2; step 10 is
                    // skipped and left to the installed message.
                    if (step > lastStep && step < 10) {
                        lastStep = step;
                        message = label + ": downloading ffmpeg... " + percent + "%";
                    }
                }
            }
        } finally {
            connection.disconnect();
        }

        // A short stream ends the loop without an error, so the byte count is checked here, and
        // only then is the digest compared.
        if (got != 114768076L) {
            throw new IOException("download incomplete");
        } else {
            String actual = hex(sha.digest());
            if (!actual.equals("60f467265b1e312373dbcd92200c2618a74850f98d3d078e94296bb3fa2047ba")) {
                throw new IOException("download is damaged (checksum mismatch)");
            }
        }
    }

    private static void extract(File zip, File exePart) throws IOException {
        boolean found = false;

        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                String name = entry.getName().replace('\\', '/');
                File dest;
                // Any entry whose path ends in /bin/ffmpeg.exe is taken, and a later match
                // overwrites an earlier one.
                if (name.endsWith("/bin/ffmpeg.exe")) {
                    dest = exePart;
                    found = true;
                } else {
                    // Only the LICENSE directly inside the archive's top folder
                    if (!name.endsWith("/LICENSE") || name.indexOf('/') != name.lastIndexOf('/')) {
                        continue;
                    }

                    // Example: 'top/LICENSE' has one slash and is saved here as LICENSE.txt;
                    // 'top/doc/LICENSE' has two slashes and was skipped.
                    dest = new File(DIR, "LICENSE.txt");
                }

                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        // An archive without the executable fails the install, and download() then deletes the
        // work files.
        if (!found) {
            throw new IOException("ffmpeg.exe missing from the download");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // %02x prints a byte's unsigned value in lowercase, so -1 becomes 'ff', the same form
            // as the stored digest.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }

        return sb.toString();
    }
}
