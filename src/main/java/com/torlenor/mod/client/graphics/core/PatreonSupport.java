/*
 * The supporter check behind the in-game Patreon popup. The status starts as NOT_SUPPORTER and
 * becomes SUPPORTER only when the supporter server confirms it with an answer signed by the
 * maker's key that the jar ships (patreon/public-key.pem); nothing is decided locally, and no key
 * is checked or made here. startVerify opens the server's verification page in the browser and
 * polls the server for the outcome; redeemKey sends a support key to the server. Both run on one
 * daemon worker thread, so the game thread never waits for the network. Their results come back
 * as console lines and browser links in two queues that PatreonUi drains once per HUD tick, and as
 * a note on the popup page that popupBml builds. The server is the system property
 * sklographics.supporterServer.
 */
package com.torlenor.mod.client.graphics.core;

import com.torlenor.mod.client.graphics.update.UpdateManifest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patreon supporter status, confirmed by the supporter server.
 *
 * <p>The server answers both requests with {@code key=value} lines: {@code status} is
 * {@code supporter}, {@code pending} (verification only: not decided yet) or anything else for a
 * refusal, {@code message} is an optional line for the player, and {@code signature} is the
 * Base64 SHA256withECDSA signature over {@link #SIGNATURE_DOMAIN} + nonce + {@code "\nsupporter\n"}.
 * The nonce is fresh for every request, so no answer can be replayed, and the domain keeps
 * anything else signed with the same key (update releases) from counting.</p>
 *
 * <ul>
 *   <li>verification: the browser opens {@code <server>verify?session=<nonce>}, and the worker
 *       polls {@code GET <server>verify/status?session=<nonce>};</li>
 *   <li>support key: {@code POST <server>redeem} with the form fields {@code key} and
 *       {@code nonce}.</li>
 * </ul>
 */
public final class PatreonSupport {

    private static final Logger logger = Logger.getLogger(PatreonSupport.class.getName());

    /** The supporter status PatreonUi follows. */
    public enum Status {
        SUPPORTER,
        NOT_SUPPORTER
    }

    /** The system property naming the supporter server, and its default. */
    static final String SERVER_PROPERTY = "sklographics.supporterServer";
    static final String DEFAULT_SERVER = "https://supporter.sklographics.example/";

    /** What the server's signature covers before the nonce. */
    static final String SIGNATURE_DOMAIN = "SKLOGRAPHICS-SUPPORTER-V1\n";

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int MAX_ANSWER_BYTES = 4096;
    /** Pause between two questions about a running browser verification. */
    private static final long POLL_INTERVAL_MS = 3000L;
    /** How long a browser verification is waited for. */
    private static final long VERIFY_TIMEOUT_MS = 10L * 60 * 1000;
    private static final int MAX_KEY_LENGTH = 128;
    private static final int MAX_NOTE_LENGTH = 160;

    private static volatile Status status = Status.NOT_SUPPORTER;
    /** Set while a request runs on the worker; only one runs at a time. */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /** The browser page of the verification that is running, or null. */
    private static volatile String verifyUrl;
    /** The last result, shown on the popup page; null before the first request. */
    private static volatile String note;

    private static final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private static final Queue<String> urlsToOpen = new ConcurrentLinkedQueue<>();
    private static final SecureRandom random = new SecureRandom();
    private static ExecutorService worker;

    private PatreonSupport() {
    }

    /** Starts the worker and checks the server setting. */
    public static void init() {
        worker();
        String server = serverUrl();
        if (usable(server)) {
            logger.info("PatreonSupport: supporter server " + server);
        } else {
            logger.warning("PatreonSupport: " + SERVER_PROPERTY + "=" + server
                    + " is not usable (https, or http on this machine only); supporters can't be verified");
        }
    }

    public static Status status() {
        return status;
    }

    /** Opens the server's verification page in the browser and waits for its outcome. */
    public static void startVerify() {
        if (status == Status.SUPPORTER) {
            tell("You are already verified as a supporter - thank you!");
            return;
        }
        String running = verifyUrl;
        if (running != null) {
            // The page may have been closed; offer it again.
            urlsToOpen.add(running);
            tell("Still waiting for the verification in your browser.");
            return;
        }
        String server = serverUrl();
        if (!usable(server)) {
            tell("Supporter verification is not available: " + SERVER_PROPERTY + " is not a usable address.");
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            tell("A supporter check is already running, please wait for it.");
            return;
        }
        final String session = nonce();
        final String page = server + "verify?session=" + session;
        verifyUrl = page;
        urlsToOpen.add(page);
        tell("Log in on the page that opened in your browser to verify your Patreon membership.");
        submit(() -> {
            try {
                verify(server, session);
            } finally {
                verifyUrl = null;
            }
        });
    }

    /** Sends the support key to the server; a null or empty key is only answered. */
    public static void redeemKey(String key) {
        if (status == Status.SUPPORTER) {
            tell("You are already verified as a supporter - thank you!");
            return;
        }
        // Pasted keys often come with spaces or line breaks around or inside them.
        final String k = key == null ? "" : key.replaceAll("\\s", "");
        if (k.isEmpty()) {
            tell("Enter your support key in the key field first.");
            return;
        }
        if (k.length() > MAX_KEY_LENGTH) {
            tell("That is too long for a support key.");
            return;
        }
        final String server = serverUrl();
        if (!usable(server)) {
            tell("Support keys can't be redeemed: " + SERVER_PROPERTY + " is not a usable address.");
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            tell("A supporter check is already running, please wait for it.");
            return;
        }
        tell("Checking your support key...");
        submit(() -> {
            String nonce = nonce();
            try {
                Properties answer = ask(server + "redeem", "key=" + encode(k) + "&nonce=" + encode(nonce));
                conclude(answer, nonce, "The support key was not accepted.");
            } catch (IOException e) {
                logger.warning("PatreonSupport: redeem failed: " + e);
                tell("Could not reach the supporter server (" + e.getMessage() + "). Please try again later.");
            }
        });
    }

    /** The popup page for the current status, in the client's BML. */
    public static String popupBml() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("border{center{header{text=\"Support SkloGraphics\";color=\"255,200,110\"}};");
        sb.append("null;");
        sb.append("scroll{horizontal=\"false\";vertical=\"true\";varray{rescale=\"true\";");
        if (status == Status.SUPPORTER) {
            label(sb, "Thank you for supporting SkloGraphics!");
            label(sb, "Your supporter status is verified.");
        } else {
            label(sb, "SkloGraphics is made in spare time. If you enjoy it, please");
            label(sb, "consider supporting the project on Patreon.");
            label(sb, " ");
            button(sb, "support", "Support on Patreon");
            label(sb, " ");
            label(sb, "Already a patron? Verify your membership in the browser:");
            button(sb, "verify", verifyUrl != null ? "Open the verification page again" : "Verify membership");
            label(sb, " ");
            label(sb, "Got a support key? Enter it here and redeem it:");
            sb.append("input{id=\"key\";maxchars=\"").append(MAX_KEY_LENGTH).append("\";text=\"\"};");
            button(sb, "redeem", "Redeem key");
        }
        String n = note;
        if (n != null) {
            label(sb, " ");
            label(sb, n);
        }
        // The last entry of the array takes no separator.
        sb.setLength(sb.length() - 1);
        sb.append("}};");
        sb.append("null;center{button{id=\"close\";text=\"  Close  \"}}}");
        return sb.toString();
    }

    /** The next line for the game console, or null when there is none. */
    public static String takeConsoleLine() {
        return consoleLines.poll();
    }

    /** The next page to open in the browser, or null when there is none. */
    public static String takeUrlToOpen() {
        return urlsToOpen.poll();
    }

    // ---- worker -------------------------------------------------------------

    /** Asks about the browser verification until the server decides or the wait runs out. */
    private static void verify(String server, String session) {
        long deadline = System.currentTimeMillis() + VERIFY_TIMEOUT_MS;
        try {
            while (true) {
                Thread.sleep(POLL_INTERVAL_MS);
                Properties answer = ask(server + "verify/status?session=" + encode(session), null);
                String state = answer.getProperty("status", "").trim().toLowerCase(Locale.ROOT);
                if (!state.equals("pending")) {
                    conclude(answer, session, "Your Patreon membership could not be verified.");
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    tell("The verification was not finished in time. Press Verify to try again.");
                    return;
                }
            }
        } catch (IOException e) {
            logger.warning("PatreonSupport: verification failed: " + e);
            tell("Could not reach the supporter server (" + e.getMessage() + "). Please try again later.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Takes the server's final answer: only a "supporter" answer with a valid signature over this
     * request's nonce changes the status.
     */
    private static void conclude(Properties answer, String nonce, String refusal) {
        String state = answer.getProperty("status", "").trim().toLowerCase(Locale.ROOT);
        String message = clean(answer.getProperty("message"));
        if (!state.equals("supporter")) {
            logger.info("PatreonSupport: the server answered " + (state.isEmpty() ? "nothing" : state));
            tell(message != null ? message : refusal);
            return;
        }
        if (!verified(nonce, answer.getProperty("signature"))) {
            tell("The supporter server's answer could not be verified, so nothing changed.");
            return;
        }
        status = Status.SUPPORTER;
        logger.info("PatreonSupport: supporter status verified");
        tell("Thank you for supporting SkloGraphics! Your supporter status is verified.");
    }

    /** Whether the signature is the maker's over this request's statement. */
    private static boolean verified(String nonce, String signature) {
        if (signature == null || signature.trim().isEmpty()) {
            logger.warning("PatreonSupport: a supporter answer without a signature");
            return false;
        }
        try {
            PublicKey key = UpdateManifest.loadKey();
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update((SIGNATURE_DOMAIN + nonce + "\nsupporter\n").getBytes(StandardCharsets.UTF_8));
            boolean ok = verifier.verify(Base64.getDecoder().decode(signature.trim()));
            if (!ok) {
                logger.warning("PatreonSupport: the supporter answer's signature does not match");
            }
            return ok;
        } catch (IOException e) {
            logger.warning("PatreonSupport: cannot check the supporter answer: " + e.getMessage());
            return false;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.warning("PatreonSupport: the supporter answer's signature is unreadable: " + e);
            return false;
        }
    }

    /** One request; a form makes it a POST. The answer must be 200 with key=value lines. */
    private static Properties ask(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "SkloGraphics");
            if (form != null) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("the server answered HTTP " + code);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    text.write(buf, 0, n);
                    if (text.size() > MAX_ANSWER_BYTES) {
                        throw new IOException("the answer is too long");
                    }
                }
            }
            Properties answer = new Properties();
            answer.load(new StringReader(new String(text.toByteArray(), StandardCharsets.UTF_8)));
            return answer;
        } finally {
            c.disconnect();
        }
    }

    private static synchronized ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "SkloGraphics-supporter");
                t.setDaemon(true);
                return t;
            });
        }
        return worker;
    }

    /** Runs the job on the worker and clears busy when it ends, however it ends. */
    private static void submit(Runnable job) {
        try {
            worker().execute(() -> {
                try {
                    job.run();
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "PatreonSupport: supporter check failed", t);
                    tell("The supporter check failed (" + t + ").");
                } finally {
                    busy.set(false);
                }
            });
        } catch (RuntimeException e) {
            busy.set(false);
            verifyUrl = null;
            logger.log(Level.WARNING, "PatreonSupport: could not start the supporter check", e);
            tell("The supporter check could not start (" + e + ").");
        }
    }

    // ---- helpers ------------------------------------------------------------

    /** Queues a console line and shows it on the popup page. */
    private static void tell(String line) {
        note = clean(line);
        consoleLines.add("SkloGraphics: " + line);
    }

    /** The supporter server's base address, ending in "/". */
    private static String serverUrl() {
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER).trim();
        return server.endsWith("/") ? server : server + "/";
    }

    /**
     * https anywhere, plain http only to this machine, since a support key must not cross the
     * network unencrypted.
     */
    private static boolean usable(String server) {
        try {
            URI uri = URI.create(server);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (uri.getHost() == null) {
                return false;
            }
            if (scheme.equals("https")) {
                return true;
            }
            return scheme.equals("http") && isLoopback(uri.getHost());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isLoopback(String host) {
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        if (h.equalsIgnoreCase("localhost")) {
            return true;
        }
        // Only literal addresses are judged, so no name is looked up here.
        if (!h.matches("[0-9.]+") && !h.contains(":")) {
            return false;
        }
        try {
            return InetAddress.getByName(h).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /** 128 random bits as 32 hex digits. */
    private static String nonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(32);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A line that is safe inside a BML text value, or null for nothing. */
    private static String clean(String text) {
        if (text == null) {
            return null;
        }
        String t = text.replaceAll("[\\p{Cntrl}]", " ").replace('"', '\'').replace('{', '(').replace('}', ')')
                .replace(';', ',').trim();
        if (t.isEmpty()) {
            return null;
        }
        return t.length() > MAX_NOTE_LENGTH ? t.substring(0, MAX_NOTE_LENGTH - 3) + "..." : t;
    }

    private static void label(StringBuilder sb, String text) {
        sb.append("label{text=\"").append(clean(text) == null ? " " : clean(text)).append("\"};");
    }

    private static void button(StringBuilder sb, String id, String text) {
        sb.append("center{button{id=\"").append(id).append("\";text=\"  ").append(clean(text)).append("  \"}};");
    }
}
