/*
 * The mod's HUD widgets from the start, used the way a player uses them: the loader's main with
 * the stand-in's mouse and keyboard lines (@click, @type, @drag, ...) on its standard input, and
 * @dump to find where the HUD's windows are and what they show. Covers the inventory search, the
 * chat tab dock and its saved layout, the stars of the right-click menu (defaultActions.properties)
 * with E and its hover card prompt, R, the modern health bar, the world overlay (the hovered
 * creature's health bar, chat bubbles, the mount panel), the support popup and reminder against the
 * refusing supporter server, the update notice in the chat, and the time speed slider in the
 * weather controls.
 */
package com.torlenor.mod.client.graphics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlenor.mod.client.graphics.PatchedClient;
import com.torlenor.mod.client.graphics.core.ConsoleCommandsTest.Exchange;
import com.torlenor.stubs.supporter.SupporterServer;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudWidgetsTest {

	/** A component line of @dump: kind, "title", x,y widthxheight. */
	private static final Pattern COMPONENT = Pattern.compile("^\\s*(\\w+) \"(.*)\" (-?\\d+),(-?\\d+) (\\d+)x(\\d+)");

	@TempDir
	static Path shared;

	@TempDir
	Path game;

	/** The console commands' start, run in this test's game directory. */
	private final ConsoleCommandsTest client = new ConsoleCommandsTest();

	@BeforeAll
	static void layOut() throws Exception {
		ConsoleCommandsTest.shared = shared;
		ConsoleCommandsTest.layOut();
	}

	@BeforeEach
	void inGame() {
		client.game = game;
	}

	@Test
	void inventorySearchFiltersTheItemsByNameAndSaysWhenNothingMatches() throws Exception {
		List<Exchange> run = client.start("@dump");
		int[] bar = bounds(run.get(0).reply(), "Inventory search");

		run = client.start("@click " + (bar[0] + bar[2] / 2) + " " + (bar[1] + bar[3] / 2), "@type lump iron", "@dump",
				"@type x", "@dump");
		String found = run.get(2).reply();
		assertEquals(List.of("iron lump", "iron lump"), lines(found).stream().filter(l -> !l.equals("backpack")).toList());
		// The one in the backpack shows with its container opened.
		assertTrue(lines(found).contains("backpack"), found);
		assertTrue(found.contains(" 2\n"), "the match count is shown: " + found);
		String none = run.get(4).reply();
		assertTrue(lines(none).isEmpty(), none);
		assertTrue(none.contains(" No matches\n"), none);
	}

	@Test
	void aTabDraggedIntoTheOtherWindowStaysThereAfterARestart() throws Exception {
		String before = client.start("@dump").get(0).reply();
		int[] combat = bounds(before, ":Combat");
		int[] chat = bounds(before, "Chat");

		List<Exchange> run = client.start("@drag " + (combat[0] + 5) + " " + (combat[1] + 5) + " " + (chat[0] + chat[2] / 2)
				+ " " + (chat[1] + chat[3] / 2), "@dump");
		assertTrue(windowOf(run.get(1).reply(), ":Combat").equals("Chat"), run.get(1).reply());
		Properties layout = ConsoleCommandsTest.load(client.mod().resolve("chatLayout.properties"));
		assertEquals("chat", layout.getProperty("tab.:Combat"));

		String after = client.start("@dump").get(0).reply();
		assertEquals("Chat", windowOf(after, ":Combat"), after);
	}

	@Test
	void aStarInTheRightClickMenuMakesThatActionTheDefault() throws Exception {
		String at = horseOnScreen(client.start("@dump").get(0).reply());

		List<Exchange> run = client.start("@hover " + at, "@rclick " + at, "@dump");
		int[] lead = bounds(run.get(2).reply(), "Lead");
		run = client.start("@hover " + at, "@rclick " + at, "@click " + (lead[0] + lead[2] - 18) + " " + (lead[1] + lead[3] / 2));

		assertEquals(":Event: E now does \"Lead\" on Horse and everything of its kind. Click the star again to undo.",
				run.get(2).reply());
		Properties stars = ConsoleCommandsTest.load(client.mod().resolve("defaultActions.properties"));
		assertEquals(1, stars.size(), stars::toString);
		assertTrue(stars.values().iterator().next().toString().endsWith("|Lead"), stars::toString);

		// The next start: hovering a horse, the hover card shows E's action, and E sends it.
		run = client.start("@hover " + at, "@wait 24", "@dump", "@key E", "@wait 5");
		assertTrue(Pattern.compile("  overlay text \\d+,\\d+ E\n(.*\n)?  overlay text \\d+,\\d+ Lead\n").matcher(run.get(2).reply())
				.find(), run.get(2).reply());
		assertEquals(List.of("Action Lead (106) on [257]"), actionsSent());
	}

	@Test
	void repeatActionSendsTheLastActionAgainOnTheHoveredCreature() throws Exception {
		String at = horseOnScreen(client.start("@dump").get(0).reply());
		List<Exchange> run = client.start("@hover " + at, "@rclick " + at, "@key R", "@dump");
		assertEquals(":Event: There is no action to repeat yet.", run.get(2).reply());
		int[] groom = bounds(run.get(3).reply(), "Groom");

		client.start("@hover " + at, "@rclick " + at, "@click " + (groom[0] + 5) + " " + (groom[1] + 5), "@hover " + at,
				"@wait 24", "@key R", "@wait 5");
		assertEquals(List.of("Action Groom (398) on [257]", "Action Groom (398) on [257]"), actionsSent());
	}

	/** The actions the last start sent to the server, as the connection logs them. */
	private List<String> actionsSent() throws Exception {
		return Files.readAllLines(game.resolve("stderr.txt")).stream().filter(l -> l.startsWith("INFO: Action "))
				.map(l -> l.substring("INFO: ".length())).toList();
	}

	@Test
	void theWorldOverlayShowsTheHoveredCreaturesHealthAndTheSpeakersChatBubble() throws Exception {
		String world = client.start("@dump").get(0).reply();
		String at = horseOnScreen(world);
		int[] input = bounds(world, "chat input");

		List<Exchange> run = client.start("@hover " + at, "@dump", "@click " + (input[0] + 5) + " " + (input[1] + 5),
				"@type Hello horse", "@key RETURN", "@wait 5", "@dump");
		// The bar's frame (110 px) is centred over the horse, and its fill shows the horse's 80 % of 106 px.
		String hovered = run.get(1).reply();
		int x = Integer.parseInt(at.split(" ")[0]);
		assertTrue(hovered.contains("  overlay picture " + (x - 55) + ","), hovered);
		assertTrue(Pattern.compile("  overlay picture \\d+,\\d+ 85x10\n").matcher(hovered).find(), hovered);
		String said = run.get(6).reply();
		assertTrue(Pattern.compile("  overlay text \\d+,\\d+ Hello horse\n").matcher(said).find(), said);
	}

	@Test
	void theHealthBarIsTheModernCardWithThePlayersName() throws Exception {
		String hud = client.start("@dump").get(0).reply();

		int[] bar = bounds(hud, "health bar");
		assertEquals(172, bar[2]);
		assertTrue(hud.contains("\"health bar\" " + bar[0] + "," + bar[1] + " 172x" + bar[3] + "\n    text 2,15 Tester\n"), hud);
	}

	@Test
	void aHorseEmbarkedOnShowsInTheMountPanelUnderTheHealthBar() throws Exception {
		String at = horseOnScreen(client.start("@dump").get(0).reply());
		String menu = client.start("@hover " + at, "@rclick " + at, "@dump").get(2).reply();
		int[] embark = bounds(menu, "Embark");
		int[] healthBar = bounds(menu, "health bar");

		String riding = client.start("@hover " + at, "@rclick " + at, "@click " + (embark[0] + 5) + " " + (embark[1] + 5),
				"@hover 640 300", "@dump").get(4).reply();
		// The panel is as wide as the health bar, 4 px under it, with the horse's name and its 80 % of 110 px.
		int under = healthBar[1] + healthBar[3] + 4;
		assertTrue(riding.contains("  overlay picture " + healthBar[0] + "," + under + " " + healthBar[2] + "x"), riding);
		assertTrue(Pattern.compile("  overlay text \\d+,\\d+ Horse\n").matcher(riding).find(), riding);
		assertTrue(Pattern.compile("  overlay picture \\d+,\\d+ 88x6\n").matcher(riding).find(), riding);
	}

	@Test
	void theSupportPopupOpensAndTheSupporterServerRefusesTheKey() throws Exception {
		SupporterServer server = SupporterServer.start(0);
		try {
			client.jvmOptions.add("-Dsklographics.supporterServer=" + server.url());
			String popup = client.start("patreon", "@dump").get(1).reply();
			assertTrue(popup.contains("BmlWindowComponent \"Support SkloGraphics\""), popup);
			int[] key = bounds(popup, "key");
			int[] redeem = bounds(popup, "  Redeem key  ");

			List<Exchange> run = client.start("patreon", "@click " + (key[0] + 5) + " " + (key[1] + 5), "@type ABCD-EFGH-1234",
					"@click " + (redeem[0] + 5) + " " + (redeem[1] + 5), "@wait 48", "@dump");
			String said = run.get(3).reply() + run.get(4).reply();
			assertTrue(said.contains("Checking your support key..."), said);
			// The server's refusal, as it words it.
			assertTrue(said.contains("SkloGraphics: This supporter server accepts no support key."), said);
			assertEquals(1, server.requests());
			// Still not a supporter: the popup stays on its support page.
			assertTrue(run.get(5).reply().contains("\"  Redeem key  \""), run.get(5).reply());
		} finally {
			server.stop();
		}
	}

	@Test
	void theSupportReminderIsPostedOnceAfter1440TicksWhenTheServerRefuses() throws Exception {
		SupporterServer server = SupporterServer.start(0);
		try {
			client.jvmOptions.add("-Dsklographics.supporterServer=" + server.url());
			List<Exchange> run = client.start("@wait 1300", "@wait 240", "@wait 60");

			assertFalse(run.get(0).reply().contains("support the project"), run.get(0).reply());
			assertTrue(run.get(1).reply().startsWith(":Event: Enjoying SkloGraphics? Please support the project"),
					run.get(1).reply());
			assertEquals("", run.get(2).reply());
		} finally {
			server.stop();
		}
	}

	@Test
	void theUpdateNoticeIsPostedInTheChatAfter120Ticks() throws Exception {
		Path update = Files.createDirectories(client.mod().resolve("update"));
		Files.writeString(update.resolve("notice.txt"), "SkloGraphics updated to 0.2.0 (from 0.1.1).\n");

		List<Exchange> run = client.start("@wait 60", "@wait 90");

		assertFalse(run.get(0).reply().contains("SkloGraphics updated"), run.get(0).reply());
		assertEquals(":Event: SkloGraphics updated to 0.2.0 (from 0.1.1).", run.get(1).reply());
	}

	/** The weather controls are a Swing window, so this one runs in the patched client itself. */
	@Test
	void theWeatherControlsGetTheTimeSpeedSlider() throws Exception {
		PatchedClient client = PatchedClient.get();
		Class<?> weather = client.load("com.torrodex.client.renderer.terrain.weather.Weather");
		Class<?> controlsType = client.load("com.torrodex.client.renderer.terrain.weather.WeatherControls");
		Object controls = controlsType.getConstructor(weather).newInstance(PatchedClient.call(weather, "getInstance"));

		PatchedClient.call(controls, "start");

		Field frameField = controlsType.getDeclaredField("frame");
		frameField.setAccessible(true);
		RootPaneContainer frame = (RootPaneContainer) frameField.get(controls);
		List<String> labels = new ArrayList<>();
		collectLabels(frame.getContentPane(), labels);
		assertTrue(labels.stream().anyMatch(l -> l.matches("Time speed: [\\d.]+x ")), labels::toString);
		assertTrue(labels.contains("Cloudiness"), labels::toString);
	}

	private static void collectLabels(Container c, List<String> labels) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) {
				labels.add(((JLabel) child).getText());
			} else if (child instanceof Container) {
				collectLabels((Container) child, labels);
			}
		}
	}

	/** "x y" of the horse on the screen, from a dump. */
	private static String horseOnScreen(String dump) {
		Matcher horse = Pattern.compile("creature Horse id \\d+ health [\\d.]+ at screen (\\d+),(\\d+)").matcher(dump);
		assertTrue(horse.find(), dump);
		return horse.group(1) + " " + horse.group(2);
	}

	/** Bounds {x, y, width, height} of the first component in the dump with that title. */
	private static int[] bounds(String dump, String title) {
		for (String line : dump.split("\n")) {
			Matcher m = COMPONENT.matcher(line);
			if (m.find() && m.group(2).equals(title)) {
				return new int[] { Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
						Integer.parseInt(m.group(6)) };
			}
		}
		throw new AssertionError("no \"" + title + "\" in " + dump);
	}

	/** The title of the tab window a tab is listed in. */
	private static String windowOf(String dump, String tab) {
		String window = null;
		for (String line : dump.split("\n")) {
			Matcher m = COMPONENT.matcher(line);
			if (m.find() && m.group(1).equals("WurmTabbedWindow")) {
				window = m.group(2);
			} else if (m.find(0) && m.group(1).equals("TabButton") && m.group(2).equals(tab)) {
				return window;
			}
		}
		return null;
	}

	/** The item lines the inventory list shows. */
	private static List<String> lines(String dump) {
		return dump.lines().map(String::strip).filter(l -> l.startsWith("line ")).map(l -> l.substring(l.indexOf('"') + 1,
				l.length() - 1)).toList();
	}
}
