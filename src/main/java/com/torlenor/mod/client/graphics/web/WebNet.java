/*
 * The HTTP(S) client for web media: images, thumbnails, checksum lists and the video tools. Every
 * address is checked with isSafeHttpUrl before it is opened, and so is every redirect target;
 * redirects are followed by hand, at most MAX_REDIRECTS deep, and never from https down to http.
 * fetch and fetchText read the answer into memory, download streams it into a file while hashing
 * it with SHA-256. Each of them enforces its size cap both against the announced length and while
 * reading, and every failure (refused address, HTTP status other than 200, cap exceeded, short
 * answer) is an IOException. open is shared with WebStreamRelay, which forwards Range requests.
 */
package com.torlenor.mod.client.graphics.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Downloads web media over plain http(s) with size caps.
 *
 * <p>Only absolute http and https addresses with a host and without user credentials are ever
 * opened; see {@link #isSafeHttpUrl(String)}.</p>
 */
final class WebNet
{
    private static final Logger logger = Logger.getLogger(WebNet.class.getName());

    /** Receives download progress; total is 0 or less when the server did not announce it. */
    public interface Progress
    {
        void update(long done, long total);
    }

    /** Longest address accepted at all. */
    private static final int MAX_URL_LENGTH = 4096;

    /** Redirect hops followed before giving up. */
    private static final int MAX_REDIRECTS = 5;

    /** Connect and per-read timeouts; the read timeout ends a stalled transfer, not a slow one. */
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    private static final String USER_AGENT = "SkloGraphics";

    private WebNet()
    {
    }

    /**
     * True for an absolute http or https address with a host, an optional valid port and no user
     * credentials. Whitespace, control characters and backslashes anywhere in the text reject it,
     * as does anything java.net.URI cannot parse, so nothing but a plain web address ever reaches
     * the loaders, yt-dlp or ffmpeg.
     */
    static boolean isSafeHttpUrl(String url)
    {
        if (url == null || url.isEmpty() || url.length() > MAX_URL_LENGTH)
        {
            return false;
        }
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            // Control characters could split a request line; a backslash is read as a slash by
            // some parsers and not by others.
            if (c <= ' ' || c == 0x7F || c == '\\')
            {
                return false;
            }
        }
        URI uri;
        try
        {
            uri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null || uri.isOpaque())
        {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https"))
        {
            return false;
        }
        // getHost is null for an authority that is not a server name, such as one with an
        // underscore or a stray character; such addresses are refused too.
        String host = uri.getHost();
        if (host == null || host.isEmpty() || uri.getRawUserInfo() != null)
        {
            return false;
        }
        int port = uri.getPort();
        return port == -1 || (port > 0 && port <= 65535);
    }

    /** Reads the whole answer into memory; more than maxBytes fails. */
    static byte[] fetch(String url, int maxBytes) throws IOException
    {
        HttpURLConnection c = openOk(url);
        try
        {
            return readBody(c, url, maxBytes);
        }
        finally
        {
            c.disconnect();
        }
    }

    /** Reads the whole answer as text, in the charset the server names or else UTF-8. */
    static String fetchText(String url, int maxBytes) throws IOException
    {
        HttpURLConnection c = openOk(url);
        try
        {
            Charset charset = charsetOf(c.getContentType());
            return new String(readBody(c, url, maxBytes), charset);
        }
        finally
        {
            c.disconnect();
        }
    }

    /**
     * Streams the answer into target (replacing it) and returns the lower-case hex SHA-256 of
     * the bytes written. More than maxBytes, or fewer than the announced length, fails; on any
     * failure the partial file is deleted.
     */
    static String download(String url, File target, long maxBytes, Progress progress) throws IOException
    {
        MessageDigest sha;
        try
        {
            sha = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException("SHA-256 is not available", e);
        }
        HttpURLConnection c = openOk(url);
        boolean complete = false;
        try
        {
            long total = c.getContentLengthLong();
            if (total > maxBytes)
            {
                throw new IOException(url + " is too large (" + total + " bytes, at most " + maxBytes + ")");
            }
            if (progress != null)
            {
                progress.update(0L, total);
            }
            long got = 0L;
            try (InputStream in = c.getInputStream();
                 OutputStream out = Files.newOutputStream(target.toPath()))
            {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0)
                {
                    got += n;
                    // Checked before writing, so an oversized answer never lands in the file in
                    // full.
                    if (got > maxBytes)
                    {
                        throw new IOException(url + " is larger than " + maxBytes + " bytes");
                    }
                    sha.update(buf, 0, n);
                    out.write(buf, 0, n);
                    if (progress != null)
                    {
                        progress.update(got, total);
                    }
                }
            }
            // A connection that closes early ends the loop without an error, so the announced
            // length is checked here.
            if (total >= 0 && got != total)
            {
                throw new IOException("the download of " + url + " broke off at " + got + " of " + total + " bytes");
            }
            complete = true;
            logger.info("WebNet: downloaded " + got + " bytes from " + url);
            return hex(sha.digest());
        }
        finally
        {
            c.disconnect();
            if (!complete)
            {
                target.delete();
            }
        }
    }

    /**
     * Opens a GET (or HEAD) for url, following redirects by hand, and returns the connection with
     * the final answer's status read; the caller checks that status and disconnects. A non-null
     * range is sent as the Range header on every hop. Throws when url or a redirect target is not
     * a safe address, when a redirect would go from https to http, or after MAX_REDIRECTS hops.
     */
    static HttpURLConnection open(String url, String method, String range) throws IOException
    {
        String current = url;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++)
        {
            if (!isSafeHttpUrl(current))
            {
                throw new IOException(hop == 0 ? "not an http(s) address: " + current
                        : "redirected to an address that is not http(s): " + current);
            }
            URL target;
            try
            {
                // Non-ASCII characters in the path or query are sent percent-encoded as UTF-8.
                target = new URL(new URI(current).toASCIIString());
            }
            catch (URISyntaxException e)
            {
                throw new IOException("not an http(s) address: " + current);
            }
            HttpURLConnection c = (HttpURLConnection) target.openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setUseCaches(false);
            // Redirects are followed below, so each target is checked first.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", USER_AGENT);
            // Asks for the bytes as stored, so lengths and ranges mean what they say.
            c.setRequestProperty("Accept-Encoding", "identity");
            if (range != null)
            {
                c.setRequestProperty("Range", range);
            }
            int code;
            try
            {
                code = c.getResponseCode();
            }
            catch (IOException e)
            {
                c.disconnect();
                throw e;
            }
            if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308)
            {
                return c;
            }
            String location = c.getHeaderField("Location");
            c.disconnect();
            if (location == null || location.trim().isEmpty())
            {
                throw new IOException("redirect without a target from " + current);
            }
            String next;
            try
            {
                // Relative targets resolve against the address that answered.
                next = new URL(target, location.trim()).toString();
            }
            catch (IOException e)
            {
                throw new IOException("bad redirect target from " + current + ": " + location);
            }
            if (target.getProtocol().equalsIgnoreCase("https") && next.regionMatches(true, 0, "http:", 0, 5))
            {
                throw new IOException("refused a redirect from https to http: " + next);
            }
            current = next;
        }
        throw new IOException("too many redirects for " + url);
    }

    /** open with GET and no range, failing unless the final answer is 200. */
    private static HttpURLConnection openOk(String url) throws IOException
    {
        HttpURLConnection c = open(url, "GET", null);
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            String message = c.getResponseMessage();
            c.disconnect();
            throw new IOException("server answered " + code + (message == null ? "" : " " + message) + " for " + url);
        }
        return c;
    }

    private static byte[] readBody(HttpURLConnection c, String url, int maxBytes) throws IOException
    {
        long total = c.getContentLengthLong();
        if (total > maxBytes)
        {
            throw new IOException(url + " is too large (" + total + " bytes, at most " + maxBytes + ")");
        }
        // The announced length only sizes the buffer; the cap is enforced on what arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? (int) total : 8192);
        try (InputStream in = c.getInputStream())
        {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                if (out.size() + (long) n > maxBytes)
                {
                    throw new IOException(url + " is larger than " + maxBytes + " bytes");
                }
                out.write(buf, 0, n);
            }
        }
        if (total >= 0 && out.size() != total)
        {
            throw new IOException("the download of " + url + " broke off at " + out.size() + " of " + total + " bytes");
        }
        return out.toByteArray();
    }

    /** The charset parameter of a Content-Type, or UTF-8 when absent or unknown. */
    private static Charset charsetOf(String contentType)
    {
        if (contentType != null)
        {
            for (String part : contentType.split(";"))
            {
                String p = part.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8))
                {
                    String name = p.substring(8).trim().replace("\"", "");
                    try
                    {
                        return Charset.forName(name);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // An unknown or malformed name falls back to UTF-8.
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String hex(byte[] digest)
    {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest)
        {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
