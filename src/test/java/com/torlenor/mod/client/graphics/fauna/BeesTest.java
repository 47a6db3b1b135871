/*
 * Bees around active and noisy hives: every 20th world tick rescans the client's ground items and
 * gives each hive near the player its share of the bee budget, placed once the renderer's world is
 * set. No game server exists: the hive goes into the client's ground-item map as the server's
 * message would put it there.
 */
package com.torlenor.mod.client.graphics.fauna;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.GroundItemData;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;

class BeesTest {

	@Test
	void aHiveFoundBeforeTheRenderersWorldGetsItsBeesOnceTheWorldIsSet() throws Exception {
		SkloGraphics.beeCount = 10;
		SkloGraphics.beeMaxCount = 100;
		ServerConnectionListenerClass listener = new ServerConnectionListenerClass();
		World world = new World(null, new SimpleServerConnectionClass(listener), "test", "Tester");
		Field field = ServerConnectionListenerClass.class.getDeclaredField("groundItems");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Long, GroundItemCellRenderable> groundItems = (Map<Long, GroundItemCellRenderable>) field.get(listener);
		groundItems.put(7L, new GroundItemCellRenderable(7L, new GroundItemData("Active bee hive", null, (byte) 0, null),
				world.getPlayerPosX() + 4f, world.getPlayerPosY(), 5f, 0f, 0));

		CellRenderable.world = null;
		Bees.tick(world);
		assertTrue(Bees.status().contains(", hives 1, bees 0 ("), Bees.status());

		CellRenderable.world = world;
		for (int tick = 0; tick < 20; tick++) {
			Bees.tick(world);
		}
		assertTrue(Bees.status().contains(", hives 1, bees 10 ("), Bees.status());
	}
}
