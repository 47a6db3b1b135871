/*
 * The tree-bake and terrain-loading banner after init (TerrainHooks.bakeBudget ticks it with the
 * HUD). The client stand-in renders no frames, so no bake runs from the start: here the terrain
 * budget is fed what the world's render path reports (a teleport, then the terrain jobs still
 * busy) and the HUD ticks as the game's do. The banner appears once the load has run 750 ms,
 * shows how much is done, and after the load ends says so and fades out.
 */
package com.torlenor.mod.client.graphics.terrain;

import static com.torlenor.mod.client.graphics.PatchedClient.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlenor.mod.client.graphics.PatchedClient;

import java.util.List;

import org.junit.jupiter.api.Test;

class BakeBannerTest {

	@Test
	void terrainLoadingShowsTheBannerWithItsProgressThenSaysItIsDone() throws Exception {
		PatchedClient client = PatchedClient.get();
		Class<?> budget = client.load(TerrainBakeBudget.class.getName());
		Object hud = client.load("com.torrodex.client.renderer.gui.HeadsUpDisplay")
				.getConstructor(client.load("com.torrodex.client.game.World"), client.load("com.torrodex.client.console.WurmConsole"),
						int.class, int.class)
				.newInstance(null, null, 1280, 720);

		call(budget, "onTeleport", false);
		call(budget, "report", 4);
		call(budget, "report", 1);
		call(hud, "gameTick");
		assertEquals(List.of(), banner(hud), "not before 750 ms");

		Thread.sleep(800);
		call(hud, "gameTick");
		List<String> shown = banner(hud);
		assertTrue(shown.contains("Loading the terrain around you"), shown::toString);
		assertTrue(shown.contains("Terrain textures - 3 of 4"), shown::toString);

		call(budget, "report", 0);
		call(hud, "gameTick");
		assertTrue(banner(hud).contains("Terrain loaded"), banner(hud)::toString);
		for (int tick = 0; tick < 80; tick++) {
			call(hud, "gameTick");
		}
		assertEquals(List.of(), banner(hud), "faded out");
		assertFalse((Boolean) call(client.load(BakeProgress.class.getName()), "isActive", "terrain"));
	}

	/** The texts of the banner on the HUD, without their positions; empty when it isn't there. */
	private static List<String> banner(Object hud) throws Exception {
		for (Object component : (List<?>) call(hud, "getComponents")) {
			if (component.getClass().getSimpleName().equals("TreeBakeBanner")) {
				Object queue = component.getClass().getClassLoader().loadClass("com.torrodex.client.renderer.backend.Queue")
						.getConstructor(int.class, boolean.class).newInstance(0, false);
				call(component, "render", queue);
				return ((List<?>) call(queue, "getTexts")).stream().map(t -> t.toString().substring(t.toString().indexOf(' ') + 1))
						.distinct().toList();
			}
		}
		return List.of();
	}
}
