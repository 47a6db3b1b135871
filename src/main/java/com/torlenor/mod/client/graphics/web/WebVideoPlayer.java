/*
 * Runs ffmpeg, and for YouTube links yt-dlp, as child processes that turn a remote video into RGBA
 * frames and s16 audio for in-game display. The paint thread drives everything: drawn() starts a
 * Session when none runs, takeDue() pulls frames, and housekeeping() holds or ends a Session that
 * stops being painted. Each Session gets a daemon control thread that runs play(): it installs the
 * tools, resolves the URLs, runs launch() (which fills the ready queue), then calls
 * finishedNaturally() or fail(). Session, resumeAt, ended, failed, disposed and resolved are
 * guarded by the player's monitor, while card state is rebuilt under cardLock and read without
 * locks through volatile fields.
 */
package com.torlenor.mod.client.graphics.web;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays one inline web video.
 *
 * <p>ffmpeg decodes off the render thread and writes raw RGBA frames into a small ring of
 * reusable buffers; the paint thread takes the newest frame whose pts the playback clock has
 * reached. With audio, the sound line's frame position is the clock; without audio, a wall
 * clock starts on the first decoded frame. A session is stopped after PAUSE_AFTER_HIDDEN_MS
 * without a paint and restarted from the last shown position on the next paint.
 */
final class WebVideoPlayer {
    private static final Logger logger = Logger.getLogger(WebVideoPlayer.class.getName());

    /** Decode frame rate. */
    static final int FPS = 30;
    /**
     * ffmpeg is asked for audio at this rate, so the line's frame position divided by it gives
     * seconds of audio played.
     */
    private static final int SAMPLE_RATE = 48000;
    /**
     * 48000 frames/s times 4 bytes per stereo s16 frame is 192000 bytes/s, and a fifth of that is
     * 38400 bytes, the buffer size the line is opened with.
     */
    private static final int AUDIO_BUFFER_BYTES = SAMPLE_RATE * 2 * 2 / 5; // 400ms of s16/stereo
    /** Stop the session after this long without a paint. */
    static final long PAUSE_AFTER_HIDDEN_MS = 1500;
    /** Hold (freeze the clock and pause the audio line) after this long without a paint. */
    private static final long HOLD_AFTER_HIDDEN_MS = 250;
    /** When more frames than this are due at once, skip to the newest due one. */
    private static final int MAX_DUE_BACKLOG = 3;
    /** Memory budget for one session's frame ring (at least 6, at most 45 frames). */
    private static final long MAX_QUEUE_BYTES = 48L * 1024 * 1024;
    /** How long a resolved YouTube URL set is reused before re-resolving. */
    private static final long RESOLVED_FRESH_MS = 3L * 3600_000;

    /** Protocols ffmpeg may open: the loopback relay socket and http. */
    private static final String PROTOCOLS = "http,tcp";
    /** Demuxers a streamed container needs: the mov family covers mp4/m4a/mov; matroska
     *  covers mkv/webm. */
    private static final String FORMATS = "mov,mp4,m4a,3gp,3g2,mj2,matroska,webm";

