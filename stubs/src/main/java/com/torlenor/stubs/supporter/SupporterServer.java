// Stand-in for the mod's supporter server: answers PatreonSupport's verification and support-key requests over HTTP on loopback, and always refuses.
package com.torlenor.stubs.supporter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * What PatreonSupport asks the supporter server, answered with a refusal every time: no
 * supporter is known here and no answer is ever signed.
 * <ul>
 *   <li>{@code GET /verify?session=<nonce>}: the page the browser opens, saying that nothing can
 *       be verified here;</li>
 *   <li>{@code GET /verify/status?session=<nonce>}: {@code status=refused};</li>
 *   <li>{@code POST /redeem} (form fields {@code key}, {@code nonce}): {@code status=refused}.</li>
 * </ul>
 * Anything else is 404 (405 for a wrong method). Point the mod at it with
 * {@code -Dsklographics.supporterServer=<url()>}.
 *
 * <p>Run on its own: {@code SupporterServer [port]}; it prints its address and serves until the
 * process is stopped.
 */
public final class SupporterServer {

	private static final Logger logger = Logger.getLogger(SupporterServer.class.getName());

	/** A request body larger than this is not read. */
	private static final int MAX_BODY_BYTES = 4096;

	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	private SupporterServer(HttpServer server) {
		this.server = server;
	}

	/** Serves on 127.0.0.1; port 0 picks a free port. */
	public static SupporterServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		SupporterServer ss = new SupporterServer(http);
		http.createContext("/", ss::handle);
		http.start();
		logger.info("SupporterServer: refusing every supporter at " + ss.url());
		return ss;
	}

	/** The base address, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** How many requests were answered so far. */
	public int requests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			requests.incrementAndGet();
			if (path.equals("/verify")) {
				if (!"GET".equals(method)) {
					ex.sendResponseHeaders(405, -1);
				} else {
					send(ex, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>SkloGraphics supporter"
							+ " verification</title></head><body><p>Supporter verification is not available on this"
							+ " server. Nothing was verified; you can close this page.</p></body></html>");
				}
			} else if (path.equals("/verify/status")) {
				if (!"GET".equals(method)) {
					ex.sendResponseHeaders(405, -1);
				} else {
					send(ex, "text/plain; charset=utf-8",
							"status=refused\nmessage=This supporter server verifies no Patreon membership.\n");
				}
			} else if (path.equals("/redeem")) {
				if (!"POST".equals(method)) {
					ex.sendResponseHeaders(405, -1);
				} else {
					drain(ex.getRequestBody());
					send(ex, "text/plain; charset=utf-8",
							"status=refused\nmessage=This supporter server accepts no support key.\n");
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			logger.info("SupporterServer: " + method + " " + path + " -> " + ex.getResponseCode());
		} finally {
			ex.close();
		}
	}

	/** Reads and drops the request body, at most MAX_BODY_BYTES of it; the key is not kept. */
	private static void drain(InputStream in) throws IOException {
		byte[] buf = new byte[1024];
		int total = 0;
		int n;
		while (total <= MAX_BODY_BYTES && (n = in.read(buf)) > 0) {
			total += n;
		}
	}

	private static void send(HttpExchange ex, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 1) {
			System.err.println("usage: SupporterServer [port]");
			System.exit(2);
		}
		SupporterServer ss = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("SupporterServer listening on " + ss.url());
		System.out.println("start the game with -Dsklographics.supporterServer=" + ss.url());
	}
}
