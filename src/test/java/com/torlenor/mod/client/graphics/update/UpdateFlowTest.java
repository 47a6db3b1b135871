/*
 * The update job from the game's side: at a start, a newer release on the release server (the
 * stand-in, on loopback) is downloaded and verified into STAGING; UpdateHelper, run as its own
 * process the way AutoUpdate starts it, installs it with backups and a pending record; the next
 * start settles the record and has the chat notice. A release that does not verify changes
 * nothing, and a rollback restores the backups and the release is not offered again. The game
 * directory is the tests' working directory. The tests run headless, as in CI, where AutoUpdate
 * has no window to ask the player and so stages a release without installing it.
 */
package com.torlenor.mod.client.graphics.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlenor.stubs.release.ReleaseServer;

import java.awt.GraphicsEnvironment;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class UpdateFlowTest {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final Path JAR = SignedRelease.INSTALLED_JAR;
	private static final Path JAR_BAK = Paths.get(JAR + ".bak");
	private static final Path JAR_FAILED = Paths.get(JAR + ".failed");
	private static final Path PROPS = AutoUpdate.PROPERTIES.toPath();
	private static final Path PROPS_BAK = Paths.get(PROPS + ".bak");
	private static final Path UPDATE_DIR = AutoUpdate.UPDATE_DIR.toPath();
	private static final Path STAGING = AutoUpdate.STAGING.toPath();
	private static final Path PENDING = AutoUpdate.PENDING.toPath();

	private static final String PLAYER_PROPS = "# my settings\nqualityPreset=High\n";
	private static final String NEW_PROPS = "qualityPreset=Ultra\n\n# New in 0.2.0\nnewEffect=true\n";

	@TempDir
	static Path tmp;
	private static SignedRelease release;
	private static byte[] oldJar;
	private static byte[] newJar;
	private static Path served;
	private static ReleaseServer server;

	@BeforeAll
	static void startServer() throws Exception {
		assertTrue(GraphicsEnvironment.isHeadless(), "AWT was started with a display before this test");
		release = new SignedRelease(tmp);
		oldJar = SignedRelease.jar("0.1.1", "release");
		newJar = SignedRelease.jar("0.2.0", "release");
		served = Files.createDirectories(tmp.resolve("served"));
		server = ReleaseServer.start(served.toFile(), 0);
		System.setProperty("sklographics.updateServer", server.url());
	}

	@AfterAll
	static void stopServer() {
		System.clearProperty("sklographics.updateServer");
		if (server != null) {
			server.stop();
		}
	}

	@BeforeEach
	void installedGame() throws Exception {
		cleanUp();
		Files.createDirectories(JAR.getParent());
		Files.write(JAR, oldJar);
		Files.writeString(PROPS, PLAYER_PROPS);
	}

	@AfterEach
	void cleanUp() throws Exception {
		AutoUpdate.deleteTree(UPDATE_DIR.toFile());
		for (Path p : new Path[] { JAR, JAR_BAK, JAR_FAILED, PROPS, PROPS_BAK }) {
			Files.deleteIfExists(p);
		}
		AutoUpdate.deleteTree(served.toFile());
		Files.createDirectories(served);
	}

	/** Puts a release on the server as its newest. */
	private static void publish(byte[] shippedProps, KeyPair signer) throws Exception {
		SignedRelease.zip(served, "0.2.0", newJar, NEW_PROPS.getBytes(StandardCharsets.ISO_8859_1), shippedProps,
				signer.getPrivate());
		Files.writeString(served.resolve("latest.txt"), "0.2.0\n");
	}

	/** UpdateHelper as AutoUpdate starts it, with a harmless relaunch command in place of the game's. */
	private static SignedRelease.Run helper(String mode) throws Exception {
		Files.writeString(AutoUpdate.RELAUNCH.toPath(), "java\n"
				+ Paths.get(System.getProperty("java.home"), "bin", "java") + "\n-version\n");
		return release.java(Paths.get("").toAbsolutePath(), UpdateHelper.class.getName(), mode,
				Paths.get("").toAbsolutePath().toString(), "0.2.0");
	}

	/** A start that stages the published release, then UpdateHelper's install; returns the helper's run. */
	private static SignedRelease.Run stageAndInstall() throws Exception {
		publish(NEW_PROPS.getBytes(StandardCharsets.ISO_8859_1), release.keys);
		try (SignedRelease.GameStart game = release.start()) {
			game.run(true);
			assertEquals("SkloGraphics 0.2.0 is available; it is offered at the next start.", game.takeNotice());
		}
		assertArrayEquals(newJar, Files.readAllBytes(STAGING.resolve("SkloGraphics.jar")));
		assertArrayEquals(oldJar, Files.readAllBytes(JAR), "nothing is installed without the player's yes");
		SignedRelease.Run run = helper("install");
		assertEquals(0, run.exit(), run.output());
		return run;
	}

	@Test
	void newerReleaseIsStagedInstalledAndAnnouncedAfterTheRestart() throws Exception {
		SignedRelease.Run install = stageAndInstall();
		assertFalse(install.output().contains("FAILED"), install.output());
		assertTrue(install.output().contains("relaunched: "), install.output());

		assertArrayEquals(newJar, Files.readAllBytes(JAR));
		assertArrayEquals(oldJar, Files.readAllBytes(JAR_BAK));
		String merged = Files.readString(PROPS, StandardCharsets.ISO_8859_1);
		assertTrue(merged.startsWith(PLAYER_PROPS + "\n# Added by SkloGraphics update 0.2.0 ("), merged);
		assertTrue(merged.endsWith(")\n# New in 0.2.0\nnewEffect=true\n"), merged);
		assertEquals(PLAYER_PROPS, Files.readString(PROPS_BAK));
		Properties pending = new Properties();
		try (Reader r = Files.newBufferedReader(PENDING)) {
			pending.load(r);
		}
		assertEquals("0.2.0", pending.getProperty("version"));
		assertEquals("0.1.1", pending.getProperty("previous"));
		assertEquals("0", pending.getProperty("attempts"));
		assertFalse(Files.exists(STAGING));

		// The restart runs the installed jar: init's check, then the game loop.
		try (SignedRelease.GameStart game = release.start()) {
			game.run(true);
			game.markBooted();
			assertEquals("SkloGraphics updated to 0.2.0 (from 0.1.1).", game.takeNotice());
		}
		assertFalse(Files.exists(PENDING));
	}

	@ParameterizedTest
	@ValueSource(strings = { "signature", "hash" })
	void releaseThatDoesNotVerifyChangesNothing(String fault) throws Exception {
		if (fault.equals("signature")) {
			publish(NEW_PROPS.getBytes(StandardCharsets.ISO_8859_1), SignedRelease.newKeys());
		} else {
			publish(NEW_PROPS.replace("true", "TRUE").getBytes(StandardCharsets.ISO_8859_1), release.keys);
		}
		try (SignedRelease.GameStart game = release.start()) {
			game.run(true);
			String notice = game.takeNotice();
			assertTrue(notice.startsWith("SkloGraphics 0.2.0 was not installed: it does not verify"), notice);
		}
		assertGameUntouched();
		assertFalse(Files.exists(STAGING));
	}

	@Test
	void helperInstallsNothingWhenTheStagedJarChangedAfterVerifying() throws Exception {
		publish(NEW_PROPS.getBytes(StandardCharsets.ISO_8859_1), release.keys);
		try (SignedRelease.GameStart game = release.start()) {
			game.run(true);
		}
		Files.write(STAGING.resolve("SkloGraphics.jar"), SignedRelease.jar("0.2.9", "release"));

		SignedRelease.Run run = helper("install");
		assertEquals(0, run.exit(), run.output());
		assertTrue(run.output().contains("FAILED"), run.output());
		assertTrue(run.output().contains("relaunched: "), run.output());
		assertGameUntouched();
	}

	@Test
	void rollbackRestoresTheBackupsAndTheReleaseIsNotOfferedAgain() throws Exception {
		stageAndInstall();

		SignedRelease.Run run = helper("rollback");
		assertEquals(0, run.exit(), run.output());
		assertFalse(run.output().contains("FAILED"), run.output());
		assertArrayEquals(oldJar, Files.readAllBytes(JAR));
		assertArrayEquals(newJar, Files.readAllBytes(JAR_FAILED));
		assertEquals(PLAYER_PROPS, Files.readString(PROPS));
		assertEquals("0.2.0", Files.readString(AutoUpdate.SKIP.toPath()).trim());
		assertFalse(Files.exists(PENDING));

		// The server still names 0.2.0: the old jar's next start leaves it alone.
		try (SignedRelease.GameStart game = release.start()) {
			game.run(true);
			assertNull(game.takeNotice());
		}
		assertFalse(Files.exists(STAGING));
	}

	private static void assertGameUntouched() throws Exception {
		assertArrayEquals(oldJar, Files.readAllBytes(JAR));
		assertEquals(PLAYER_PROPS, Files.readString(PROPS));
		assertFalse(Files.exists(JAR_BAK));
		assertFalse(Files.exists(PROPS_BAK));
		assertFalse(Files.exists(PENDING));
	}
}