    /** Every live ffmpeg/yt-dlp, killed on JVM shutdown so child processes do not outlive
     *  the game. */
    private static final Set<Process> LIVE =
            ConcurrentHashMap.newKeySet();
    static {
        // The hook runs once at JVM exit and kills whatever is still registered; launch() and
        // resolveYouTube() remove each process themselves after waiting for it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Process p : LIVE) p.destroyForcibly();
        }, "SkloGraphics-webvideo-shutdown"));
    }

    /** One reusable RGBA frame buffer. */
    static final class Frame {
        /**
         * Exactly frameBytes long; launch() fills it with one readFully, so a short read never
         * produces a partial frame.
         */
        final byte[] px;
        /**
         * Presentation time in seconds of video position, set by the decode loop before the frame
         * is queued.
         */
        double pts;
        /**
         * The owning session's free queue; a frame is never moved between sessions.
         */
        private final ArrayBlockingQueue<Frame> pool;
        Frame(int bytes, ArrayBlockingQueue<Frame> pool) {
            this.px = new byte[bytes];
            this.pool = pool;
        }
        /** Offers this frame back to the free queue it came from. */
        void recycle() {
            // Non-blocking offer: the free queue's capacity equals the number of frames the
            // Session created, so a frame returned once always has room.
            this.pool.offer(this);
        }
    }

    /**
     * Gives the url, start position, loop flag and YouTube id read throughout the play path.
     */
    final WebVideoSource source;
    /** Decode size: height from SkloGraphics.webVideoMaxHeight, 16:9, even dims. */
    final int width, height;
    /**
     * Four bytes per pixel (RGBA); for 1280x720 that is 3,686,400 bytes, which also sets how many
     * frames fit the queue budget.
     */
    private final int frameBytes;

    /** Status card pixels, rebuilt under cardLock. */
    private final Object cardLock = new Object();
    /**
     * Volatile so the paint thread sees the newest array without taking cardLock; each rebuild
     * assigns a new array rather than changing the old one.
     */
    private volatile byte[] card;
    /**
     * Bumped after each rebuild so a reader can tell by comparing versions that card() has
     * changed.
     */
    private volatile int cardVersion;
    /** YouTube thumbnail, painted under the status card. */
    private volatile BufferedImage poster;
    /** Title of a resolved YouTube video, painted in the status card. */
    private volatile String title;
    /**
     * The card inputs; setCard() compares all three so an unchanged state does not redraw.
     */
    private volatile String cardText = "Loading video";
    /**
     * -1 means no known percentage: no progress bar, and "..." is appended unless the card is an
     * error.
     */
    private volatile int cardPercent = -1;
    private volatile boolean cardError;

    /** Last paint timestamp. */
    volatile long lastDrawn = System.currentTimeMillis();

    /** The running session; guarded by this monitor, as are the fields below it. */
    private Session session;
    /** Video position the next session starts from. */
    private double resumeAt;
    /** Reached the end of a non-looping video: no further session is started. */
    private boolean ended;
    /** Playback failed: the error card stays and no further session is started. */
    private boolean failed;
    /** dispose() was called: no further session may be started. */
    private boolean disposed;
    /** Set once the first decoded frame is queued. */
    private volatile boolean everStarted;
    /** YouTube: resolved media URLs, reused until stale. */
    private String[] resolved;
    /**
     * Wall-clock millis of the last successful resolve, compared against RESOLVED_FRESH_MS.
     */
    private long resolvedAt;

    WebVideoPlayer(WebVideoSource source) {
        this.source = source;
        // Clamped to 240..1080, then the low bit is cleared: a setting of 721 gives 720 and 2000
        // gives 1080.
        this.height = Math.max(240, Math.min(1080, SkloGraphics.webVideoMaxHeight)) & ~1;
        // Addition binds tighter than &, so the rounded 16:9 width gets +1 and then its low bit
        // cleared, which keeps even widths and raises odd ones: 720 gives 1280 and stays 1280, 246
        // gives 437, then 438.
        this.width = ((int) Math.round(this.height * 16.0 / 9.0)) + 1 & ~1;
        this.frameBytes = width * height * 4;
        // The first session starts at the source's start offset; housekeeping() and the loop path
        // change it later.
        this.resumeAt = source.start;
        // Built at once so card() is non-null before the first paint.
        rebuildCard();
        // Runs on its own thread; the card is rebuilt again when the thumbnail arrives.
        if (source.isYouTube()) fetchPoster();
    }

    /** Paint thread, per drawn frame: refresh the keep-alive clock and start a session at
     *  the resume position if none is running. */
    void drawn(long now) {
        // Written before taking the monitor so housekeeping() sees the newest paint time even
        // while another thread holds the lock.
        lastDrawn = now;
        synchronized (this) {
            // A session only starts when none runs and the player is not disposed, failed or
            // ended, so repeated paints start at most one.
            if (session != null || disposed || failed || ended) return;
            // Runs with the monitor held, as startSession() requires.
            startSession();
        }
    }

    /** Stops a session that has not been painted for PAUSE_AFTER_HIDDEN_MS (remembering the
     *  position), and holds it after HOLD_AFTER_HIDDEN_MS. */
    void housekeeping(long now) {
        synchronized (this) {
            Session s = session;
            if (s == null) return;
            // Example: a paint at 10,000 and now at 10,400 gives idle 400, which holds; at 11,600
            // it is 1,600, which stops the session.
            long idle = now - lastDrawn;
            if (idle > PAUSE_AFTER_HIDDEN_MS) {
                // The last frame actually shown is preferred over the clock, so a resumed session
                // starts where the viewer left off; before any frame was shown the clock gives the
                // position.
                double shown = s.lastShownPts;
                resumeAt = shown >= 0 ? shown : s.clock();
                s.stop();
                // Cleared so the next drawn() starts a fresh session from resumeAt.
                session = null;
            } else {
                // Called on every housekeeping pass; hold() returns early when the state is
                // unchanged, and a fresh paint (idle at or under 250) releases the hold.
                s.hold(idle > HOLD_AFTER_HIDDEN_MS);
            }
        }
    }

    /** Paint thread: returns the frame whose pts the clock has reached (the caller recycles
     *  it), or null when none is due. */
    Frame takeDue() {
        Session s;
        // Only the reference is read under the monitor; the queue is thread-safe on its own.
        synchronized (this) { s = session; }
        if (s == null) return null;
        // One frame period of lead: a frame counts as due once its pts is within 1/30 s of the
        // clock.
        double limit = s.clock() + 1.0 / FPS;
        // Count how many frames are due first.
        int due = 0;
        // The queue holds frames in increasing pts order because one decode loop queues them, so
        // the first frame past the limit ends the count.
        for (Frame q : s.ready) {
            if (q.pts > limit) break;
            due++;
        }
        if (due == 0) return null;
        // With a backlog above MAX_DUE_BACKLOG, drop the older due frames and keep the newest
        // due one; frames not yet due stay queued.
        int skip = due > MAX_DUE_BACKLOG ? due - 1 : 0;
        Frame best = null;
        for (int i = 0; i <= skip; i++) {
            Frame f = s.ready.poll();
            // The decode loop's freeFrame() may take a ready frame at the same time, so the queue
            // can run short.
            if (f == null) break;
            // Each older due frame goes straight back to the free queue.
            if (best != null) best.recycle();
            best = f;
        }
        if (best != null) {
            // lastShownPts is what housekeeping() saves as the resume position.
            s.framesShown = true;
            s.lastShownPts = best.pts;
        }
        return best;
    }

    /**
     * The paint thread uploads this array when cardVersion() differs from the version it last
     * used.
     */
    byte[] card() { return card; }
    int cardVersion() { return cardVersion; }
    boolean cardError() { return cardError; }

    /** Stops playback for good. */
    void dispose() {
        synchronized (this) {
            // Set under the monitor, so a concurrent drawn() cannot start a new session after
            // this.
            this.disposed = true;
            Session s = this.session;
            if (s != null) s.stop();
            this.session = null;
        }
    }

    /** Monitor must be held. */
    private void startSession() {
        // The Session captures resumeAt now; later changes to resumeAt only affect the next
        // session.
        final Session s = new Session(resumeAt);
        this.session = s;
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                // Any exception or error ends here; a stopped session is quiet, since stop() makes
                // ffmpeg and sockets fail on purpose.
                play(s);
            } catch (Throwable e) {
                if (!s.stopped) fail(s, e.getMessage() == null ? e.toString() : e.getMessage(), e);
            }
        }}, "SkloGraphics-webvideo-control");
        // Daemon so a running control thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private void play(Session s) throws Exception {
        boolean youtube = source.isYouTube();
        // Install the tools on this background thread if missing, showing progress on the card.
        if (!WebMediaTools.ready(youtube)) {
            if (!SkloGraphics.webVideoAutoInstall)
                throw new IOException("Video playback needs ffmpeg" + (youtube ? ", yt-dlp and deno" : "")
                        + " (webVideoAutoInstall is off)");
            WebMediaTools.ensureInstalled(youtube);
            while (!WebMediaTools.ready(youtube)) {
                // Checked each poll so a hidden or disposed session stops waiting.
                if (s.stopped) return;
                if (!WebMediaTools.installing()) {
                    String why = WebMediaTools.failure();
                    throw new IOException("Could not install the video player" + (why == null ? "" : ": " + why));
                }
                String step = WebMediaTools.step();
                // An empty step string falls back to a generic label; percent may be -1, which
                // hides the bar.
                setCard((step.isEmpty() ? "Installing the video player" : step) + " (one time)",
                        WebMediaTools.percent(), false);
                Thread.sleep(250);
            }
        }
        if (s.stopped) return;
        // Once frames have played, a resumed session does not show the loading card again.
        if (!everStarted) setCard(youtube ? "Loading from YouTube" : "Loading video", -1, false);

        String[] inputs;
        boolean freshlyResolved = false;
        if (youtube) {
            // resolved and resolvedAt are read together under the monitor so a concurrent resolve
            // cannot mix an old list with a new time.
            synchronized (this) {
                inputs = resolved != null
                        && System.currentTimeMillis() - resolvedAt < RESOLVED_FRESH_MS
                        ? resolved : null;
            }
            if (inputs == null) {
                // Blocks on yt-dlp, up to two attempts of 90 s each.
                inputs = resolveYouTube(s);
                freshlyResolved = true;
                if (inputs == null) return; // cancelled mid-resolve
            }
        } else {
            inputs = new String[] { source.url };
        }
        if (s.stopped) return;

        // The first run always asks for audio.
        Run run = launch(s, inputs, true);
        if (run.noAudioStream && !s.stopped) {
            // Only when ffmpeg reported that the audio map matched no stream; the same inputs are
            // decoded silently.
            run = launch(s, inputs, false); // stream without audio
        }
        // Reused YouTube URLs may have expired: resolve again once and retry.
        if (run.failedEarly && youtube && !freshlyResolved && !s.stopped) {
            // A cached URL list that produced no frames is re-resolved once; a freshly resolved
            // list is not retried this way.
            inputs = resolveYouTube(s);
            if (inputs == null) return;
            run = launch(s, inputs, true);
        }
        if (s.stopped) return;
        // failedEarly means zero frames; it becomes the card text through fail().
        if (run.failedEarly) {
            throw new IOException(run.error == null ? "the video could not be played" : run.error);
        }
        // Reached when ffmpeg ended after at least one frame, for example at the end of the
        // stream.
        finishedNaturally(s);
    }

    /** Drain what was already decoded, then end (a looping video restarts from `start`). */
    private void finishedNaturally(Session s) throws InterruptedException {
        while (!s.stopped && !s.ready.isEmpty()) Thread.sleep(20);
        // The drain wait above has no lock; this check skips the case where housekeeping() or
        // dispose() replaced or cleared the session meanwhile.
        synchronized (this) {
            if (s.stopped || session != s) return;
            session = null;
            if (source.loop) {
                resumeAt = source.start;
                // The loop restarts only if painted within the last 1500 ms; otherwise drawn()
                // restarts it from source.start on the next paint.
                if (System.currentTimeMillis() - lastDrawn < PAUSE_AFTER_HIDDEN_MS) startSession();
            } else {
                // ended stops drawn() from ever starting another session.
                ended = true;
            }
        }
        // Marks the old session stopped and kills anything left, after the new session (if any) is
        // installed.
        s.stop();
    }

    /**
     * Asks yt-dlp for the media URL(s): a separate video+audio pair (fed to ffmpeg as two
     * inputs) or a single combined stream, capped at the decode height. yt-dlp runs with the
     * managed deno as its JavaScript runtime. On failure yt-dlp is updated once and the
     * resolve retried. Returns null when the session was stopped.
     */
    private String[] resolveYouTube(Session s) throws Exception {
        // Both tool paths come from WebMediaTools; a missing one fails the session at once instead
        // of retrying.
        String ytDlp = WebMediaTools.ytDlp();
        String deno = WebMediaTools.deno();
        if (ytDlp == null || deno == null) {
            throw new IOException("yt-dlp or deno is missing");
        }
        // Preference: avc1 video + m4a audio pair, then a combined avc1 stream, then any
        // stream within the height cap, then anything.
        int h = this.height;
        // yt-dlp format selectors are tried left to right: a separate avc1 video plus m4a audio
        // (two URLs), then a combined avc1 stream, then any combined stream within the height,
        // then the best combined stream.
        String format = "bv*[height<=" + h + "][vcodec^=avc1]+ba[ext=m4a]"
                + "/b[height<=" + h + "][vcodec^=avc1]"
                + "/b[height<=" + h + "]/b";
        IOException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            List<String> cmd = new ArrayList<String>();
            cmd.add(ytDlp);
            cmd.add("--no-config");
            cmd.add("--no-playlist");
            cmd.add("--no-warnings");
            cmd.add("--no-progress");
            cmd.add("--socket-timeout");
            cmd.add("15");
            cmd.add("--js-runtimes");
            cmd.add("deno:" + deno);
            cmd.add("--extractor-args");
            cmd.add("youtube:player_client=web_embedded,mweb,default");
            cmd.add("-f");
            cmd.add(format);
            // Two --print fields: the title line comes first, then one line per media URL.
            cmd.add("--print"); cmd.add("title");
            cmd.add("--print"); cmd.add("urls");
            // "--" ends option parsing, so the URL is always taken as a positional argument.
            cmd.add("--");
            cmd.add(source.url);
            Process p = new ProcessBuilder(cmd).start();
            // Registered so the shutdown hook can kill it while it runs.
            LIVE.add(p);
            StringBuilder err = new StringBuilder();
            // stderr is read on its own thread so a full error pipe cannot block yt-dlp while
            // stdout is read here.
            Thread errDrain = drainAsync(p.getErrorStream(), err);
            List<String> lines = new ArrayList<String>();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null && !s.stopped) lines.add(line.trim());
            }
            // Bounded wait; a process that has not exited by then is killed and counts as a
            // failure because done is false.
            boolean done = p.waitFor(90, TimeUnit.SECONDS);
            if (!done) p.destroyForcibly();
            LIVE.remove(p);
            errDrain.join(2000);
            if (s.stopped) return null;

            List<String> urls = new ArrayList<String>();
            for (String line : lines) {
                // Lines that pass the URL check are media URLs; another non-empty line becomes the
                // title if none is set yet, except a line reading "NA".
                if (WebNet.isSafeHttpUrl(line)) urls.add(line);
                else if (!line.isEmpty() && title == null && !"NA".equals(line)) title = line;
            }
            // Success: a clean exit with one or two media URLs.
            if (done && p.exitValue() == 0 && !urls.isEmpty() && urls.size() <= 2) {
                String[] out = urls.toArray(new String[urls.size()]);
                synchronized (this) {
                    resolved = out;
                    resolvedAt = System.currentTimeMillis();
                }
                // Redraws so the new title shows on the card.
                rebuildCard();
                return out;
            }
            // Kept so that, if both attempts fail, the last error is thrown.
            last = new IOException(youTubeError(err.toString()));
            logger.warning("WebVideoPlayer: yt-dlp failed for " + source.youtubeId
                    + ": " + err.toString().trim());
            // Update yt-dlp once, then retry.
            if (attempt == 0) {
                setCard("Updating YouTube support", -1, false);
                // If the update cannot run, the loop stops and the first error is thrown without a
                // second attempt.
                if (!WebMediaTools.updateYtDlpOnce()) break;
            }
        }
        throw last;
    }

    /** What yt-dlp said, condensed: its last ERROR line without the video id prefix. */
    private static String youTubeError(String stderr) {
        // Only the last ERROR: line is kept; the six-character prefix is cut off.
        String msg = null;
        for (String line : stderr.split("\\r?\\n")) {
            if (line.startsWith("ERROR:")) msg = line.substring(6).trim();
        }
        if (msg == null) return "YouTube did not answer";
        // Removes a leading "[youtube] <11-character id>:" prefix so only the message remains.
        msg = msg.replaceFirst("^\\[youtube\\]\\s*[A-Za-z0-9_-]{11}:\\s*", "");
        // Checks run in order and the first match decides; anything unmatched falls through to the
        // first-sentence cut.
        if (msg.contains("Sign in to confirm")) return "YouTube asks to confirm you're not a bot - try again later";
        if (msg.toLowerCase(Locale.ROOT).contains("private")) return "This video is private";
        if (msg.toLowerCase(Locale.ROOT).contains("unavailable")) return "This video is unavailable";
        if (msg.toLowerCase(Locale.ROOT).matches(".*\\bage\\b.*")) return "This video is age-restricted";
        // Example: "Some message. More detail" becomes "Some message"; a message without ". " is
        // returned whole.
        int cut = msg.indexOf(". "); // one sentence is plenty for a card line
        return cut > 0 ? msg.substring(0, cut) : msg;
    }

    /**
     * The result of one ffmpeg run, read by play() to decide whether to retry without audio,
     * re-resolve, or fail.
     */
    private static final class Run {
        /** Ended before a single frame was decoded. */
        boolean failedEarly;
        /** Failed because the input carried no audio stream - retry without audio. */
        boolean noAudioStream;
        /** Human-readable cause when failedEarly (shown on the card). */
        String error;
    }

    /**
     * One ffmpeg run decoding from `s.startPts`, read in real time (-re). Video arrives as
     * raw RGBA on stdout; with audio enabled a loopback listener receives the s16le stream
     * for the audio thread.
     */
    private Run launch(Session s, String[] inputs, boolean withAudio) throws Exception {
        Run run = new Run();
        String ffmpeg = WebMediaTools.ffmpeg();
        // Checked again here because the tools could be missing even after play() saw them ready.
        if (ffmpeg == null) throw new IOException("ffmpeg is missing");
        ServerSocket audioServer = null;
        if (withAudio) {
            // Port 0 picks a free ephemeral port; the backlog of 1 on the loopback address leaves
            // room for ffmpeg's single audio connection.
            audioServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // Limits accept() in audioLoop to 30 s, after which the wall clock paces the video.
            audioServer.setSoTimeout(30000);
        }

        List<String> cmd = new ArrayList<String>();
        cmd.add(ffmpeg);
        cmd.add("-hide_banner"); cmd.add("-nostdin");
        cmd.add("-loglevel"); cmd.add("error");

        // Locale.ROOT keeps a dot as the decimal mark for ffmpeg; a negative startPts is clamped
        // to 0.
        String start = String.format(Locale.ROOT, "%.3f", Math.max(0, s.startPts));
        // Each input is read through a local relay (see WebStreamRelay), so ffmpeg only
        // ever opens a loopback source.
        List<WebStreamRelay> relays = new ArrayList<WebStreamRelay>();
        for (String in : inputs) {
            WebStreamRelay relay;
            try {
                // Each input gets its own relay; a failure closes the relays and server opened so
                // far before rethrowing.
                relay = new WebStreamRelay(in);
            } catch (IOException e) {
                for (WebStreamRelay r : relays) r.close();
                if (audioServer != null) audioServer.close();
                throw e;
            }
            relays.add(relay);
            // The whitelists apply per input, so they are repeated before every -i.
            cmd.add("-protocol_whitelist"); cmd.add(PROTOCOLS);
            cmd.add("-format_whitelist"); cmd.add(FORMATS);
            // -re makes ffmpeg read at native speed, so frames arrive roughly in real time and the
            // ring stays small.
            cmd.add("-re");
            // Starts under 0.01 s skip the seek; -ss placed before -i seeks the input and applies
            // to each input, keeping video and audio aligned.
            if (s.startPts > 0.01) {
                cmd.add("-ss"); cmd.add(start); // input-level (before -i)
            }
            cmd.add("-i"); cmd.add(relay.localUrl());
        }

        // The first input's first video stream is the only video output; -an and -sn keep audio
        // and subtitles off stdout.
        cmd.add("-map"); cmd.add("0:v:0");
        cmd.add("-an"); cmd.add("-sn");
        // Scales to fit inside width x height, pads the rest with black centred, resamples to FPS
        // and emits RGBA, so each stdout frame is exactly frameBytes.
        cmd.add("-vf"); cmd.add(
                "scale=" + width + ":" + height
                + ":force_original_aspect_ratio=decrease:flags=bicubic"
                + ",pad=" + width + ":" + height + ":(ow-iw)/2:(oh-ih)/2:color=black"
                + ",fps=" + FPS
                + ",format=rgba");
        cmd.add("-f"); cmd.add("rawvideo"); cmd.add("pipe:1");

        if (withAudio) {
            // With two inputs the audio comes from the second (the m4a of a resolved pair);
            // otherwise from the first input's first audio stream.
            cmd.add("-map"); cmd.add((inputs.length > 1 ? "1" : "0") + ":a:0");
            cmd.add("-vn"); cmd.add("-sn");
            cmd.add("-ac"); cmd.add("2");
            cmd.add("-ar"); cmd.add(Integer.toString(SAMPLE_RATE));
            cmd.add("-f"); cmd.add("s16le");
            // ffmpeg connects to the audio ServerSocket over TCP and writes raw 48 kHz stereo
            // s16le.
            cmd.add("tcp://127.0.0.1:" + audioServer.getLocalPort());
        }

        Process p;
        try {
            p = new ProcessBuilder(cmd).start();
        } catch (IOException e) {
            // Nothing has started yet, so only the relays and the audio server need closing.
            for (WebStreamRelay r : relays) r.close();
            if (audioServer != null) audioServer.close();
            throw e;
        }
        LIVE.add(p);
        // Published so Session.stop() can kill this ffmpeg from another thread.
        s.process = p;
        StringBuilder err = new StringBuilder();
        Thread errDrain = drainAsync(p.getErrorStream(), err);

        final ServerSocket server = audioServer;
        Thread audioThread = null;
        if (withAudio) {
            audioThread = new Thread(new Runnable() { public void run() { s.audioLoop(server); } },
                    "SkloGraphics-webvideo-audio");
            audioThread.setDaemon(true);
            audioThread.start();
        } else {
            // Without audio the first frame starts the wall clock.
            s.noAudio();
        }

        int frames = 0;
        try {
            try (DataInputStream in = new DataInputStream(p.getInputStream())) {
                while (!s.stopped) {
                    // Blocks up to 100 ms, so a stop() is noticed within that time.
                    Frame f = s.freeFrame();
                    if (f == null) continue; // stopped checked at loop head
                    try {
                        // EOF before a full frame ends the stream; the partly filled buffer goes
                        // back to the pool.
                        in.readFully(f.px);
                    } catch (EOFException end) {
                        f.recycle();
                        break;
                    }
                    // pts counts frames from the seek point: with startPts 12.5 the fourth frame
                    // (frames 3) gets 12.6.
                    f.pts = s.startPts + frames / (double) FPS;
                    frames++;
                    // Called once per run, before the frame is queued.
                    if (frames == 1) s.firstFrame();
                    // offer() fails only once stopped, so the loop ends with the session.
                    if (!s.offer(f)) break; // offer recycles a frame it did not queue
                    if (!everStarted) {
                        // Set on the first queued frame of any session, then the card text is
                        // cleared.
                        everStarted = true;
                        setCard("", -1, false);
                    }
                }
            } catch (IOException pipeError) {
                // Stopping kills ffmpeg, so a broken pipe then is expected and not logged.
                if (!s.stopped) logger.log(Level.FINE, "WebVideoPlayer: video pipe closed", pipeError);
            }
        } finally {
            // On a natural end ffmpeg exits by itself, so it is only killed when stopped.
            if (s.stopped) p.destroyForcibly();
            p.waitFor(5, TimeUnit.SECONDS);
            LIVE.remove(p);
            // Closing the server also makes a pending accept() in audioLoop fail with an
            // IOException.
            if (audioServer != null) audioServer.close(); // unblocks a never-connecting accept
            for (WebStreamRelay r : relays) r.close();
            errDrain.join(2000);
            if (audioThread != null) {
                // Give the audio thread time to play out its buffer unless stopped.
                audioThread.join(s.stopped ? 2000 : 15000);
            }
        }

        String errors = err.toString();
        // A stopped session is never reported as failed, even with zero frames.
        if (frames == 0 && !s.stopped) {
            run.failedEarly = true;
            // Matches ffmpeg's messages for a -map that found no audio stream, which makes play()
            // retry without audio.
            run.noAudioStream = withAudio && (errors.contains("matches no streams")
                    || errors.contains("does not contain any stream"));
            run.error = ffmpegError(errors);
            // A relay's own error is more specific than ffmpeg's.
            for (WebStreamRelay r : relays) {
                // When several relays report errors, the last one checked wins.
                if (r.lastError() != null) run.error = "the video server: " + r.lastError();
            }
            if (!run.noAudioStream) {
                logger.warning("WebVideoPlayer: ffmpeg failed for " + source.url
                        + ": " + errors.trim());
            }
        }
        return run;
    }

    /** ffmpeg's last error line, shortened for the card. */
    private static String ffmpegError(String stderr) {
        // The last non-blank stderr line is taken as the cause.
        String last = null;
        for (String line : stderr.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) last = line.trim();
        }
        if (last == null) return "the video could not be played";
        if (last.contains("403")) return "the video server refused access (403)";
        if (last.contains("404")) return "video not found (404)";
        // Longer lines are cut to 120 characters for the card.
        return last.length() > 120 ? last.substring(0, 120) : last;
    }

    /**
     * Runs on the control thread; logs with the stack trace, then marks the player failed.
     */
    private void fail(Session s, String message, Throwable e) {
        logger.log(Level.WARNING, "WebVideoPlayer: " + source.url + ": " + message, e);
        synchronized (this) {
            // Clears the reference only if this session is still current; failed is set either
            // way, so drawn() never starts another.
            if (session == s) session = null;
            failed = true;
        }
        s.stop();
        // The error card stays, since failed blocks any later session from replacing it.
        setCard(message, -1, true);
    }

    /** One play of the stream, from `startPts`, until stopped. */
    private final class Session {
        /**
         * Fixed at construction: the position the clock and frame pts count from.
         */
        final double startPts;
        /**
         * The frame buffers move between the two queues: free waits for the decoder, ready waits
         * for the paint thread.
         */
        final ArrayBlockingQueue<Frame> ready, free;
        /**
         * Volatile and checked by every loop (decode, offer, audio, resolve) so one stop() ends
         * them all.
         */
        volatile boolean stopped;
        /** A frame has been taken for display. */
        volatile boolean framesShown;
        /** Pts of the frame takeDue last returned, -1 before the first one. */
        volatile double lastShownPts = -1;
        /** Held (not painted for a while): clock frozen, audio line paused. */
        private volatile boolean held;
        /**
         * Written by launch() on the control thread; read by stop() on whatever thread calls it.
         */
        volatile Process process;
        volatile SourceDataLine line;
        volatile Socket audioSocket;
        /**
         * True once audio bytes have gone to the line; from then on the line position is the
         * clock.
         */
        private volatile boolean audioRunning;

        // Wall clock used when there is no audio line: base position plus the time since
        // wallNanos, frozen while held.
        private volatile boolean wallRunning;
        /**
         * Position in seconds at wallNanos; while held, clock() returns it unchanged.
         */
        private volatile double wallBase;
        /**
         * System.nanoTime() at the moment wallBase was taken.
         */
        private volatile long wallNanos;
        /** False when this run has no audio, so firstFrame() starts the wall clock. */
        private volatile boolean expectAudio = true;

        Session(double startPts) {
            this.startPts = startPts;
            // Frame count = 48 MiB / frameBytes, limited to 6..45: 1280x720 gives 13, 1920x1080
            // gives 6 (raised from 6.07 down), 428x240 gives 45.
            int count = (int) Math.max(6L,
                    Math.min(45L, MAX_QUEUE_BYTES / frameBytes));
            // Both queues share the same capacity and every frame starts in free, so neither queue
            // can overflow.
            this.ready = new ArrayBlockingQueue<Frame>(count);
            this.free = new ArrayBlockingQueue<Frame>(count);
            for (int i = 0; i < count; i++) {
                this.free.offer(new Frame(frameBytes, free));
            }
        }

        /**
         * Audio position wins when the line is playing, then the wall clock, then the fixed start
         * position.
         */
        double clock() {
            SourceDataLine l = line;
            if (audioRunning && l != null) {
                // Example: startPts 30 with the line at frame 96000 gives 30 + 2.0 = 32.0 s;
                // because a stopped line stops counting, holding freezes this clock too.
                return startPts + l.getLongFramePosition() / (double) SAMPLE_RATE;
            }
            if (wallRunning) {
                // Example: wallBase 5.0 and 1.5 s since wallNanos gives 6.5.
                return held ? wallBase : wallBase + (System.nanoTime() - wallNanos) / 1e9;
            }
            return startPts; // no clock running yet
        }

        /** A buffer for the next frame; null when none became free or when interrupted. */
        Frame freeFrame() {
            try {
                // Bounded wait so the decode loop can notice stop().
                Frame f = free.poll(100, TimeUnit.MILLISECONDS);
                // If no buffer frees up within 100 ms, the oldest ready frame is taken, dropping
                // it so ffmpeg's output pipe keeps moving.
                if (f == null) f = ready.poll(); // all frames queued: stay live by dropping one
                return f;
            } catch (InterruptedException e) {
                // An interrupt ends the session's decoding just like stop().
                stopped = true;
                return null;
            }
        }

        /** Queues a decoded frame; false (frame recycled) when stopped. */
        boolean offer(Frame f) {
            try {
                while (!stopped) {
                    // Retries in 100 ms steps so a stop() is seen while the ready queue is full.
                    if (ready.offer(f, 100, TimeUnit.MILLISECONDS)) return true;
                }
            } catch (InterruptedException e) {
                stopped = true;
            }
            // Returned to the free queue, so a stopped session loses no buffer.
            f.recycle();
            return false;
        }

        /** Hold on/off: freezes the wall clock and stops the audio line while on. */
        synchronized void hold(boolean on) {
            // Synchronized with audioLoop's publish block, so a line that appears during a hold
            // also stays stopped.
            if (on == held) return;
            if (wallRunning) {
                // clock() is read before held is set; once held is true clock() would already
                // return the old wallBase.
                if (on) wallBase = clock();
                else wallNanos = System.nanoTime();
            }
            held = on;
            // A stopped line stops playing and its frame position stops advancing.
            SourceDataLine l = line;
            if (l != null) { if (on) l.stop(); else l.start(); }
        }

        /** Marks the run as silent: the wall clock starts at the first frame. */
        void noAudio() {
            // Called by launch() before frames arrive, so firstFrame() knows to start the wall
            // clock.
            expectAudio = false;
        }

        /** Called on the first decoded frame; starts the wall clock for a silent run. Otherwise
         *  the audio loop drives the clock. */
        void firstFrame() {
            if (!expectAudio) {
                // With audio, the audio loop starts the clock instead, which keeps frames from
                // racing ahead before sound begins.
                startWall(startPts);
            }
        }

        /** Starts the wall clock at `from`. */
        private void startWall(double from) {
            // wallBase and wallNanos are set before wallRunning, so clock() never uses the wall
            // clock with stale values.
            wallBase = from;
            wallNanos = System.nanoTime();
            wallRunning = true;
        }

        /** Accepts the audio socket, opens the line, plays until disconnect. */
        void audioLoop(ServerSocket server) {
            SourceDataLine l = null;
            Socket sock = null;
            try {
                try {
                    // Blocks until ffmpeg connects, the 30 s timeout passes, or launch() closes
                    // the server.
                    sock = server.accept();
                } catch (SocketTimeoutException e) {
                    // Without an audio connection, video still plays at wall-clock pace from the
                    // start position.
                    startWall(startPts); // no audio connection: the wall clock owns pacing
                    return;
                }
                // Published before the stopped check so stop() can close it from another thread.
                audioSocket = sock;
                if (stopped) return;
                // Signed, little-endian, 16-bit stereo at SAMPLE_RATE, matching ffmpeg's s16le
                // output.
                AudioFormat fmt = new AudioFormat(SAMPLE_RATE,
                        16, 2, true, false);
                try {
                    l = AudioSystem.getSourceDataLine(fmt);
                    l.open(fmt, AUDIO_BUFFER_BYTES);
                    setVolume(l);
                    // Publish and start atomically with respect to hold(): a held line stays
                    // stopped.
                    synchronized (this) {
                        line = l;
                        if (!held) l.start();
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "WebVideoPlayer: no audio output, playing silently", e);
                    // With no line, the bytes are still read and discarded, so ffmpeg is not
                    // blocked writing audio.
                    l = null; // video then runs on the wall clock
                }

                InputStream in = sock.getInputStream();
                byte[] buf = new byte[8192];
                int carry = 0;
                int n;
                // Reads into buf after the carried-over bytes; a return of 0 or -1, or a stop,
                // ends the loop.
                while (!stopped && (n = in.read(buf, carry, buf.length - carry)) > 0) {
                    int total = carry + n;
                    // Example: 8190 bytes in total gives 8188 to write and 2 carried over, which
                    // are moved to the front of buf before the next read.
                    int whole = total - total % 4; // keep stereo s16 frames aligned
                    if (l != null) {
                        // Blocks while the line's buffer is full, so playback sets the pace of
                        // reading.
                        l.write(buf, 0, whole);
                        if (!audioRunning) audioRunning = true;
                    } else if (!wallRunning) {
                        // Silent playback: the wall clock starts when the first audio bytes
                        // arrive.
                        startWall(startPts);
                    }
                    carry = total - whole;
                    if (carry > 0) System.arraycopy(buf, whole, buf, 0, carry);
                }
                // Plays out the buffered tail on a natural end; skipped once stopped.
                if (l != null && !stopped) l.drain();
            } catch (IOException e) {
                if (!stopped) logger.log(Level.FINE, "WebVideoPlayer: audio stream closed", e);
            } finally {
                // Taken while audioRunning and line are still set, so the wall clock continues
                // from the exact audio position with no jump.
                double at = clock(); // while line is still published: the audio position
                startWall(at); // hand pacing to the wall clock
                audioRunning = false;
                if (l != null) {
                    l.stop();
                    l.close();
                }
                // Cleared last so clock() from then on uses the wall clock.
                line = null;
                if (sock != null) try {
                    sock.close();
                } catch (IOException ignored) {}
            }
        }

        void stop() {
            // Set first so every loop sees the stop before the resources below are torn down.
            stopped = true;
            Process p = process;
            // Killing ffmpeg closes its stdout, which ends the decode loop's blocked readFully.
            if (p != null) p.destroyForcibly();
            Socket sock = audioSocket;
            if (sock != null) try {
                // Closing the socket makes a blocked audio read throw, which ends audioLoop.
                sock.close();
            } catch (IOException ignored) {}
            SourceDataLine l = line;
            // Only stopped here; audioLoop's finally closes the line.
            if (l != null) l.stop();
            Frame f;
            while ((f = ready.poll()) != null) f.recycle();
        }
    }

    /** Applies the configured volume to the line as master gain in dB; 0 maps to the
     *  minimum gain. */
    private static void setVolume(SourceDataLine l) {
        // The setting is clamped to 0..1 before use.
        float vol = Math.max(0f, Math.min(1f, SkloGraphics.webVideoVolume));
        if (!l.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
        FloatControl gain = (FloatControl) l.getControl(FloatControl.Type.MASTER_GAIN);
        // Linear volume becomes decibels: 0.5 gives about -6.02 dB and 1.0 gives 0 dB; zero or
        // almost zero uses the control's minimum.
        float db = vol <= 0.0001f ? gain.getMinimum() : (float) (20.0 * Math.log10(vol));
        // Clamped to the control's range, since setValue accepts only values inside it.
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
    }

    /** Loads YouTube's thumbnail for the status card. */
    private void fetchPoster() {
        Thread t = new Thread(new Runnable() { public void run() {
            // The larger thumbnail is tried first; the smaller one only if that fails or cannot be
            // read.
            for (String name : new String[] { "maxresdefault.jpg", "mqdefault.jpg" }) {
                try {
                    byte[] data = WebNet.fetch(
                            "https://i.ytimg.com/vi/" + source.youtubeId + "/" + name, 4 * 1024 * 1024);
                    // ImageIO returns null for data it cannot decode, which moves on to the next
                    // name.
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                    if (img == null) continue; // unreadable: try the next one
                    poster = img;
                    // Redraws so the poster shows under the current status.
                    rebuildCard();
                    return;
                } catch (Exception e) {
                    logger.log(Level.FINE, "WebVideoPlayer: no thumbnail " + name, e);
                }
            }
        }}, "SkloGraphics-webvideo-poster");
        t.setDaemon(true);
        t.start();
    }

    /** Updates the status/error card when anything changed. */
    private void setCard(String text, int percent, boolean error) {
        // Skips a redraw when text, percent and error state all match, which keeps the install
        // poll from redrawing every 250 ms without change.
        if (text.equals(cardText) && percent == cardPercent && error == cardError) return;
        cardText = text;
        cardPercent = percent;
        cardError = error;
        rebuildCard();
    }

    /** Renders the card as RGBA and bumps its version. */
    private void rebuildCard() {
        // Drawing and the version bump happen under one lock, so a version always matches the
        // array drawn with it.
        synchronized (cardLock) {
            card = drawCard();
            cardVersion++;
        }
    }

    private byte[] drawCard() {
        int w = width, h = height;
        // Drawn in ARGB, then converted to RGBA bytes at the end.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setColor(new Color(12, 14, 18));
        g.fillRect(0, 0, w, h);
        BufferedImage p = poster;
        if (p != null) {
            // Cover the frame: scale to fill, crop the overhang.
            double s = Math.max(w / (double) p.getWidth(), h / (double) p.getHeight());
            int dw = (int) Math.ceil(p.getWidth() * s), dh = (int) Math.ceil(p.getHeight() * s);
            g.drawImage(p, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
        }
        // Dim towards the bottom so the text stays legible over any poster.
        g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, p != null ? 70 : 0), 0, h, new Color(0, 0, 0, 200)));
        g.fillRect(0, 0, w, h);
        // Example: height 720 gives a pad of 30; small frames keep at least 10.
        final int PAD = Math.max(10, h / 24);   // padding for text & title ribbon

        String t = title;
        // ********* Title *********
        if (t != null && !t.isEmpty()) {
            // At 720 the title band is 144 px high, fading from dark to clear.
            int ribbon = h / 5;
            g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 170), 0, h / 5f, new Color(0, 0, 0, 0)));
            g.fillRect(0, 0, w, ribbon);
            g.setFont(new Font("SansSerif", Font.BOLD, Math.max(12, h / 20)));
            g.setColor(new Color(240, 240, 240));
            // The baseline sits one pad plus the ascent down, so the text's top lines up with the
            // pad.
            g.drawString(ellipsize(g.getFontMetrics(), t, w - PAD * 2), PAD, PAD + g.getFontMetrics().getAscent());
        }
        // ********* Status symbol: cross on error, play triangle otherwise *********
        int cx = w / 2, cy = h / 2, r = Math.max(18, h / 9);
        final String text = cardText;
        if (cardError) {
            g.setColor(new Color(0, 0, 0, 150));
            g.fillOval(cx - r, cy - r, r * 2, r * 2);
            g.setColor(new Color(235, 90, 80));
            g.setStroke(new BasicStroke(Math.max(3f, r / 6f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int k = r / 2;
            g.drawLine(cx - k, cy - k, cx + k, cy + k);
            g.drawLine(cx + k, cy - k, cx - k, cy + k);
        } else if (!text.isEmpty()) {
            g.setColor(new Color(0, 0, 0, 150));
            g.fillOval(cx - r, cy - r, r * 2, r * 2);
            g.setColor(new Color(255, 255, 255, 230));
            int[] xs = { cx - r / 3, cx - r / 3, cx + r / 2 }, ys = { cy - r / 2, cy + r / 2, cy };
            g.fillPolygon(xs, ys, 3);
        }
        // ********* Status text *********
        if (!text.isEmpty()) {
            g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(11, h / 24)));
            FontMetrics fm = g.getFontMetrics();
            // Suffix: the percentage when known, "..." while loading, nothing on error.
            String line = ellipsize(fm, text + (cardPercent >= 0 ? " - " + cardPercent + "%" : (cardError ? "" : "...")), w - PAD * 2);
            int ty = cy + r + PAD + fm.getAscent();
            g.setColor(new Color(0, 0, 0, 160));
            // A shadow copy one pixel down and right behind the text.
            g.drawString(line, cx - fm.stringWidth(line) / 2 + 1, ty + 1);
            g.setColor(cardError ? new Color(255, 200, 195) : new Color(235, 235, 235));
            g.drawString(line, cx - fm.stringWidth(line) / 2, ty);
            // Progress bar below the text
            if (cardPercent >= 0) {
                // At width 1280 and pad 30: bar width min(1160, 640) = 640, height max(4, 8) = 8.
                int bw = Math.min(w - PAD * 4, w / 2), bh = Math.max(4, h / 90);
                int bx = cx - bw / 2, by = ty + PAD / 2 + fm.getDescent();
                g.setColor(new Color(255, 255, 255, 60));
                g.fill(new RoundRectangle2D.Float(bx, by, bw, bh, bh, bh));
                g.setColor(new Color(230, 60, 50));
                // The filled part scales with the percent: 40 percent of 640 is 256 px.
                g.fill(new RoundRectangle2D.Float(bx, by, bw * cardPercent / 100f, bh, bh, bh));
            }
        }

        g.dispose();
        // Graphics are released before the pixels are converted.
        return WebImageDecoder.rgba(img);
    }

    /** s truncated to fit maxWidth, with an ellipsis appended. */
    private static String ellipsize(FontMetrics fm, String s, int maxWidth) {
        // Text that already fits is returned unchanged.
        if (fm.stringWidth(s) <= maxWidth) return s;
        String ellipsis = "...";
        int end = s.length();
        while (end > 0 && fm.stringWidth(s.substring(0, end) + ellipsis) > maxWidth) end--;
        return s.substring(0, end) + ellipsis;
    }

    /** Reads a process's output into a buffer on a daemon thread (so pipes never fill). */
    static Thread drainAsync(final InputStream in, final StringBuilder into) {
        // Daemon so a drain thread stuck on a live pipe does not keep the JVM running.
        Thread t = new Thread(new Runnable() { public void run() { drain(in, into); } },
                "SkloGraphics-webvideo-drain");
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void drain(InputStream in, StringBuilder into) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // Runs until the process closes the stream, so the pipe never fills and blocks the
            // process.
            while ((line = r.readLine()) != null) {
                // A null buffer discards the output; otherwise the append and trim run under the
                // builder's lock.
                if (into != null) synchronized (into) {
                    into.append(line).append('\n');
                    // Only the last 8192 characters are kept, so the error parsers see the newest
                    // lines.
                    if (into.length() > 8192) into.delete(0, into.length() - 8192); // keep the tail
                }
            }
        } catch (IOException ignored) {}
    }
}
