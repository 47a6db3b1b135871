/*
 * The update job's two programs as they are run from a shell: UpdateManifest checks a release zip
 * before it is published and prints "OK <version>" only for a signed release whose jar is that
 * release build, always deleting its temporary folder; UpdateHelper refuses wrong arguments with
 * its usage line and exit status 2 before it touches or starts anything.
 */
package com.torlenor.mod.client.graphics.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateProgramsTest {

	private static final byte[] PROPS = "qualityPreset=Ultra\n".getBytes(StandardCharsets.ISO_8859_1);

	@TempDir
	Path tmp;

	@Test
	void manifestCheckPassesAReleaseAndFailsADevBuildOfIt() throws Exception {
		SignedRelease release = new SignedRelease(tmp);
		Path good = SignedRelease.zip(tmp.resolve("good"), "0.2.0", SignedRelease.jar("0.2.0", "release"), PROPS,
				PROPS, release.keys.getPrivate());
		Path dev = SignedRelease.zip(tmp.resolve("dev"), "0.2.0", SignedRelease.jar("0.2.0", "dev"), PROPS, PROPS,
				release.keys.getPrivate());

		SignedRelease.Run ok = release.java(tmp, UpdateManifest.class.getName(), good.toString());
		assertEquals(0, ok.exit(), ok.output());
		assertTrue(ok.output().lines().anyMatch("OK 0.2.0"::equals), ok.output());

		SignedRelease.Run bad = release.java(tmp, UpdateManifest.class.getName(), dev.toString());
		assertNotEquals(0, bad.exit(), bad.output());
		assertFalse(bad.output().contains("OK"), bad.output());

		try (Stream<Path> left = Files.list(release.programTmp)) {
			assertEquals(0, left.count(), "temporary folders left behind");
		}
	}

	@Test
	void helperWithWrongArgumentsPrintsUsageAndExits2() throws Exception {
		SignedRelease.Run run = new SignedRelease(tmp).java(tmp, UpdateHelper.class.getName(), "install",
				tmp.toString());
		assertEquals(2, run.exit(), run.output());
		assertTrue(run.output().contains("usage: UpdateHelper install|rollback <wurm dir> <version> [game pid]"),
				run.output());
		assertFalse(run.output().contains("relaunch"), run.output());
	}
}
