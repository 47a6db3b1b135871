// Stand-in for the mod's release server: serves the files of one folder (latest.txt, SkloGraphics-<version>.zip) over HTTP on loopback.
package com.torlenor.stubs.release;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * What AutoUpdate asks the release server, answered from a folder: {@code GET /<name>} sends the
 * file of that name in the folder, anything else is 404. The folder holds {@code latest.txt}
 * (the newest version on its first line) and the release zips. Point the mod at it with
 * {@code -Dsklographics.updateServer=<url()>}. It is the web host of BML images too: an image's
 * {@code src} names a file of the folder.
 *
 * <p>Run on its own: {@code ReleaseServer <folder> [port]}; it prints its address and serves
 * until the process is stopped.
 */
public final class ReleaseServer {

	private static final Logger logger = Logger.getLogger(ReleaseServer.class.getName());

	private final File dir;
	private final HttpServer server;

	private ReleaseServer(File dir, HttpServer server) {
		this.dir = dir;
		this.server = server;
	}

	/** Serves the folder on 127.0.0.1; port 0 picks a free port. */
	public static ReleaseServer start(File dir, int port) throws IOException {
		if (!dir.isDirectory()) {
			throw new IOException("not a folder: " + dir);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ReleaseServer rs = new ReleaseServer(dir.getAbsoluteFile(), http);
		http.createContext("/", rs::handle);
		http.start();
		logger.info("ReleaseServer: serving " + rs.dir + " at " + rs.url());
		return rs;
	}

	/** The base address, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String name = ex.getRequestURI().getPath().substring(1);
			File f = new File(dir, name);
			// Only plain names of files directly in the folder.
			boolean plain = !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
					&& !name.startsWith(".");
			if (!"GET".equals(method)) {
				ex.sendResponseHeaders(405, -1);
			} else if (!plain || !f.isFile()) {
				logger.info("ReleaseServer: " + method + " /" + name + " -> 404");
				ex.sendResponseHeaders(404, -1);
			} else {
				long length = f.length();
				ex.getResponseHeaders().set("Content-Type", contentType(name));
				ex.sendResponseHeaders(200, length == 0 ? -1 : length);
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
				logger.info("ReleaseServer: " + method + " /" + name + " -> 200, " + length + " bytes");
			}
		} finally {
			ex.close();
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".txt")) {
			return "text/plain; charset=utf-8";
		}
		return n.endsWith(".zip") ? "application/zip" : "application/octet-stream";
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: ReleaseServer <folder> [port]");
			System.exit(2);
		}
		ReleaseServer rs = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("ReleaseServer listening on " + rs.url());
		System.out.println("start the game with -Dsklographics.updateServer=" + rs.url());
	}
}
