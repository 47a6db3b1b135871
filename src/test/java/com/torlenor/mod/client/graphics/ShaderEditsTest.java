/*
 * The shader edits: after init, the client's Shader.compile applies every find/replace pair the
 * hooks registered for that shader's name, in order, and with useShaderDump each shader's source
 * goes to mods/shaderDumps/<name>.glsl once, never overwritten.
 */
package com.torlenor.mod.client.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Both tests use the client PatchedClient starts once, loading Shader and SkloGraphics through its
 * hook loader so the patched classes are the ones that run. The compile helper constructs a Shader
 * by name, calls compile and returns the Shader for getSource. The first test builds its expected
 * text from the registered edit list itself. The second switches the static useShaderDump on and
 * removes the dump file around its run.
 */
class ShaderEditsTest {

	private static final String SHADER = "com.torrodex.client.renderer.shaders.Shader";

	@Test
	void compileAppliesTheEditsRegisteredForTheShader() throws Exception {
		PatchedClient client = PatchedClient.get();
		@SuppressWarnings("unchecked")
		Map<String, List<String>> edits = (Map<String, List<String>>) client.load(SkloGraphics.class.getName()).getField("shaderEdits").get(null);
		assertFalse(edits.isEmpty(), "init registered no shader edit");
		Map.Entry<String, List<String>> shader = edits.entrySet().iterator().next();
		// The source embeds the first find string, so at least the first edit has a match.
		String source = "#version 120\n" + shader.getValue().get(0) + "\nvoid main() {}";
		String expected = source;
		// Find strings sit at even indexes with their replacements right after them; i + 1 < size
		// skips a trailing unpaired entry.
		for (int i = 0; i + 1 < shader.getValue().size(); i += 2) {
			expected = expected.replace(shader.getValue().get(i), shader.getValue().get(i + 1));
		}
		// If the edits left the text unchanged, the comparison after compile would pass without
		// proving that any edit ran.
		assertNotEquals(source, expected);

		Object compiled = compile(client, shader.getKey(), source);
		assertEquals(expected, PatchedClient.call(compiled, "getSource"));
		// A name with no registered edits must compile to the untouched source.
		assertEquals(source, PatchedClient.call(compile(client, "shader.unedited.fragment", source), "getSource"));
	}

	@Test
	void dumpWritesEachShaderOnceAndNeverOverwrites() throws Exception {
		PatchedClient client = PatchedClient.get();
		Field dump = client.load(SkloGraphics.class.getName()).getField("useShaderDump");
		Path file = Paths.get("mods/shaderDumps/shader.dumped.fragment.glsl");
		// The file is deleted first so one left by an earlier run can't satisfy the check.
		Files.deleteIfExists(file);
		dump.set(null, true);
		try {
			compile(client, "shader.dumped.fragment", "void main() { first(); }");
			compile(client, "shader.dumped.fragment", "void main() { second(); }");
			// Only the first compile's source is in the file, so the second compile neither
			// appended nor overwrote it.
			assertEquals("void main() { first(); }", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		} finally {
			dump.set(null, false);
			Files.deleteIfExists(file);
		}
	}

	private static Object compile(PatchedClient client, String name, String source) throws Exception {
		Object shader = client.load(SHADER).getConstructor(String.class).newInstance(name);
		PatchedClient.call(shader, "compile", source);
		return shader;
	}
}
