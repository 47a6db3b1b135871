/*
 * Decides whether a web media URL is a video and, if so, describes what to play: parse recognises
 * YouTube links (watch, youtu.be, embed, shorts, live and v paths, on the usual host variants) and
 * direct links to a file in one of the containers ffmpeg is allowed to open. A YouTube link is
 * reduced to its 11-character id and rebuilt as a plain watch URL, so playlist and tracking
 * parameters never reach yt-dlp. The start offset comes from t= or start= (seconds, 1h2m3s or
 * m:ss forms) and the loop flag from loop=; for YouTube both are read from the query and the
 * fragment, for a direct file only from the fragment, since its query belongs to its server.
 * Instances are immutable.
 */
package com.torlenor.mod.client.graphics.web;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playable video URL: a direct video file or a YouTube video, with a start offset and a loop
 * flag.
 */
final class WebVideoSource
{
    /** Extensions of directly playable files; they match the demuxers WebVideoPlayer allows. */
    private static final String[] VIDEO_EXTENSIONS =
            {".mp4", ".m4v", ".mov", ".webm", ".mkv", ".3gp", ".3g2", ".mj2"};

    /** A YouTube video id: exactly 11 characters of the URL-safe base64 alphabet. */
    private static final Pattern YOUTUBE_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    /** "1h2m3s", "2m", "90s" and the like; every part is optional but at least one is needed. */
    private static final Pattern HMS =
            Pattern.compile("(?:(\\d+(?:\\.\\d+)?)h)?(?:(\\d+(?:\\.\\d+)?)m)?(?:(\\d+(?:\\.\\d+)?)s)?");

    /** "1:30" or "1:02:03". */
    private static final Pattern CLOCK = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+(?:\\.\\d+)?)");

    /** Start offsets beyond a day are treated as nonsense and ignored. */
    private static final double MAX_START = 24 * 3600.0;

    /** What is played: the direct file's URL, or the canonical watch URL of a YouTube video. */
    final String url;
    /** The YouTube id, or null for a direct file. */
    final String youtubeId;
    /** Start offset in seconds, 0 or more. */
    final double start;
    /** Whether playback restarts from start when the video ends. */
    final boolean loop;

    private WebVideoSource(String url, String youtubeId, double start, boolean loop)
    {
        this.url = url;
        this.youtubeId = youtubeId;
        this.start = start;
        this.loop = loop;
    }

    boolean isYouTube()
    {
        return youtubeId != null;
    }

    /** The video a URL names, or null when it is not a safe URL of a recognised video. */
    static WebVideoSource parse(String url)
    {
        if (!WebNet.isSafeHttpUrl(url))
        {
            return null;
        }
        URI uri;
        try
        {
            uri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            return null;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (host.endsWith("."))
        {
            host = host.substring(0, host.length() - 1);
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        Map<String, String> query = params(uri.getRawQuery());
        Map<String, String> fragment = params(uri.getRawFragment());

        String id = youTubeId(host, path, query);
        if (id != null)
        {
            // Fragment values (the older "#t=1m30s" links) win over the query's.
            Map<String, String> all = new HashMap<String, String>(query);
            all.putAll(fragment);
            return new WebVideoSource("https://www.youtube.com/watch?v=" + id, id, startOf(all), loopOf(all));
        }
        if (isVideoFile(path))
        {
            // The fragment is never sent to the server; it is dropped from what is played.
            int hash = url.indexOf('#');
            String direct = hash >= 0 ? url.substring(0, hash) : url;
            return new WebVideoSource(direct, null, startOf(fragment), loopOf(fragment));
        }
        return null;
    }

    /** The video id of a YouTube link, or null for any other URL. */
    private static String youTubeId(String host, String path, Map<String, String> query)
    {
        String candidate = null;
        if (host.equals("youtu.be"))
        {
            candidate = segment(path, 0);
        }
        else if (isHost(host, "youtube.com") || isHost(host, "youtube-nocookie.com"))
        {
            String first = segment(path, 0);
            if ("watch".equals(first))
            {
                candidate = query.get("v");
            }
            else if ("embed".equals(first) || "shorts".equals(first) || "live".equals(first) || "v".equals(first))
            {
                candidate = segment(path, 1);
            }
        }
        return candidate != null && YOUTUBE_ID.matcher(candidate).matches() ? candidate : null;
    }

    /** host is name itself or one of its subdomains (www., m., music. and so on). */
    private static boolean isHost(String host, String name)
    {
        return host.equals(name) || host.endsWith("." + name);
    }

    /** The index-th non-empty path segment, or null. */
    private static String segment(String path, int index)
    {
        int found = 0;
        for (String s : path.split("/"))
        {
            if (s.isEmpty())
            {
                continue;
            }
            if (found++ == index)
            {
                return s;
            }
        }
        return null;
    }

    private static boolean isVideoFile(String path)
    {
        String last = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        for (String ext : VIDEO_EXTENSIONS)
        {
            if (last.length() > ext.length() && last.endsWith(ext))
            {
                return true;
            }
        }
        return false;
    }

    /** Splits "a=1&b=2" into decoded pairs; a key without '=' maps to "". Later keys win. */
    private static Map<String, String> params(String raw)
    {
        Map<String, String> out = new HashMap<String, String>();
        if (raw == null || raw.isEmpty())
        {
            return out;
        }
        for (String pair : raw.split("&"))
        {
            if (pair.isEmpty())
            {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            if (key != null && value != null)
            {
                out.put(key.toLowerCase(Locale.ROOT), value);
            }
        }
        return out;
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            // A broken percent escape drops just that pair.
            return null;
        }
    }

    /** The t= (or else start=) offset in seconds; 0 when missing or unreadable. */
    private static double startOf(Map<String, String> p)
    {
        String t = p.get("t");
        if (t == null || t.isEmpty())
        {
            t = p.get("start");
        }
        double seconds = t == null ? 0.0 : seconds(t.trim().toLowerCase(Locale.ROOT));
        return seconds > 0.0 && seconds <= MAX_START ? seconds : 0.0;
    }

    /** Reads "90", "90.5", "90s", "1m30s", "1h2m3s", "1:30" and "1:02:03"; -1 otherwise. */
    private static double seconds(String t)
    {
        if (t.isEmpty())
        {
            return -1.0;
        }
        try
        {
            if (Character.isDigit(t.charAt(t.length() - 1)) && t.indexOf(':') < 0)
            {
                return Double.parseDouble(t);
            }
            Matcher clock = CLOCK.matcher(t);
            if (clock.matches())
            {
                double h = clock.group(1) == null ? 0.0 : Double.parseDouble(clock.group(1));
                return h * 3600.0 + Double.parseDouble(clock.group(2)) * 60.0 + Double.parseDouble(clock.group(3));
            }
            Matcher hms = HMS.matcher(t);
            if (hms.matches())
            {
                double total = 0.0;
                if (hms.group(1) != null) total += Double.parseDouble(hms.group(1)) * 3600.0;
                if (hms.group(2) != null) total += Double.parseDouble(hms.group(2)) * 60.0;
                if (hms.group(3) != null) total += Double.parseDouble(hms.group(3));
                return total;
            }
        }
        catch (NumberFormatException e)
        {
            // Falls through to "unreadable".
        }
        return -1.0;
    }

    /** loop, loop=1, loop=true or loop=yes. */
    private static boolean loopOf(Map<String, String> p)
    {
        String v = p.get("loop");
        if (v == null)
        {
            return false;
        }
        v = v.trim().toLowerCase(Locale.ROOT);
        return v.isEmpty() || v.equals("1") || v.equals("true") || v.equals("yes");
    }
}
