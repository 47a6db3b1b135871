/*
 * Finds or installs the external programs that video playback runs: ffmpeg always, plus yt-dlp and
 * deno when a URL needs YouTube support. Lookups prefer the copies under DIR, then search PATH.
 * ensureInstalled starts one background thread that waits for FfmpegDownloader, then downloads
 * yt-dlp and deno, checking each against a published SHA-256 sum before moving it into place.
 * Volatile status fields let other threads poll progress, and the getters prefer
 * FfmpegDownloader's own status while it runs.
 */
package com.torlenor.mod.client.graphics.web;

import com.torlenor.mod.client.graphics.capture.FfmpegDownloader;
import com.torlenor.mod.client.graphics.capture.RecordCapture;
import com.torlenor.mod.client.graphics.update.AutoUpdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the command-line tools that web video playback runs: yt-dlp and its
 * JavaScript runtime deno, plus ffmpeg through {@link FfmpegDownloader}.
 *
 * <p>yt-dlp and deno are checked against their published SHA-256 sums and stored
 * in {@link #DIR}.</p>
 */
final class WebMediaTools
{
    private static final Logger logger = Logger.getLogger(WebMediaTools.class.getName());

    /** Where the web-media tools are installed. */
    static final File DIR = new File("mods" + File.separator + "skloGraphics" + File.separator + "webmedia");

    private static final File YT_DLP = new File(DIR, "yt-dlp.exe");
    private static final File DENO = new File(DIR, "deno.exe");

    /** yt-dlp's latest Windows release and its checksum list. */
    private static final String YT_DLP_URL =
            "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp.exe";
    /**
     * Fetched before the download; the line for yt-dlp.exe supplies the expected hash.
     */
    private static final String YT_DLP_SUMS =
            "https://github.com/yt-dlp/yt-dlp/releases/latest/download/SHA2-256SUMS";

    /** deno's latest Windows x64 release and its checksum. */
    private static final String DENO_URL =
            "https://github.com/denoland/deno/releases/latest/download/deno-x86_64-pc-windows-msvc.zip";
    private static final String DENO_SUM =
            "https://github.com/denoland/deno/releases/latest/download/deno-x86_64-pc-windows-msvc.zip.sha256sum";

    /**
     * Size caps passed to WebNet.download: 100 MiB for yt-dlp.exe and 300 MiB for the deno zip.
     */
    private static final long MAX_YT_DLP = 100L << 20;
    private static final long MAX_DENO_ZIP = 300L << 20;

    /**
     * Matches the first run of exactly 64 hex digits, in either case and on word boundaries, which
     * is the hex form of a SHA-256 digest.
     */
    private static final Pattern SHA256 = Pattern.compile("(?i)\\b([0-9a-f]{64})\\b");

    /**
     * Volatile because the install thread writes these while other threads read them through the
     * getters.
     */
    private static volatile boolean installing;
    private static volatile String failure;
    private static volatile String step = "";
    private static volatile int percent = -1;

    /**
     * Read and written only inside the synchronized updateYtDlpOnce.
     */
    private static boolean updatedYtDlp;

    private WebMediaTools()
    {
    }

    /** True when the tools can be installed automatically here. */
    static boolean supported()
    {
        return FfmpegDownloader.isSupported();
    }

    /** yt-dlp: our copy, or one on the PATH, or null. */
    static String ytDlp()
    {
        if (YT_DLP.isFile())
        {
            return YT_DLP.getAbsolutePath();
        }
        return onPath("yt-dlp");
    }

    /** deno: our copy, or one on the PATH, or null. */
    static String deno()
    {
        if (DENO.isFile())
        {
            return DENO.getAbsolutePath();
        }
        return onPath("deno");
    }

    /** ffmpeg as found by {@link RecordCapture}, or null. */
    static String ffmpeg()
    {
        return RecordCapture.findFfmpeg();
    }

    /** Everything available for the requested kind of URL? */
    static boolean ready(boolean needsYouTube)
    {
        // ffmpeg is needed for every video; yt-dlp and deno only when needsYouTube is true.
        if (ffmpeg() == null)
        {
            return false;
        }
        return !needsYouTube || (ytDlp() != null && deno() != null);
    }

    static boolean installing()
    {
        // True while either this class's thread or the ffmpeg download runs, since the install
        // thread may be waiting on the latter.
        return installing || FfmpegDownloader.isRunning();
    }

    static String failure()
    {
        return failure;
    }

    static String step()
    {
        if (FfmpegDownloader.isRunning())
        {
            // While ffmpeg downloads, its status text and percent take precedence over this
            // class's own step and percent.
            return "Downloading video decoder";
        }
        return step;
    }

    static int percent()
    {
        return FfmpegDownloader.isRunning() ? FfmpegDownloader.percent() : percent;
    }

    /** Installs whatever is missing on a background thread. */
    static synchronized void ensureInstalled(final boolean needsYouTube)
    {
        // Synchronized together with the installing check, so concurrent callers cannot start two
        // install threads; installing is set before this method returns.
        if (installing || ready(needsYouTube))
        {
            return;
        }
        if (!supported())
        {
            // Unsupported platforms get a message and no thread; a later call can still report
            // ready if the tools appear on PATH.
            failure = "Video playback needs Windows (64-bit), or ffmpeg"
                    + (needsYouTube ? ", yt-dlp and deno" : "") + " on PATH";
            return;
        }
        // Clears an earlier failure so a retry starts with no error shown.
        failure = null;
        installing = true;
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (ffmpeg() == null)
                    {
                        // Starts the ffmpeg download unless one is already running, then polls
                        // every 200 ms either way until it ends.
                        if (!FfmpegDownloader.isRunning())
                        {
                            FfmpegDownloader.start("Video", "the video plays when it is done");
                        }
                        while (FfmpegDownloader.isRunning())
                        {
                            Thread.sleep(200L);
                        }
                        // Success is judged by whether ffmpeg can now be found, not by anything
                        // the downloader returns.
                        if (ffmpeg() == null)
                        {
                            throw new IOException("the video decoder (ffmpeg) could not be installed");
                        }
                    }
                    // Steps run in order; an exception in any step skips the rest and becomes the
                    // failure message.
                    if (needsYouTube && ytDlp() == null)
                    {
                        installYtDlp();
                    }
                    if (needsYouTube && deno() == null)
                    {
                        installDeno();
                    }
                }
                catch (Throwable e)
                {
                    failure = e.getMessage() == null ? e.toString() : e.getMessage();
                    logger.log(Level.WARNING, "WebMediaTools: install failed", e);
                }
                finally
                {
                    // Status is reset whether the install succeeded or failed, so installing
                    // always returns to false.
                    step = "";
                    percent = -1;
                    installing = false;
                }
            }
        }, "SkloGraphics-webmedia-install");
        t.setDaemon(true);
        t.start();
    }

    private static void installYtDlp() throws IOException
    {
        mkdirs();
        step = "Downloading YouTube support";
        String sums = WebNet.fetchText(YT_DLP_SUMS, 64 << 10);
        String expected = null;
        for (String line : sums.split("\\r?\\n"))
        {
            // SHA2-256SUMS is "<hex>  <name>" lines.
            String[] parts = line.trim().split("\\s+");
            // Only a two-field line naming exactly yt-dlp.exe counts; the loop does not stop
            // early, so a later matching line overrides an earlier one.
            if (parts.length == 2 && parts[1].equals("yt-dlp.exe"))
            {
                expected = parts[0].toLowerCase(Locale.ROOT);
            }
        }
        if (expected == null)
        {
            throw new IOException("yt-dlp checksum list has no yt-dlp.exe");
        }
        // Downloading to a .part file means ytDlp() never sees a partial or unchecked file under
        // the final name.
        File part = new File(DIR, "yt-dlp.exe.part");
        try
        {
            // WebNet.download's return value is compared with the lowercased listed hash; a
            // mismatch throws before the move.
            String got = WebNet.download(YT_DLP_URL, part, MAX_YT_DLP, progress());
            if (!got.equals(expected))
            {
                throw new IOException("yt-dlp download is damaged (checksum mismatch)");
            }
            Files.move(part.toPath(), YT_DLP.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            logger.info("WebMediaTools: installed " + YT_DLP.getAbsolutePath());
        }
        finally
        {
            // Always removes the temporary file; after a successful move it no longer exists.
            part.delete();
        }
    }

    private static void installDeno() throws IOException
    {
        mkdirs();
        step = "Downloading YouTube support (JavaScript runtime)";
        // The sum file is read up to 16 KiB, and only its first 64-hex-digit token is used,
        // whatever else it holds.
        Matcher m = SHA256.matcher(WebNet.fetchText(DENO_SUM, 16 << 10));
        if (!m.find())
        {
            throw new IOException("deno checksum file is unreadable");
        }
        String expected = m.group(1).toLowerCase(Locale.ROOT);
        File zip = new File(DIR, "deno.zip.part");
        File exe = new File(DIR, "deno.exe.part");
        try
        {
            String got = WebNet.download(DENO_URL, zip, MAX_DENO_ZIP, progress());
            if (!got.equals(expected))
            {
                throw new IOException("deno download is damaged (checksum mismatch)");
            }
            boolean found = false;
            try (ZipFile zipFile = new ZipFile(zip))
            {
                // Only an entry named deno.exe at the root of the zip is taken.
                ZipEntry entry = zipFile.getEntry("deno.exe");
                if (entry != null)
                {
                    try (InputStream in = zipFile.getInputStream(entry))
                    {
                        Files.copy(in, exe.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    found = true;
                }
            }
            if (!found)
            {
                throw new IOException("deno.exe missing from the download");
            }
            // The extracted exe is also staged as .part and only moved into place once extraction
            // completes.
            Files.move(exe.toPath(), DENO.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info("WebMediaTools: installed " + DENO.getAbsolutePath());
        }
        finally
        {
            // Both temporary files are removed on every path, including a checksum mismatch.
            zip.delete();
            exe.delete();
        }
    }

    /**
     * Runs {@code yt-dlp -U} on our copy at most once per session, updating it in place.
     * Returns true when the update process finished in time.
     */
    static synchronized boolean updateYtDlpOnce()
    {
        if (updatedYtDlp || !YT_DLP.isFile())
        {
            return false;
        }
        // Set before the process runs, so a failed or timed-out update is not tried again this
        // session.
        updatedYtDlp = true;
        try
        {
            // --no-config asks yt-dlp to ignore its config files; errors are merged into the
            // output stream.
            Process p = new ProcessBuilder(YT_DLP.getAbsolutePath(), "--no-config", "-U")
                    .redirectErrorStream(true).start();
            WebVideoPlayer.drain(p.getInputStream(), null);
            // Waits up to two minutes, then kills the process and reports false.
            if (!p.waitFor(120, TimeUnit.SECONDS))
            {
                p.destroyForcibly();
                return false;
            }
            logger.info("WebMediaTools: yt-dlp -U exited with " + p.exitValue());
            // Returns true for any exit code; the code is only logged.
            return true;
        }
        catch (Exception e)
        {
            // Best effort: a failed update is only logged.
            logger.log(Level.WARNING, "WebMediaTools: yt-dlp self-update failed", e);
            return false;
        }
    }

    private static WebNet.Progress progress()
    {
        // Resets percent to 0 as each download begins.
        percent = 0;
        return new WebNet.Progress()
        {
            @Override
            public void update(long done, long total)
            {
                // Example: 30 MiB done of 120 MiB gives 25; an unknown total (0 or less) gives -1,
                // and the cap holds an overshoot at 100.
                percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
            }
        };
    }

    private static void mkdirs() throws IOException
    {
        // File.mkdirs returns false when the directory already exists, so it is called only when
        // DIR is not yet a directory.
        if (!DIR.isDirectory() && !DIR.mkdirs())
        {
            throw new IOException("cannot create " + DIR);
        }
    }

    private static String onPath(String name)
    {
        String path = System.getenv("PATH");
        if (path == null)
        {
            return null;
        }
        // On Windows the .exe suffix is added to the name before searching.
        String exe = AutoUpdate.isWindows() ? name + ".exe" : name;
        for (String dir : path.split(File.pathSeparator))
        {
            if (dir.trim().isEmpty())
            {
                continue;
            }
            // Blank entries are skipped and quotes are stripped from each entry, since PATH
            // entries may be quoted; the first directory holding the file wins.
            File f = new File(dir.trim().replace("\"", ""), exe);
            if (f.isFile())
            {
                return f.getAbsolutePath();
            }
        }
        return null;
    }
}
