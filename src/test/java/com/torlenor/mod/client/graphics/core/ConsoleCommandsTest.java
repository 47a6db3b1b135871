/*
 * The typed commands, run the way a player types them: the loader's main started in a fresh game
 * directory (the shipped mods/skloGraphics.properties, the mod's jar at
 * mods/skloGraphics/SkloGraphics.jar), one family of commands on its standard input, the replies
 * read from its standard output and the files the commands write checked in the game directory.
 * Mod commands reach ModConsole through the hook in WurmConsole.handleInput2, dev commands the
 * hooks in WurmConsole.handleDevInput, and any other word goes on to the game's own console.
 */
package com.torlenor.mod.client.graphics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.torlenor.mod.client.graphics.PatchedClient;
import com.torlenor.mod.client.graphics.SkloGraphics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleCommandsTest {

	private static final String PLAYER = "Tester";

	@TempDir
	static Path shared;
	private static Path modJar;
	private static Path properties;
	private static final Set<Path> libraries = new LinkedHashSet<>();

	@TempDir
	Path game;
	/** More options for the start's JVM, such as a system property. */
	final List<String> jvmOptions = new ArrayList<>();

	/** The mod's jar as the build makes it, the shipped settings and the class path of the start. */
	@BeforeAll
	static void layOut() throws Exception {
		// <root>/mod/target/classes: the build packs them into the jar after the tests.
		Path classes = codeSource(SkloGraphics.class.getName());
		modJar = shared.resolve("SkloGraphics.jar");
		jar(classes, modJar);
		properties = classes.getParent().getParent().getParent().resolve("mods").resolve("skloGraphics.properties");
		assertTrue(Files.isRegularFile(properties), "no shipped settings at " + properties);
		// The stand-ins, then each library the client and the mod use.
		for (URL library : PatchedClient.libraries()) {
			libraries.add(Paths.get(library.toURI()));
		}
	}

	@Test
	void captureCommandsStartRecordingsAndStoreCinematicPoints() throws Exception {
		// The recording finds an ffmpeg without one installed; nothing starts it before a frame.
		Files.createFile(mod().resolve(System.getProperty("os.name").startsWith("Windows") ? "ffmpeg.exe" : "ffmpeg"));
		List<Exchange> run = start("record", "record 5", "record 5", "record stop", "record 700",
				"timelapse 0.1", "timelapse 2 2", "timelapse stop",
				"cinematic start", "cinematic a", "cinematic b", "cinematic duration 10", "cinematic start",
				"cinematic stop", "cinematic sideways");

		assertEquals("Usage: record <seconds> [fps] | record stop", reply(run, "record"));
		// The first start gives no reply; the second finds it waiting for frames.
		assertEquals("", replies(run, "record 5").get(0));
		assertTrue(replies(run, "record 5").get(1).startsWith("Record: already recording to wurm.video."));
		assertTrue(reply(run, "record stop").contains("cancelled before the first frame"));
		assertEquals("Record: seconds must be between 0 and 600.", reply(run, "record 700"));

		assertTrue(reply(run, "timelapse 0.1").startsWith("Timelapse: interval must be at least 0.5 s"));
		assertTrue(reply(run, "timelapse 2 2").startsWith("Timelapse started: every 2 s at 2x window size"));
		assertTrue(reply(run, "timelapse stop").startsWith("Timelapse stopped: 0 frames"));

		assertEquals("Set both points first (cinematic a / cinematic b)", replies(run, "cinematic start").get(0));
		assertTrue(reply(run, "cinematic a").startsWith("Cinematic point A set: "));
		assertTrue(replies(run, "cinematic start").get(1).startsWith("Cinematic shot started: 0 m in 10 s"));
		assertEquals("Cinematic shot stopped", reply(run, "cinematic stop"));
		assertEquals("Usage: cinematic [a | b | speed <m/s> | duration <s> | start | record | stop]",
				reply(run, "cinematic sideways"));
		Properties cinematic = load(mod().resolve("cinematic.properties"));
		assertEquals("10.0", cinematic.getProperty("duration"));
		assertTrue(cinematic.stringPropertyNames().stream().anyMatch(k -> k.endsWith(".a")));
		assertTrue(cinematic.stringPropertyNames().stream().anyMatch(k -> k.endsWith(".b")));
	}

	@Test
	void settingsCommandsChangeAndRememberTheirSettings() throws Exception {
		List<Exchange> run = start("sklographics off", "sklographics maybe", "timespeed start 60X", "timespeed 120",
				"timespeed fast", "version_label off", "version_label sometimes", "crop_preview all", "crop_preview status",
				"crop_preview off", "crop_preview beans");

		assertTrue(reply(run, "sklographics off").startsWith("SkloGraphics: heavy effects off for " + PLAYER));
		assertEquals(List.of("tester"), Files.readAllLines(mod().resolve("enhanced-graphics-off.txt")));
		assertEquals("Usage: sklographics [off|on]", reply(run, "sklographics maybe"));

		assertTrue(reply(run, "timespeed start 60X").startsWith("timespeed: RUNNING at 60x"));
		assertTrue(reply(run, "timespeed 120").startsWith("timespeed: RUNNING at 120x"));
		assertEquals("120.0", load(mod().resolve("timespeed.properties")).getProperty("multiplier"));
		assertTrue(reply(run, "timespeed fast").startsWith("Not a number: fast. Usage: timespeed"));

		assertEquals("version_label: off, remembered", reply(run, "version_label off"));
		assertTrue(Files.exists(mod().resolve("version-label-off")));
		assertEquals("Usage: version_label [on|off]", reply(run, "version_label sometimes"));

		// The fields go into the terrain around the player and come out again.
		assertTrue(reply(run, "crop_preview all").matches("crop_preview: \\d+ tiles turned into fields\\..*"));
		assertTrue(reply(run, "crop_preview status").startsWith("crop_preview: on at tile "));
		assertTrue(reply(run, "crop_preview off").matches("crop_preview: off, \\d+ tiles back to normal\\."));
		assertTrue(reply(run, "crop_preview beans").startsWith("crop_preview: unknown 'beans'. Usage: crop_preview"));
	}

	@Test
	void wildlifeSpawnsBirdsInTheWorld() throws Exception {
		List<Exchange> run = start("wildlife", "wildlife spawn", "wildlife bats");

		assertTrue(reply(run, "wildlife").startsWith("birds 3D"));
		assertTrue(reply(run, "wildlife spawn").matches("Spawned [1-9]\\d* birds 45 m in front of you.*"));
		// Bats live underground, and the player stands on the surface.
		assertTrue(reply(run, "wildlife bats").startsWith("Bats only fly in caves - go underground."));
	}

	@Test
	void actionCommandsToggleTheViewAndClearStarredDefaults() throws Exception {
		Files.writeString(mod().resolve("defaultActions.properties"), "tree=96|-1||Cut down\nrock=145|-1||Mine\n");
		List<Exchange> run = start("change_view", "\"change_view\"", "default_action", "repeat_action",
				"clear_default_actions", "bind Y change_view");

		// The view starts in third person; a bound key delivers the quoted form.
		assertEquals("First person view", reply(run, "change_view"));
		assertEquals("Third person view", reply(run, "\"change_view\""));
		// With nothing under the mouse E has nothing to send and says nothing; R says it has
		// nothing to repeat yet.
		assertEquals("", reply(run, "default_action"));
		assertEquals(":Event: There is no action to repeat yet.", reply(run, "repeat_action"));
		assertEquals("Removed 2 starred default actions; E is automatic everywhere again.",
				reply(run, "clear_default_actions"));
		assertTrue(load(mod().resolve("defaultActions.properties")).isEmpty());
		assertEquals("Bound Y to \"change_view\"", reply(run, "bind Y change_view"));
	}

	@Test
	void theOnceSetUpsAndKeyBindingsAreKeptForTheNextStart() throws Exception {
		start("echo first");
		String first = Files.readString(game.resolve("stdout.txt"));
		for (String key : new String[] { "V", "E", "R" }) {
			assertTrue(first.contains("Bound " + key + " to "), first);
		}
		Properties profile = load(game.resolve("profiles").resolve(PLAYER).resolve("settings.properties"));
		for (String marker : new String[] { "sklographics_change_view_bound_v2", "sklographics_default_action_bound",
				"sklographics_repeat_action_bound" }) {
			assertEquals("true", profile.getProperty(marker), marker);
		}

		List<Exchange> run = start("@key V", "@key R");
		assertFalse(Files.readString(game.resolve("stdout.txt")).contains("Bound "));
		// The first start made third person the view once; V switches the kept view.
		assertEquals("First person view", reply(run, "@key V"));
		assertEquals(":Event: There is no action to repeat yet.", reply(run, "@key R"));
	}

	@Test
	void skyEffectDevCommandsLaunchAndToggleTheirEffects() throws Exception {
		List<Exchange> run = start("fireworks 6", "fireworks show", "meteor", "eclipse", "eclipse 0 10", "eclipse",
				"rainbow", "rainbow");

		assertEquals("Fireworks: type 6 launched ~90 m in front of you.", reply(run, "fireworks 6"));
		assertEquals("Fireworks: salvo of 7 launched in front of you.", reply(run, "fireworks show"));
		assertTrue(reply(run, "meteor").startsWith("Meteor: incoming ~260 m in front of you, impact in "));
		List<String> eclipse = replies(run, "eclipse");
		assertTrue(eclipse.get(0).startsWith("Eclipse debug: moon 1 crosses the sun every 60.0s"));
		assertTrue(reply(run, "eclipse 0 10").startsWith("Eclipse debug: moon 0 crosses the sun every 10.0s"));
		assertEquals("Eclipse debug: off (moons back on their vanilla orbits)", eclipse.get(1));
		assertTrue(replies(run, "rainbow").get(0).startsWith("Rainbow debug: ON"));
		assertTrue(replies(run, "rainbow").get(1).startsWith("Rainbow debug: off."));
	}

	@Test
	void debugCommandsAnswerOrTakeTheirRequests() throws Exception {
		List<Exchange> run = start("benchmark 2", "benchmark soon", "benchmark stop", "tree_radius", "tree_radius 3",
				"forest_shadows toggle", "render_distance", "render_distance 800", "rebake_distant_trees",
				"distant_structures", "dump_reflection", "dump_frame", "dump_godrays", "dump_flicker", "pls_capture",
				"pls_debug 2");

		// Starting a benchmark needs the GL context of a real window; its rules do not.
		assertEquals("Benchmark: seconds must be 5-120.", reply(run, "benchmark 2"));
		assertEquals("Usage: benchmark [seconds 5-120] | benchmark stop", reply(run, "benchmark soon"));
		assertEquals("Benchmark: not running.", reply(run, "benchmark stop"));
		assertTrue(reply(run, "tree_radius").startsWith("[SkloGraphics] Usage: tree_radius <cells 0-7>"));
		assertEquals("[SkloGraphics] 3D tree radius: 3 cells", reply(run, "tree_radius 3"));
		assertEquals("[SkloGraphics] forest shadows HIDDEN (test)", reply(run, "forest_shadows toggle"));
		assertEquals("Incorrect number of arguments supplied: render_distance <Number of tiles>",
				reply(run, "render_distance"));
		assertEquals("Render distance for distant trees: 800", reply(run, "render_distance 800"));
		assertTrue(reply(run, "distant_structures").startsWith("[SkloGraphics] distant structures: sectors="));
		// The rebake and the dumps are taken silently and done with the next frames.
		for (String request : new String[] { "rebake_distant_trees", "dump_reflection", "dump_frame", "dump_godrays",
				"dump_flicker", "pls_capture", "pls_debug 2" }) {
			assertEquals("", reply(run, request), request);
		}
	}

	@Test
	void windowsAndWeatherReadoutsAnswerAndOtherWordsReachTheGame() throws Exception {
		List<Exchange> run = start("patreon", "bmlgifvideo", "fog 0.5", "fog 7", "mist 2", "rain", "echo hello",
				"frobnicate now");

		assertEquals("", reply(run, "patreon"));
		assertTrue(reply(run, "bmlgifvideo").startsWith("bmlgifvideo: opened a BML window"));
		assertTrue(reply(run, "fog 0.5").startsWith("fog: forced to 0.5"));
		assertEquals("Usage: fog [0-1 | off | debug [on|off]]", reply(run, "fog 7"));
		assertEquals("Usage: mist [0-1.5 | off]", reply(run, "mist 2"));
		assertTrue(reply(run, "rain").startsWith("rain: server "));
		// Not the mod's: the game's console answers.
		assertEquals("hello", reply(run, "echo hello"));
		assertEquals("Unknown command: frobnicate", reply(run, "frobnicate now"));
	}

	/** One typed line and what the console printed before the next. */
	record Exchange(String line, String reply) {
	}

	Path mod() throws IOException {
		return Files.createDirectories(game.resolve("mods").resolve("skloGraphics"));
	}

	/**
	 * Runs the start in the game directory with the lines as its standard input, until the input
	 * ends and the game leaves, and splits its standard output at each echoed line.
	 */
	List<Exchange> start(String... lines) throws IOException, InterruptedException {
		Files.copy(modJar, mod().resolve("SkloGraphics.jar"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(properties, game.resolve("mods").resolve("skloGraphics.properties"), StandardCopyOption.REPLACE_EXISTING);
		List<String> classPath = new ArrayList<>();
		classPath.add(mod().resolve("SkloGraphics.jar").toString());
		libraries.forEach(p -> classPath.add(p.toString()));
		Path in = Files.write(game.resolve("typed.txt"), List.of(lines));
		Path out = game.resolve("stdout.txt");
		Path err = game.resolve("stderr.txt");
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Dsklographics.updateServer=http://127.0.0.1:1/",
				// The web hosts the mod's own windows name stay out of reach: nothing leaves this machine.
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=1", "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=1"));
		command.addAll(jvmOptions);
		command.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), "org.gotti.wurmunlimited.modloader.ModLauncher", PLAYER));
		Process p = new ProcessBuilder(command)
				.directory(game.toFile()).redirectInput(in.toFile()).redirectOutput(out.toFile())
				.redirectError(err.toFile()).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("the start did not end: " + Files.readString(out));
		}
		assertEquals(0, p.exitValue(), () -> read(err));
		List<Exchange> run = new ArrayList<>();
		StringBuilder reply = null;
		String line = null;
		int next = 0;
		for (String printed : Files.readAllLines(out)) {
			if (next < lines.length && printed.equals("> " + lines[next])) {
				if (line != null) {
					run.add(new Exchange(line, reply.toString().strip()));
				}
				line = lines[next++];
				reply = new StringBuilder();
			} else if (reply != null) {
				reply.append(printed).append('\n');
			}
		}
		if (line != null) {
			run.add(new Exchange(line, reply.toString().strip()));
		}
		assertEquals(lines.length, run.size(), () -> "not every line was typed: " + read(out) + read(err));
		return run;
	}

	static String reply(List<Exchange> run, String line) {
		return replies(run, line).get(0);
	}

	private static List<String> replies(List<Exchange> run, String line) {
		List<String> found = run.stream().filter(e -> e.line().equals(line)).map(Exchange::reply).toList();
		assertFalse(found.isEmpty(), line);
		return found;
	}

	static Properties load(Path file) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file)) {
			p.load(r);
		}
		return p;
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static Path codeSource(String className) throws ClassNotFoundException, URISyntaxException {
		Class<?> c = Class.forName(className, false, ConsoleCommandsTest.class.getClassLoader());
		return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/** The mod's jar from its compiled classes and resources. */
	private static void jar(Path classes, Path jar) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (OutputStream file = Files.newOutputStream(jar);
				JarOutputStream out = new JarOutputStream(file, manifest);
				Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
				Files.copy(f, out);
				out.closeEntry();
			}
		}
	}
}
