/*
 * Web media in BML windows: a BML image whose src is a web address, as a server sends it, is
 * fetched by WebNet, decoded by WebImageDecoder and GifReader and queued for the GL thread, whose
 * sync (WebMedia.sync, WebImageTexture.create) uploads it as the image's texture; that upload needs
 * a GL context and is the renderer's. The web host is the release stand-in serving a temp folder on
 * loopback; the GIF is written at run time. Then the rules the fetch rests on: WebNet's size cap
 * and its refusal of anything but a plain http(s) address, and WebVideoSource's reading of YouTube
 * links with a start time.
 */
package com.torlenor.mod.client.graphics.web;

import static com.torlenor.mod.client.graphics.PatchedClient.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlenor.mod.client.graphics.PatchedClient;
import com.torlenor.stubs.release.ReleaseServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebMediaTest {

	@TempDir
	static Path served;

	private static ReleaseServer host;

	@BeforeAll
	static void serve() throws IOException {
		writeGif(served.resolve("anim.gif"), new Color[] { Color.RED, Color.BLUE }, new int[] { 20, 50 });
		Files.write(served.resolve("big.bin"), new byte[2048]);
		host = ReleaseServer.start(served.toFile(), 0);
	}

	@AfterAll
	static void stop() {
		host.stop();
	}

	@Test
	void bmlImageFromTheWebIsFetchedAndDecodedForTheGlThread() throws Exception {
		PatchedClient client = PatchedClient.get();
		String url = host.url() + "anim.gif";
		String secure = "https://127.0.0.1:" + closedPort() + "/anim.gif";
		Class<?> listens = client.load("com.torrodex.client.renderer.gui.BmlWindowListener");
		Object listener = listens.getConstructor().newInstance();
		Object window = client.load("com.torrodex.client.renderer.gui.BmlWindowComponent")
				.getConstructor(String.class, String.class, listens)
				.newInstance("From the server", "varray{image{src=\"" + url + "\";size=\"4,3\";text=\"anim\"};"
						+ "image{src=\"" + secure + "\";size=\"4,3\";text=\"secure\"}}", listener);
		List<?> rows = (List<?>) PatchedClient.call(window, "getRows");
		assertEquals("WurmImage", rows.get(0).getClass().getSimpleName());
		// An https image is taken too (the client alone takes http only); nothing listens at its
		// port, so its download ends in an error.
		assertNotNull(field(finishedLoad(client, secure), "error"));

		// What the GL thread's sync takes: the finished download with its decoded frames.
		Object load = finishedLoad(client, url);
		Object decoded = field(load, "result");
		assertNull(field(load, "error"));
		assertNotNull(decoded, "no decoded image");
		assertEquals(4, field(decoded, "width"));
		assertEquals(3, field(decoded, "height"));
		assertArrayEquals(new int[] { 20, 50 }, (int[]) field(decoded, "delays"));
		byte[][] frames = (byte[][]) field(decoded, "frames");
		assertEquals(2, frames.length);
		assertArrayEquals(new byte[] { (byte) 255, 0, 0, (byte) 255 }, Arrays.copyOf(frames[0], 4), "frame 0 is red");
		assertArrayEquals(new byte[] { 0, 0, (byte) 255, (byte) 255 }, Arrays.copyOf(frames[1], 4), "frame 1 is blue");
	}

	@Test
	void fetchHoldsToTheSizeCapAndRefusesWhatIsNotAPlainWebAddress() throws Exception {
		String big = host.url() + "big.bin";
		assertEquals(2048, WebNet.fetch(big, 2048).length);
		IOException over = assertThrows(IOException.class, () -> WebNet.fetch(big, 2047));
		assertTrue(over.getMessage().contains("too large"), over.getMessage());

		// Each names the loopback host that would serve it.
		String authority = host.url().substring("http://".length(), host.url().length() - 1);
		for (String refused : new String[] { "http://user:secret@" + authority + "/big.bin", "http://" + authority + "/big .bin",
				"http://" + authority + "\\big.bin", "file:" + served.resolve("big.bin"), "ftp://" + authority + "/big.bin" }) {
			IOException e = assertThrows(IOException.class, () -> WebNet.fetch(refused, 4096), refused);
			assertTrue(e.getMessage().startsWith("not an http(s) address"), refused + ": " + e.getMessage());
		}
	}

	@Test
	void youTubeLinksBecomeAPlainWatchUrlWithTheirStartTime() {
		WebVideoSource watch = WebVideoSource.parse("https://www.youtube.com/watch?v=OhYOOmkehIo&list=PL0123&t=1h2m3s");
		assertEquals("https://www.youtube.com/watch?v=OhYOOmkehIo", watch.url);
		assertEquals("OhYOOmkehIo", watch.youtubeId);
		assertEquals(3723.0, watch.start);
		assertFalse(watch.loop);

		// The fragment's start wins over the query's.
		WebVideoSource shortLink = WebVideoSource.parse("https://youtu.be/OhYOOmkehIo?t=30#t=1:30&loop");
		assertEquals("https://www.youtube.com/watch?v=OhYOOmkehIo", shortLink.url);
		assertEquals(90.0, shortLink.start);
		assertTrue(shortLink.loop);

		// A direct file keeps its query, which is its server's; only the fragment is read.
		WebVideoSource file = WebVideoSource.parse("http://127.0.0.1:8080/clip.mp4?t=30#t=5");
		assertEquals("http://127.0.0.1:8080/clip.mp4?t=30", file.url);
		assertNull(file.youtubeId);
		assertEquals(5.0, file.start);

		assertNull(WebVideoSource.parse("https://www.youtube.com/watch?v=tooShort"));
	}

	/** Takes the download of url off WebMedia's finished queue, waiting up to 10 s for it. */
	private static Object finishedLoad(PatchedClient client, String url) throws Exception {
		Field f = client.load(WebMedia.class.getName()).getDeclaredField("finished");
		f.setAccessible(true);
		Queue<?> finished = (Queue<?>) f.get(null);
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (Object load : finished) {
				if (url.equals(field(load, "url"))) {
					finished.remove(load);
					return load;
				}
			}
		}
		throw new AssertionError("nothing downloaded from " + url);
	}

	private static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** An animated GIF of 4x3 frames, one colour each, with these delays in centiseconds. */
	private static void writeGif(Path file, Color[] colors, int[] delays) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < colors.length; i++) {
				BufferedImage frame = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
				for (int p = 0; p < 12; p++) {
					frame.setRGB(p % 4, p / 4, colors[i].getRGB());
				}
				IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
				String format = meta.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
				IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("delayTime", Integer.toString(delays[i]));
				control.setAttribute("transparentColorIndex", "0");
				root.appendChild(control);
				meta.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(frame, null, meta), null);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
	}
}
