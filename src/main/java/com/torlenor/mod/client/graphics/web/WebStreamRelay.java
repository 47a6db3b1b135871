/*
 * A small HTTP server on the loopback address that serves exactly one remote video to ffmpeg, so
 * that ffmpeg is only ever given a local http URL and never a remote address, a redirect or
 * another protocol. The constructor checks the remote URL and opens the listening socket; an
 * accept thread hands each connection (at most MAX_CLIENTS at once) to its own daemon thread.
 * Each request must name the relay's random path; its Range header is forwarded through
 * WebNet.open, which follows only safe redirects, and the upstream status, length, range and type
 * are passed back before the body is streamed. Upstream failures are remembered for lastError;
 * close stops the listener and drops every open connection.
 */
package com.torlenor.mod.client.graphics.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Relays one remote http(s) input to ffmpeg through a loopback URL ({@link #localUrl()}).
 */
final class WebStreamRelay
{
    private static final Logger logger = Logger.getLogger(WebStreamRelay.class.getName());

    /** Connections served at once; ffmpeg opens one, or a few while seeking. */
    private static final int MAX_CLIENTS = 4;

    /** Longest request head read from ffmpeg. */
    private static final int MAX_HEAD_BYTES = 16 * 1024;

    /** How long ffmpeg may take to send its request. */
    private static final int CLIENT_TIMEOUT_MS = 30000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String remoteUrl;
    private final ServerSocket server;
    /** The only path served: a random token, plus the remote file's extension as a probe hint. */
    private final String path;
    private final String localUrl;

    /** Sockets and upstream connections still open, closed by close(). */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Set<HttpURLConnection> upstreams = ConcurrentHashMap.newKeySet();

    private volatile boolean closed;
    /** The last upstream failure, for the player's error card; null while there was none. */
    private volatile String lastError;

    WebStreamRelay(String remoteUrl) throws IOException
    {
        if (!WebNet.isSafeHttpUrl(remoteUrl))
        {
            throw new IOException("not an http(s) address: " + remoteUrl);
        }
        this.remoteUrl = remoteUrl;
        this.path = "/" + token() + "/media" + extension(remoteUrl);
        // Port 0 picks a free port; bound to loopback only, so nothing off this machine connects.
        this.server = new ServerSocket(0, MAX_CLIENTS, InetAddress.getLoopbackAddress());
        InetAddress address = server.getInetAddress();
        String host = address instanceof Inet6Address
                ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        this.localUrl = "http://" + host + ":" + server.getLocalPort() + path;
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                acceptLoop();
            }
        }, "SkloGraphics-webvideo-relay");
        t.setDaemon(true);
        t.start();
    }

    /** The loopback URL that ffmpeg is given as its input. */
    String localUrl()
    {
        return localUrl;
    }

    /** The last upstream error ("HTTP 403 Forbidden", a connection failure...), or null. */
    String lastError()
    {
        return lastError;
    }

    /** Stops listening and drops every open connection; calling it again does nothing. */
    void close()
    {
        if (closed)
        {
            return;
        }
        closed = true;
        try
        {
            server.close();
        }
        catch (IOException ignored)
        {
        }
        for (Socket s : clients)
        {
            closeQuietly(s);
        }
        for (HttpURLConnection c : upstreams)
        {
            c.disconnect();
        }
    }

    private void acceptLoop()
    {
        while (!closed)
        {
            final Socket s;
            try
            {
                s = server.accept();
            }
            catch (IOException e)
            {
                // close() closes the server socket, which ends accept with an exception.
                if (!closed)
                {
                    logger.log(Level.FINE, "WebStreamRelay: accept failed", e);
                }
                return;
            }
            if (clients.size() >= MAX_CLIENTS)
            {
                closeQuietly(s);
                continue;
            }
            clients.add(s);
            // Checked after adding, so a close() racing with accept cannot leave this socket open.
            if (closed)
            {
                clients.remove(s);
                closeQuietly(s);
                return;
            }
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        serve(s);
                    }
                    finally
                    {
                        clients.remove(s);
                        closeQuietly(s);
                    }
                }
            }, "SkloGraphics-webvideo-relay-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Answers one request on s. */
    private void serve(Socket s)
    {
        OutputStream out;
        String[] request;
        try
        {
            s.setSoTimeout(CLIENT_TIMEOUT_MS);
            out = s.getOutputStream();
            request = readHead(s.getInputStream());
        }
        catch (IOException e)
        {
            return;
        }
        try
        {
            if (request == null)
            {
                respond(out, 400, "Bad Request");
                return;
            }
            String method = request[0];
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET"))
            {
                respond(out, 405, "Method Not Allowed");
                return;
            }
            String target = request[1];
            int q = target.indexOf('?');
            if (!(q >= 0 ? target.substring(0, q) : target).equals(path))
            {
                respond(out, 404, "Not Found");
                return;
            }
            relay(out, head, request[2]);
        }
        catch (IOException e)
        {
            // ffmpeg hung up, usually to seek elsewhere; nothing to report.
            logger.log(Level.FINEST, "WebStreamRelay: client closed", e);
        }
    }

    /** Forwards one GET or HEAD, with its optional Range, to the remote address. */
    private void relay(OutputStream out, boolean head, String range) throws IOException
    {
        HttpURLConnection c;
        int code;
        try
        {
            c = WebNet.open(remoteUrl, head ? "HEAD" : "GET", range);
            code = c.getResponseCode();
        }
        catch (IOException e)
        {
            if (!closed)
            {
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                logger.warning("WebStreamRelay: " + remoteUrl + ": " + lastError);
            }
            respond(out, 502, "Bad Gateway");
            return;
        }
        upstreams.add(c);
        try
        {
            if (closed)
            {
                return;
            }
            if (code != 200 && code != 206)
            {
                String message = c.getResponseMessage();
                // 416 only means ffmpeg asked past the end; anything else is the server's refusal.
                if (code != 416)
                {
                    lastError = "HTTP " + code + (message == null || message.isEmpty() ? "" : " " + message);
                    logger.warning("WebStreamRelay: " + remoteUrl + " answered " + lastError);
                }
                StringBuilder h = new StringBuilder();
                String contentRange = c.getHeaderField("Content-Range");
                if (code == 416 && contentRange != null)
                {
                    h.append("Content-Range: ").append(clean(contentRange)).append("\r\n");
                }
                writeHead(out, code, message == null || message.isEmpty() ? "Error" : clean(message), h, 0L);
                return;
            }
            StringBuilder h = new StringBuilder();
            String type = c.getContentType();
            if (type != null)
            {
                h.append("Content-Type: ").append(clean(type)).append("\r\n");
            }
            String contentRange = c.getHeaderField("Content-Range");
            if (code == 206 && contentRange != null)
            {
                h.append("Content-Range: ").append(clean(contentRange)).append("\r\n");
            }
            String accept = c.getHeaderField("Accept-Ranges");
            if (accept != null)
            {
                h.append("Accept-Ranges: ").append(clean(accept)).append("\r\n");
            }
            else if (code == 206)
            {
                h.append("Accept-Ranges: bytes\r\n");
            }
            long length = c.getContentLengthLong();
            writeHead(out, code, code == 200 ? "OK" : "Partial Content", h, length);
            if (head)
            {
                return;
            }
            copyBody(c, out, length);
        }
        finally
        {
            upstreams.remove(c);
            c.disconnect();
        }
    }

    /** Streams the upstream body to ffmpeg; upstream read failures are recorded, write failures are not. */
    private void copyBody(HttpURLConnection c, OutputStream out, long length) throws IOException
    {
        byte[] buf = new byte[64 * 1024];
        long got = 0L;
        try (InputStream in = c.getInputStream())
        {
            while (!closed)
            {
                int n;
                try
                {
                    n = in.read(buf);
                }
                catch (IOException e)
                {
                    if (!closed)
                    {
                        lastError = "the connection broke off: "
                                + (e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                    return;
                }
                if (n < 0)
                {
                    break;
                }
                got += n;
                // A write failure is ffmpeg closing its end, and ends the copy through the throw.
                out.write(buf, 0, n);
            }
        }
        out.flush();
        if (!closed && length >= 0 && got < length)
        {
            lastError = "the connection broke off after " + got + " of " + length + " bytes";
        }
    }

    /** Status, headers and an empty line; a negative length sends no Content-Length. */
    private static void writeHead(OutputStream out, int code, String message, StringBuilder headers, long length)
            throws IOException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n");
        sb.append(headers);
        if (length >= 0)
        {
            sb.append("Content-Length: ").append(length).append("\r\n");
        }
        // One request per connection keeps the relay simple; ffmpeg reconnects to seek.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void respond(OutputStream out, int code, String message) throws IOException
    {
        writeHead(out, code, message, new StringBuilder(), 0L);
    }

    /**
     * Reads the request head and returns {method, target, range or null}, or null when it is
     * malformed or longer than MAX_HEAD_BYTES.
     */
    private static String[] readHead(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // The last four bytes read; the head ends with \r\n\r\n (or a bare \n\n).
        int tail = 0;
        while (tail != 0x0D0A0D0A && (tail & 0xFFFF) != 0x0A0A)
        {
            int b = in.read();
            if (b < 0)
            {
                return null;
            }
            head.write(b);
            if (head.size() > MAX_HEAD_BYTES)
            {
                return null;
            }
            tail = (tail << 8) | b;
        }
        String[] lines = head.toString("ISO-8859-1").split("\r?\n");
        String[] first = lines[0].split(" ");
        if (first.length != 3 || !first[2].startsWith("HTTP/"))
        {
            return null;
        }
        String range = null;
        for (int i = 1; i < lines.length; i++)
        {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("range"))
            {
                range = lines[i].substring(colon + 1).trim();
            }
        }
        // Only byte ranges are forwarded, and only in their plain form.
        if (range != null && !range.matches("bytes=[0-9]*-[0-9]*(,[0-9]*-[0-9]*)*"))
        {
            range = null;
        }
        return new String[] {first[0], first[1], range};
    }

    /** Strips anything that could end a header line early. */
    private static String clean(String value)
    {
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    private static String token()
    {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : b)
        {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    /** ".mp4" and the like from the remote path, or "" when it has no short plain extension. */
    private static String extension(String url)
    {
        try
        {
            String p = new URI(url).getRawPath();
            if (p == null)
            {
                return "";
            }
            String last = p.substring(p.lastIndexOf('/') + 1);
            int dot = last.lastIndexOf('.');
            if (dot > 0)
            {
                String ext = last.substring(dot).toLowerCase(Locale.ROOT);
                if (ext.matches("\\.[a-z0-9]{1,5}"))
                {
                    return ext;
                }
            }
        }
        catch (URISyntaxException e)
        {
            // A URL that passed isSafeHttpUrl always parses; no hint otherwise.
        }
        return "";
    }

    private static void closeQuietly(Socket s)
    {
        try
        {
            s.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
