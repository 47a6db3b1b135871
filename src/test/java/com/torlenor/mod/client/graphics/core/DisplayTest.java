/*
 * The display after init (UiHooks with fixDisplayModes and fixDoubleGameWindow). The display-mode
 * list of the launcher's Display page: the client's DisplayDevice takes its resolutions from
 * DisplayModeFallback; in the tests' headless JVM every mode query fails (the desktop's, LWJGL's
 * without natives, the current mode's), so the list ends at the fallback 1024x768 at 60 Hz instead
 * of failing. The game window: from the start, the window made at start-up stays the game's.
 */
package com.torlenor.mod.client.graphics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlenor.mod.client.graphics.PatchedClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisplayTest {

	@TempDir
	Path game;

	@Test
	void displayModeListFallsBackTo1024x768WhenEveryModeQueryFails() throws Exception {
		Object device = PatchedClient.get().load("com.torrodex.client.options.screenres.DisplayDevice").getConstructor()
				.newInstance();

		Object[] resolutions = (Object[]) PatchedClient.call(device, "getResolutions");
		assertEquals(1, resolutions.length);
		Class<?> type = resolutions[0].getClass();
		assertEquals(1024, type.getField("width").get(resolutions[0]));
		assertEquals(768, type.getField("height").get(resolutions[0]));
		List<?> rates = (List<?>) type.getField("rateList").get(resolutions[0]);
		assertEquals(1, rates.size());
		assertEquals(60, rates.get(0).getClass().getField("rate").get(rates.get(0)));
	}

	@Test
	void theGameKeepsTheWindowMadeAtStartUp(@TempDir Path shared) throws Exception {
		ConsoleCommandsTest.shared = shared;
		ConsoleCommandsTest.layOut();
		ConsoleCommandsTest client = new ConsoleCommandsTest();
		client.game = game;

		client.start("@wait 1");

		List<String> windows = Files.readAllLines(game.resolve("stderr.txt")).stream().filter(l -> l.contains("Game window"))
				.toList();
		assertEquals(1, windows.size(), windows::toString);
	}
}
