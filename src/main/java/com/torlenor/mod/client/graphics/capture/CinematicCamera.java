/*
 * Plays a client-side camera move between two stored poses, each holding x, y, z, yaw and pitch,
 * for filming. Console subcommands store the latest observed pose as point A or B and set a speed
 * or a fixed duration. Points are saved per server in a properties file, along with a speed and a
 * duration that all servers share. Once a shot starts, directly or through recording, each frame()
 * call advances a timer driven by the game clock from clock() and interpolates the pose. Playback
 * ends at t = 1. During the shot the player is hidden and placed at a virtual position below the
 * camera, and a one-time restore flag is raised when it ends.
 */
package com.torlenor.mod.client.graphics.capture;

import com.torlenor.mod.client.graphics.core.ModConsole;
import com.torrodex.client.renderer.cell.CellRenderable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CinematicCamera {
    private static final Logger logger = Logger.getLogger(CinematicCamera.class.getName());
    private static final float TWO_PI = (float)Math.PI * 2.0F;
    /**
     * One file holds the A/B points of every server under '<server>.a' and '<server>.b' keys, plus
     * global 'speed' and 'duration' keys.
     */
    private static final File STORE = new File("mods" + File.separator + "skloGraphics"
        + File.separator + "cinematic.properties");
    /**
     * This is the server whose points are in memory, so load() reloads only after the server name
     * changes.
     */
    private static String loadedServer;
    /**
     * This is set once speed and duration have been read, or once no file was found, so switching
     * servers keeps the in-memory values.
     */
    private static boolean settingsLoaded;
    /**
     * This is the latest pose from observe(); the a/b subcommands clone it, so later observe calls
     * leave saved points unchanged.
     */
    private static final float[] current = new float[5];
    private static float[] pointA;
    private static float[] pointB;
    /**
     * Metres per second, used only while duration is not positive.
     */
    private static float speed = 5.0F;
    /**
     * A value of -1 means unset; any positive value overrides speed.
     */
    private static float duration = -1.0F;
    private static volatile boolean playing;
    /**
     * This is the shot length picked by plan(); frame() divides shotTime by it.
     */
    private static float playDuration;
    private static float shotTime;
    /**
     * This is the game clock in seconds as set by clock(); frame() uses the difference between
     * successive readings as the frame time.
     */
    private static volatile double gameSeconds;
    /**
     * A negative value marks the first frame of a shot, which only records the clock reading.
     */
    private static double lastSeconds = -1.0;
    /**
     * These hold the smoothed frame time, the longest raw frame and two counts, all printed when
     * the shot finishes.
     */
    private static float averageDt;
    private static float maxDt;
    private static int frames;
    private static int hitches;
    /**
     * frame() reuses and overwrites this array on every call, so callers must copy it if they keep
     * it.
     */
    private static final float[] frame = new float[5];
    private static final float EYE_HEIGHT = 1.5F;
    private static final float[] virtual = new float[3];
    /**
     * virtualActive tracks whether the player is being moved with the camera; restorePending is
     * raised on the change from playing to stopped and cleared by takeRestore().
     */
    private static boolean virtualActive;
    private static boolean restorePending;

    private CinematicCamera() {
    }

    /**
     * This acts on a change of state: the first poll while playing logs and sets virtualActive,
     * and the first poll after playback clears it and raises restorePending. A shot that starts
     * and ends between two polls therefore raises no restore.
     */
    public static boolean virtualPlayerActive() {
        if (playing) {
            if (!virtualActive) {
                logger.info("Cinematic: player hidden, position follows the camera client-side only (no movement sent to the server)");
            }

            virtualActive = true;
            return true;
        } else {
            if (virtualActive) {
                virtualActive = false;
                restorePending = true;
            }

            return false;
        }
    }

    /**
     * The player is placed 1.5 m (EYE_HEIGHT) below the camera on y; a camera at y = 20 puts the
     * player at y = 18.5.
     */
    public static float[] virtualPosition() {
        virtual[0] = frame[0];
        virtual[1] = frame[1] - 1.5F;
        virtual[2] = frame[2];
        return virtual;
    }

    /**
     * This returns true exactly once per pending restore, so the caller moves the player back a
     * single time.
     */
    public static boolean takeRestore() {
        if (!restorePending) {
            return false;
        } else {
            restorePending = false;
            logger.info("Cinematic: player restored to its real position and visible again");
            return true;
        }
    }

    /**
     * The player stays hidden from the start of playback until the restore has been taken, which
     * also covers the frames between playback ending and the restore.
     */
    public static boolean hidePlayer() {
        return playing || virtualActive || restorePending;
    }

    /**
     * This puts the camera at point A before the first frame() call; pointA must be non-null.
     */
    private static void seedFrame() {
        System.arraycopy(pointA, 0, frame, 0, 5);
    }

    public static void observe(float x, float y, float z, float rotX, float rotY) {
        current[0] = x;
        current[1] = y;
        current[2] = z;
        current[3] = rotX;
        current[4] = rotY;
    }

    public static boolean isPlaying() {
        return playing;
    }

    /**
     * Ticks plus the fractional offset are divided by 24; tick 48 with offset 0.5 gives 48.5 / 24
     * = 2.0208 s.
     */
    public static void clock(int tickSeconds, float offset) {
        gameSeconds = ((double)tickSeconds + (double)offset) / 24.0;
    }

    /**
     * Advances the shot by the clock delta since the previous call and returns the interpolated
     * pose. Both points must be set, which plan() and beginPlayback() check before playback
     * begins.
     */
    public static float[] frame() {
        double now = gameSeconds;
        // The first call after a reset only records the clock, so the first frame shows t = 0.
        if (lastSeconds < 0.0) {
            lastSeconds = now;
        } else {
            // A clock that goes backwards counts as zero elapsed time.
            float elapsed = (float)Math.max(0.0, now - lastSeconds);
            lastSeconds = now;
            // Frames much longer than the running average are clamped so a hitch does not make the camera jump
            float stall = averageDt > 0.0F ? Math.max(averageDt * 3.0F, 0.033333335F) : 0.033333335F;
            // Example: with averageDt at 0.02 the limit is max(0.06, 1/30) = 0.06 s, so a 0.25 s
            // frame counts as a hitch and advances only 0.06 s. Before any average exists, the
            // limit is 1/30 s.
            if (elapsed > stall) {
                hitches++;
                if (elapsed > maxDt) {
                    maxDt = elapsed;
                }

                elapsed = stall;
            } else if (elapsed > maxDt) {
                maxDt = elapsed;
            }

            // This is an exponential average that weights the newest, clamped frame by 0.1; the
            // first measured frame seeds it directly.
            averageDt = averageDt <= 0.0F ? elapsed : averageDt * 0.9F + elapsed * 0.1F;
            shotTime += elapsed;
            frames++;
        }

        // A zero or negative playDuration jumps straight to the end pose.
        float t = playDuration <= 0.0F ? 1.0F : shotTime / playDuration;
        // Reaching the end clears playing and prints the statistics; this call still returns
        // exactly the B pose.
        if (t >= 1.0F) {
            t = 1.0F;
            playing = false;
            ModConsole.print(String.format(
                Locale.ROOT,
                "Cinematic shot done: %d frames, avg %.1f ms, max %.1f ms, %d hitches (frames over 3x average, smoothed out)",
                frames,
                averageDt * 1000.0F,
                maxDt * 1000.0F,
                hitches
            ));
        }

        // Position moves linearly from A to B.
        for (int i = 0; i < 3; i++) {
            frame[i] = pointA[i] + (pointB[i] - pointA[i]) * t;
        }

        // Yaw turns the short way round and stays within [0, 2*PI)
        float yaw = pointA[3] + wrap(pointB[3] - pointA[3]) * t;
        // Example: with A yaw 6.0 and B yaw 0.5, wrap(-5.5) gives 0.783, so halfway the yaw is
        // 6.392, which exceeds 2*PI and becomes 0.108.
        if (yaw < 0.0F) {
            yaw += (float)Math.PI * 2;
        }

        if (yaw >= (float)Math.PI * 2) {
            yaw -= (float)Math.PI * 2;
        }

        frame[3] = yaw;
        // Pitch is interpolated without wrapping.
        frame[4] = pointA[4] + (pointB[4] - pointA[4]) * t;
        return frame;
    }

    /**
     * The angle difference is moved into [-PI, PI] by whole turns, so the yaw turns the shorter
     * way.
     */
    private static float wrap(float angle) {
        while (angle > Math.PI) {
            angle -= (float)Math.PI * 2;
        }

        while (angle < -Math.PI) {
            angle += (float)Math.PI * 2;
        }

        return angle;
    }

    /**
     * data[1] is the subcommand and data[2] its value. load() runs first, so the points belong to
     * the current server before anything is read or changed.
     */
    public static String command(String[] data) {
        String arg = data.length > 1 ? data[1].toLowerCase(Locale.ROOT) : "";
        load();

        try {
            String result;
            switch (arg) {
                case "a":
                    // The point setters save at once; save() returns an empty string on success,
                    // or a ' (not saved: ...)' note that ends up in the reply.
                    pointA = current.clone();
                    return "Cinematic point A set: " + describe(pointA) + save();
                case "b":
                    pointB = current.clone();
                    return "Cinematic point B set: " + describe(pointB) + save();
                case "speed":
                    if (data.length < 3) {
                        return "Usage: cinematic speed <meters per second>";
                    }

                    // A comma decimal separator is accepted, so '2,5' means 2.5; text that cannot
                    // be parsed reaches the NumberFormatException handler below.
                    float newSpeed = Float.parseFloat(data[2].replace(',', '.'));
                    if (!valid(newSpeed)) {
                        return "Speed must be a number above 0";
                    }

                    speed = newSpeed;
                    // Setting a speed clears the duration, because any positive duration would
                    // override the speed.
                    duration = -1.0F;
                    return "Cinematic speed: " + trim(speed) + " m/s" + plannedDuration() + save();
                case "duration":
                    if (data.length < 3) {
                        return "Usage: cinematic duration <seconds>";
                    }

                    float d = Float.parseFloat(data[2].replace(',', '.'));
                    if (!valid(d)) {
                        return "Duration must be a number above 0";
                    }

                    // The speed is kept, but it only takes effect again after a later speed
                    // command clears the duration.
                    duration = d;
                    return "Cinematic duration: " + trim(duration) + " s" + plannedSpeed() + save();
                case "start":
                    return start();
                case "record":
                    return record();
                case "stop":
                    if (!playing) {
                        return "No cinematic shot running";
                    }

                    playing = false;
                    return "Cinematic shot stopped";
                case "":
                    return status();
                default:
                    result = usage();
                    return result;
            }
        } catch (NumberFormatException e) {
            return "Not a number: " + e.getMessage();
        }
    }

    /**
     * A missing or blank server name falls back to 'default', so points still get a key.
     */
    private static String server() {
        String name = CellRenderable.world != null ? CellRenderable.world.getServerName() : null;
        return name != null && !name.trim().isEmpty() ? name.trim() : "default";
    }

    /**
     * Switching servers stops playback and drops the old points before this server's points are
     * read; if no file exists, both points stay unset.
     */
    private static void load() {
        String server = server();
        if (server.equals(loadedServer)) {
            return;
        }
        loadedServer = server;
        playing = false;
        pointA = null;
        pointB = null;
        if (!STORE.isFile()) {
            settingsLoaded = true;
            return;
        }

        Properties props = new Properties();
        try (InputStream in = new FileInputStream(STORE)) {
            props.load(in);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cinematic: could not read " + STORE, e);
            return;
        }

        // parse() returns null for missing or malformed entries, which leaves that point unset.
        pointA = parse(props.getProperty(server + ".a"));
        pointB = parse(props.getProperty(server + ".b"));
        // Speed and duration are shared by all servers and only read once
        if (!settingsLoaded) {
            settingsLoaded = true;
            float savedSpeed = number(props.getProperty("speed"));
            if (valid(savedSpeed)) {
                speed = savedSpeed;
            }

            float savedDuration = number(props.getProperty("duration"));
            // A missing, unparsable or non-positive saved duration means speed mode.
            duration = valid(savedDuration) ? savedDuration : -1.0F;
        }
    }

    /**
     * Zero, negatives and infinity are rejected, and NaN fails the > 0 test, so it is rejected
     * too.
     */
    private static boolean valid(float v) {
        return v > 0.0F && !Float.isInfinite(v);
    }

    /**
     * NaN signals an absent or unparsable value, which valid() then rejects.
     */
    private static float number(String value) {
        if (value == null) {
            return Float.NaN;
        }

        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * The file is read again so the points of other servers survive, and then this server's points
     * and the shared settings are overwritten.
     */
    private static String save() {
        Properties props = new Properties();
        if (STORE.isFile()) {
            try (InputStream in = new FileInputStream(STORE)) {
                props.load(in);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cinematic: could not read " + STORE, e);
                return " (not saved: " + e.getMessage() + ")";
            }
        }

        // Points are stored under the server that load() last read, the same key they were loaded
        // from.
        String server = loadedServer != null ? loadedServer : server();
        put(props, server + ".a", pointA);
        put(props, server + ".b", pointB);
        props.setProperty("speed", Float.toString(speed));
        // An unset duration is removed rather than stored as -1, because load() treats a missing
        // key as speed mode.
        if (duration > 0.0F) {
            props.setProperty("duration", Float.toString(duration));
        } else {
            props.remove("duration");
        }

        // Written to a temporary file first, then moved over the old one
        File tmp = new File(STORE.getPath() + ".tmp");

        try {
            File dir = STORE.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }

            try (OutputStream out = new FileOutputStream(tmp)) {
                props.store(
                    out,
                    "SkloGraphics cinematic camera: <server>.a / <server>.b = x,y,z,yaw,pitch; speed in m/s; duration in s (overrides speed when set)"
                );
            }

            // File.renameTo is not guaranteed to overwrite an existing file, so the old file is
            // deleted first.
            if (STORE.exists() && !STORE.delete()) {
                throw new IOException("cannot replace " + STORE);
            } else if (!tmp.renameTo(STORE)) {
                throw new IOException("cannot rename " + tmp);
            } else {
                return "";
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cinematic: could not save " + STORE, e);
            return " (not saved: " + e.getMessage() + ")";
        }
    }

    /**
     * A null point removes its key, so an unset point does not stay in the file; otherwise the
     * floats are joined with commas.
     */
    private static void put(Properties props, String key, float[] p) {
        if (p == null) {
            props.remove(key);
        } else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < p.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }

                sb.append(Float.toString(p[i]));
            }

            props.setProperty(key, sb.toString());
        }
    }

    /**
     * Only exactly five finite comma-separated floats are accepted, for example
     * '4.0,12.5,8.0,1.57,-0.2'; anything else, including NaN or Infinity text, yields null.
     */
    private static float[] parse(String value) {
        if (value == null) {
            return null;
        } else {
            String[] parts = value.split(",");
            if (parts.length != 5) {
                return null;
            } else {
                float[] p = new float[5];

                try {
                    for (int i = 0; i < 5; i++) {
                        p[i] = Float.parseFloat(parts[i].trim());
                        if (Float.isNaN(p[i]) || Float.isInfinite(p[i])) {
                            return null;
                        }
                    }

                    return p;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
    }

    /**
     * Returns an error message or null and sets playDuration. A positive duration is used as it
     * is; otherwise the time is distance / speed, so 40 m at 5 m/s gives 8 s. Points closer than
     * 0.01 m need a duration.
     */
    private static String plan() {
        if (pointA != null && pointB != null) {
            if (playing) {
                return "A cinematic shot is already running (cinematic stop to abort)";
            } else {
                if (duration > 0.0F) {
                    playDuration = duration;
                } else {
                    if (distance() < 0.01F) {
                        return "Points A and B share a position - use 'cinematic duration <seconds>' for a pan";
                    }

                    playDuration = distance() / speed;
                }

                return null;
            }
        } else {
            return "Set both points first (cinematic a / cinematic b)";
        }
    }

    /**
     * The planned length goes to RecordCapture.commandLinked, which returns a failure text or
     * null; playback itself is not started here.
     */
    private static String record() {
        String error = plan();
        if (error != null) {
            return error;
        } else {
            String failure = RecordCapture.commandLinked(playDuration);
            return failure != null
                ? failure
                : "Cinematic shot recording: "
                    + trim(distance())
                    + " m in "
                    + trim(playDuration)
                    + " s, starts with the first frame";
        }
    }

    /**
     * This stops playback without a message, unlike the stop subcommand.
     */
    static void abort() {
        playing = false;
    }

    /**
     * Performs the same reset as start() without a reply, and does nothing unless both points
     * exist and a positive playDuration was planned.
     */
    static void beginPlayback() {
        if (pointA != null && pointB != null && !(playDuration <= 0.0F)) {
            shotTime = 0.0F;
            lastSeconds = -1.0;
            averageDt = 0.0F;
            maxDt = 0.0F;
            frames = 0;
            hitches = 0;
            seedFrame();
            playing = true;
        }
    }

    /**
     * The timer and statistics are reset, so frame() begins a fresh shot at point A.
     */
    private static String start() {
        String error = plan();
        if (error != null) {
            return error;
        } else {
            float distance = distance();
            shotTime = 0.0F;
            lastSeconds = -1.0;
            averageDt = 0.0F;
            maxDt = 0.0F;
            frames = 0;
            hitches = 0;
            seedFrame();
            playing = true;
            return "Cinematic shot started: "
                + trim(distance)
                + " m in "
                + trim(playDuration)
                + " s (cinematic stop to abort)";
        }
    }

    private static float distance() {
        float dx = pointB[0] - pointA[0];
        float dy = pointB[1] - pointA[1];
        float dz = pointB[2] - pointA[2];
        return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static String plannedDuration() {
        return pointA != null && pointB != null
            ? " (A to B: " + trim(distance() / speed) + " s)"
            : "";
    }

    /**
     * This is only called while duration is positive, so the divisor is never zero.
     */
    private static String plannedSpeed() {
        return pointA != null && pointB != null
            ? " (A to B: " + trim(distance() / duration) + " m/s)"
            : "";
    }

    private static String status() {
        StringBuilder sb = new StringBuilder("cinematic: A=");
        sb.append(pointA == null ? "unset" : describe(pointA));
        sb.append(" | B=").append(pointB == null ? "unset" : describe(pointB));
        sb.append(" | ").append(duration > 0.0F ? "duration " + trim(duration) + " s" : "speed " + trim(speed) + " m/s");
        if (duration > 0.0F) {
            sb.append(plannedSpeed());
        } else {
            sb.append(plannedDuration());
        }

        if (playing) {
            sb.append(" | playing");
        }

        return sb.append(" | ").append(usage()).toString();
    }

    private static String usage() {
        return "Usage: cinematic [a | b | speed <m/s> | duration <s> | start | record | stop]";
    }

    /**
     * x and z are divided by 4 and shown as tile coordinates, and y is shown as height; x = 50
     * gives tile 12.5. Angles are converted from radians to degrees.
     */
    private static String describe(float[] p) {
        return String.format(
            Locale.ROOT,
            "tile %.1f, %.1f height %.1f m, yaw %.0f, pitch %.0f",
            p[0] / 4.0F,
            p[2] / 4.0F,
            p[1],
            Math.toDegrees((double)p[3]),
            Math.toDegrees((double)p[4])
        );
    }

    /**
     * Whole numbers print without decimals, so 8.0 becomes '8'; other values get two decimals, so
     * 2.5 becomes '2.50'.
     */
    private static String trim(float v) {
        return v == (float)((long)v)
            ? Long.toString((long)v)
            : String.format(Locale.ROOT, "%.2f", v);
    }
}
