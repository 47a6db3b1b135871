/*
 * The steam app id start-up job: steam_appid.txt in the game directory (the tests' working
 * directory) is written when it is absent and left alone when it is there.
 */
package com.torlenor.mod.client.graphics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SteamAppIdTest {

	private final Path file = Paths.get("steam_appid.txt");

	@AfterEach
	void cleanUp() throws IOException {
		Files.deleteIfExists(file);
	}

	@Test
	void writtenWhenAbsentOnly() throws IOException {
		Files.deleteIfExists(file);
		SteamAppId.ensure();
		assertEquals("YOUR_STEAM_APP_ID", read());

		Files.write(file, "480".getBytes(StandardCharsets.US_ASCII));
		SteamAppId.ensure();
		assertEquals("480", read());
	}

	private String read() throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.US_ASCII);
	}
}
