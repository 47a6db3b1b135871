/*
 * The managed game options: after init (PrerequisiteHooks.forceRendererSettings with
 * ManagedSettings), the client's options hold the values the game* keys of the shipped
 * mods/skloGraphics.properties force (Ultra: gameShadowDetail=4, gameParticles=true). A change
 * from the game's settings is refused with a console line naming the file; an option the file
 * leaves alone still changes. A group key (gameCoreOpenGL) sets each of its options when the client
 * checks its options, load-time ones included.
 */
package com.torlenor.mod.client.graphics.core;

import static com.torlenor.mod.client.graphics.PatchedClient.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.torlenor.mod.client.graphics.PatchedClient;

class ManagedOptionsTest {

	private static final String REFUSED = "Option 'shadow_level' is controlled by SkloGraphics and can only be changed in mods/skloGraphics.properties.";

	@Test
	void managedOptionReadsItsForcedValueAndRefusesChanges() throws Exception {
		Class<?> options = PatchedClient.get().load("com.torrodex.client.options.Options");
		Object shadowLevel = options.getField("shadowLevel").get(null);
		Object alphaParticles = options.getField("useAlphaParticles").get(null);
		// The client checks its options at start; the managed values are applied after it.
		call(options, "checkOptionsVersion");
		assertEquals(4, call(shadowLevel, "value"));
		assertEquals("4", call(shadowLevel, "valueString"));

		String printed = console(() -> {
			call(options, "setOptionValue", shadowLevel, "1");
			call(options, "setOptionValue", "shadow_level", "0");
		});
		assertEquals(REFUSED + "\n" + REFUSED + "\n", printed.replace("\r\n", "\n"));
		assertEquals(4, call(shadowLevel, "value"));

		// A value stored past the guard still reads as forced.
		call(shadowLevel, "set", 1);
		call(alphaParticles, "set", false);
		assertEquals(4, call(shadowLevel, "value"));
		assertEquals(true, call(alphaParticles, "value"));
	}

	@Test
	void optionTheFileLeavesAloneChanges() throws Exception {
		Class<?> options = PatchedClient.get().load("com.torrodex.client.options.Options");
		Object fontSize = options.getField("fontSizeDefault").get(null);
		String printed = console(() -> call(options, "setOptionValue", fontSize, "14"));
		assertEquals("", printed);
		assertEquals(14, call(fontSize, "value"));
		call(options, "setOptionValue", fontSize, null);
	}

	@Test
	void groupKeySetsItsOptionsAtTheOptionsCheck() throws Exception {
		Class<?> options = PatchedClient.get().load("com.torrodex.client.options.Options");
		Object glsl = options.getField("useGLSL").get(null);
		// A stale saved value: GLSL off.
		call(glsl, "setString", "0");
		call(options, "checkOptionsVersion");
		assertEquals(true, call(glsl, "inCore"));
	}

	private interface Action {
		void run() throws Exception;
	}

	/** What the action prints to the console (standard output). */
	private static String console(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}
}
