/*
 * The launcher's JavaFX screens after init, built the way the client opens them, on the JavaFX
 * thread of the patched client: the server browser as ServerBrowserPolish leaves it (the
 * "SkloGraphics enhanced graphics" check box writes the name to
 * mods/skloGraphics/enhanced-graphics-off.txt and releases the managed options for it; the hide
 * filters are remembered for the next browser), the settings page as SettingsCleanup leaves it
 * (managed rows hidden, the red notice shown), and the Connect by IP popup's input checks (the
 * address trimmed, a port out of 1-65535 refused). JavaFX needs a display: without one the tests
 * are skipped.
 */
package com.torlenor.mod.client.graphics.core;

import static com.torlenor.mod.client.graphics.PatchedClient.call;
import static com.torlenor.mod.client.graphics.PatchedClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.torlenor.mod.client.graphics.PatchedClient;

class LauncherScreensTest {

	private static final Path OFF_LIST = Paths.get("mods", "skloGraphics", "enhanced-graphics-off.txt");

	private static PatchedClient client;
	private static Class<?> platform;
	/** Why JavaFX can't start here, or null. */
	private static String noDisplay;

	/** The client's JavaFX toolkit, as its start runs it. */
	@BeforeAll
	static void startJavaFx() throws Exception {
		client = PatchedClient.get();
		platform = client.load("javafx.application.Platform");
		call(platform, "setImplicitExit", false);
		try {
			call(platform, "startup", (Runnable) () -> {
			});
		} catch (IllegalStateException alreadyRunning) {
			// another test started it
		} catch (UnsupportedOperationException e) {
			noDisplay = "JavaFX can't start here: " + e.getMessage();
		}
	}

	@BeforeEach
	void needsDisplay() {
		assumeTrue(noDisplay == null, noDisplay);
	}

	@Test
	void serverBrowserRemembersTheEnhancedGraphicsChoiceAndTheFilters() throws Exception {
		Class<?> options = client.load("com.torrodex.client.options.Options");
		Object shadowLevel = options.getField("shadowLevel").get(null);
		boolean listExisted = Files.exists(OFF_LIST);
		Object browser = fx(() -> browser("Browser Tester"));
		Object enhanced = fx(() -> call(call(browser, "getScene"), "lookup", "#graphicsOff"));
		Object hideFull = browser.getClass().getField("ServerFullCheckBox").get(browser);
		try {
			fx(() -> call(enhanced, "setSelected", false));
			fx(() -> call(hideFull, "setSelected", true));
			assertTrue(Files.readAllLines(OFF_LIST).contains("browser tester"));
			// Released for this name: the game's settings may change the option again.
			call(options, "setOptionValue", shadowLevel, "1");
			assertEquals(1, call(shadowLevel, "value"));

			Object next = fx(() -> browser("Browser Tester"));
			assertEquals(true, call(next.getClass().getField("ServerFullCheckBox").get(next), "isSelected"));
			assertEquals(false, call(fx(() -> call(call(next, "getScene"), "lookup", "#graphicsOff")), "isSelected"));
		} finally {
			fx(() -> call(hideFull, "setSelected", false));
			fx(() -> call(enhanced, "setSelected", true));
			if (!listExisted) {
				Files.deleteIfExists(OFF_LIST);
			}
		}
		assertEquals(4, call(shadowLevel, "value"));
	}

	@Test
	void settingsPageHidesManagedOptionsBehindTheNotice() throws Exception {
		Object settings = fx(() -> client.load("com.torrodex.client.launcherfx.WurmSettingsFX").getConstructor().newInstance());
		Map<String, Boolean> shown = fx(() -> {
			Object root = call(call(settings, "getScene"), "getRoot");
			// Builds the tabs' skins, so every page's rows are in the scene.
			call(root, "applyCss");
			Map<String, Boolean> labels = new HashMap<>();
			for (Object label : (Iterable<?>) call(root, "lookupAll", ".label")) {
				labels.put(String.valueOf(call(label, "getText")).trim(), (Boolean) call(label, "isVisible"));
			}
			return labels;
		});
		assertEquals(true, shown.get("Controlled by SkloGraphics"));
		assertEquals(false, shown.get("Shadows"));
		assertEquals(false, shown.get("Tree distance"));
		assertEquals(true, shown.get("Font size"));
	}

	@Test
	void connectByIpTrimsTheAddressAndRefusesAPortOutOfRange() throws Exception {
		Object browser = fx(() -> browser("Browser Tester"));
		Object popup = fx(() -> client.load("com.torrodex.client.startup.ServerBrowserDirectConnect")
				.getConstructor(client.load("com.torrodex.client.startup.ServerBrowserFX")).newInstance(browser));
		Object ip = field(popup, "ipAddressField");
		Object port = field(popup, "portField");

		String warning = fx(() -> {
			call(ip, "setText", " 127.0.0.1 ");
			call(port, "setText", "70000");
			call(call(call(popup, "getScene"), "lookup", ".button"), "fire");
			return (String) call(field(popup, "warningText"), "getText");
		});
		assertEquals("Not a port: 70000", warning);
		assertEquals("127.0.0.1", fx(() -> call(ip, "getText")));
	}

	/** A server browser as the client opens it, with the name last played. */
	private static Object browser(String lastName) throws Exception {
		return client.load("com.torrodex.client.startup.ServerBrowserFX").getConstructor(String.class).newInstance(lastName);
	}

	/** Runs the work on the JavaFX thread and waits for its result. */
	private static <T> T fx(Callable<T> work) throws Exception {
		CompletableFuture<T> done = new CompletableFuture<>();
		call(platform, "runLater", (Runnable) () -> {
			try {
				done.complete(work.call());
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done.get(30, TimeUnit.SECONDS);
	}
}
