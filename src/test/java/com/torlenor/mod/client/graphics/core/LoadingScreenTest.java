/*
 * The loading screen after init (StartupHooks): the client's StartupRenderer shows one of the mod's
 * quotes in the bold font, and each frame queues a dark strip behind it right after the progress
 * bar's outline, centred and 36 px wider than the quote. The splash pictures themselves go through
 * SplashTexture, which needs a GL context; none is shipped (README).
 */
package com.torlenor.mod.client.graphics.core;

import static com.torlenor.mod.client.graphics.PatchedClient.call;
import static com.torlenor.mod.client.graphics.PatchedClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlenor.mod.client.graphics.PatchedClient;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoadingScreenTest {

	@Test
	void theLoadingScreenShowsAQuoteOverItsDarkStrip() throws Exception {
		PatchedClient client = PatchedClient.get();
		Class<?> font = client.load("com.torrodex.client.renderer.gui.text.TextFont");
		Object screen = client.load("com.torrodex.client.startup.splash.StartupRenderer").getConstructor().newInstance();

		String[] quote = (String[]) field(screen, "quoteLines");
		List<?> quotes = Arrays.asList((Object[]) client.load(SplashScreens.class.getName()).getField("QUOTES").get(null));
		assertTrue(quotes.contains(quote[0]), quote[0]);
		Object motdFont = field(screen, "motdText");
		assertSame(call(font, "getBoldText"), motdFont);

		call(screen, "render", 1280, 720);
		List<?> queued = (List<?>) call(field(screen, "queue"), "getPrimitives");
		assertEquals(2, queued.size());
		assertSame(field(screen, "progressBarOutline"), queued.get(0));
		// The strip's place: centred, as wide as the quote plus 36 px.
		float[] strip = new float[16];
		Field matrix = client.load(SplashScreens.class.getName()).getDeclaredField("quoteMatrix");
		matrix.setAccessible(true);
		call(matrix.get(null), "get", strip);
		int width = (Integer) call(motdFont, "getWidth", quote[0]) + 36;
		assertEquals(width, strip[0], 0.5f);
		assertEquals((1280 - width) / 2, strip[12], 0.5f);
	}
}
