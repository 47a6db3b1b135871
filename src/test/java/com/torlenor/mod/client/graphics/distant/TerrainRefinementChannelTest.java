/*
 * Distant terrain refinement over GraphicsPlusPlus:distantTerrainRefinement: on connect the client
 * subscribes to the tiers and content its switches need; the server then sends height blocks,
 * combined cell blocks (heights, tile types, textures, trees) and the window each tier answers
 * for, plus distant structure sectors (DistantStructures) and the big-item list (DistantItems).
 * No game server exists: the loader's channel stand-in plays the connect, keeps the subscription
 * and hands the listener the server's records.
 */
package com.torlenor.mod.client.graphics.distant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.ModComm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.DistantTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.cell.CellRenderable;

class TerrainRefinementChannelTest {

	private static final float EPS = 1e-3f;

	private static Channel channel;
	private static World world;
	private static DistantTerrainDataBuffer vanilla;

	@BeforeAll
	static void registerChannel() {
		// What DistantHooks.terrainRefinement runs at init; a channel registered already stays.
		if (ModComm.getChannel(DistantTerrainRefinement.CHANNEL_NAME) == null) {
			DistantTerrainRefinement.registerChannel();
		}
		channel = ModComm.getChannel(DistantTerrainRefinement.CHANNEL_NAME);
		world = new World(null, new SimpleServerConnectionClass(new ServerConnectionListenerClass()), "test", "Tester");
		vanilla = world.getDistantTerrainBuffer();
		CellRenderable.world = world;
	}

	@BeforeEach
	void reset() {
		// Extended View with every distant feature on, as shipped.
		Options.renderDistant.set(true);
		SkloGraphics.useDistantTrees = true;
		SkloGraphics.useSharpDistantGround = true;
		SkloGraphics.useDistantStructures = true;
		SkloGraphics.useDistantItems = true;
		DistantTerrainRefinement.onConnecting();
		channel.clearSentMessages();
	}

	private static void connect() {
		ModComm.serverConnected(Collections.singleton(DistantTerrainRefinement.CHANNEL_NAME));
	}

	/** A height block: tier, xStart, yStart, width, height, then one short per cell, x-major. */
	private static ByteBuffer heights(int tier, int x, int y, int w, int h, short dm) {
		ByteBuffer bb = ByteBuffer.allocate(14 + 2 * w * h);
		bb.put(DistantTerrainRefinement.MSG_HEIGHTS).put((byte) tier).putInt(x).putInt(y);
		bb.putShort((short) w).putShort((short) h);
		for (int i = 0; i < w * h; i++) {
			bb.putShort(dm);
		}
		bb.flip();
		return bb;
	}

	/** A cell block: tier, content, position and size, then each flagged section, x-major. */
	private static ByteBuffer cells(int tier, int content, int x, int y, int w, int h, short[] dm, byte[] types,
			byte[] textures, byte[] trees) {
		ByteBuffer bb = ByteBuffer.allocate(15 + 5 * w * h);
		bb.put(DistantTerrainRefinement.MSG_CELLS).put((byte) tier).put((byte) content).putInt(x).putInt(y);
		bb.putShort((short) w).putShort((short) h);
		if (dm != null) {
			for (short s : dm) {
				bb.putShort(s);
			}
		}
		for (byte[] section : new byte[][] {types, textures, trees}) {
			if (section != null) {
				bb.put(section);
			}
		}
		bb.flip();
		return bb;
	}

	private static ByteBuffer window(int tier, int x0, int y0, int x1, int y1) {
		ByteBuffer bb = ByteBuffer.allocate(18);
		bb.put(DistantTerrainRefinement.MSG_WINDOW).put((byte) tier).putInt(x0).putInt(y0).putInt(x1).putInt(y1);
		bb.flip();
		return bb;
	}

	/** The refined height at a tile, as the LOD hook asks for it (quarter metres), or NaN. */
	private static float lodHeight(int tileX, int tileY, float[] norm) {
		return DistantTerrainRefinement.getHeight2(vanilla, tileX * 16, tileY * 16, norm);
	}

	@Test
	void subscribesOnConnectAndStoresHeightsCellsAndWindows() {
		connect();
		List<ByteBuffer> sent = channel.getSentMessages();
		assertEquals(1, sent.size());
		ByteBuffer subscribe = sent.get(0);
		assertEquals(4, subscribe.remaining());
		assertEquals(DistantTerrainRefinement.MSG_SUBSCRIBE, subscribe.get());
		assertEquals(DistantTerrainRefinement.PROTOCOL_VERSION, subscribe.get());
		assertEquals(DistantTerrainRefinement.TIER_BIT_1X1 | DistantTerrainRefinement.TIER_BIT_2X2
				| DistantTerrainRefinement.TIER_BIT_8X8 | DistantTerrainRefinement.TIER_BIT_16X16, subscribe.get());
		assertEquals(DistantTerrainRefinement.ALL_CONTENT, subscribe.get());

		// 2x2-tile cells 0..63 (tiles 0..127) at 12.3 m; the vanilla ground is 5 m.
		int generation = DistantTerrainRefinement.generation();
		channel.deliver(heights(2, 0, 0, 64, 64, (short) 123));
		assertTrue(Float.isNaN(lodHeight(63, 63, null)));
		channel.deliver(window(2, 0, 0, 63, 63));
		assertTrue(DistantTerrainRefinement.generation() != generation);
		float[] norm = new float[3];
		assertEquals(12.3f, lodHeight(63, 63, norm), EPS);
		assertEquals(1f, norm[1], EPS);
		// The refined heights fade into vanilla over the tier's 48-tile margin: 12 tiles in weighs 0.15625.
		assertEquals(5f + (12.3f - 5f) * 0.15625f, DistantTerrainRefinement.heightAt(vanilla, 12 * 4f, 63 * 4f), EPS);
		assertTrue(Float.isNaN(lodHeight(500, 500, null)));

		// 8x8-tile cells with heights and textures.
		channel.deliver(cells(8, DistantTerrainRefinement.CONTENT_HEIGHTS | DistantTerrainRefinement.CONTENT_TEXTURES,
				100, 100, 2, 1, new short[] {80, 90}, null, new byte[] {7, 9}, null));
		assertEquals(-1, DistantTerrainRefinement.textureCell8(101, 100));
		channel.deliver(window(8, 100, 100, 101, 100));
		assertEquals(7, DistantTerrainRefinement.textureCell8(100, 100));
		assertEquals(9, DistantTerrainRefinement.textureCell8(101, 100));

		// Single tiles with types and tree detail; the sections run x-major.
		channel.deliver(cells(1, DistantTerrainRefinement.CONTENT_TYPES | DistantTerrainRefinement.CONTENT_TREES,
				1030, 1030, 2, 2, null, new byte[] {10, 11, 12, 13}, null, new byte[] {1, 2, 3, 4}));
		assertFalse(DistantTerrainRefinement.hasExactTiles());
		channel.deliver(window(1, 1030, 1030, 1031, 1031));
		assertTrue(DistantTerrainRefinement.hasExactTiles());
		assertEquals(11 | 2 << 8, DistantTerrainRefinement.exactTile(1030, 1031));
		assertEquals(12 | 3 << 8, DistantTerrainRefinement.exactTile(1031, 1030));
		assertEquals(-1, DistantTerrainRefinement.exactTile(1032, 1030));
	}

	@Test
	void recordsCountOnlyWhileTheServerServesTheChannelAndMisfitsAreIgnored() {
		// Before the server has taken the channel up, records are dropped.
		channel.deliver(heights(2, 0, 0, 64, 64, (short) 123));
		channel.deliver(window(2, 0, 0, 63, 63));
		assertTrue(Float.isNaN(lodHeight(63, 63, null)));

		connect();
		// A window wider than the tier's ring, a block running past the map's last cell (it would
		// wrap onto the ring slots of cells 0..33) and a cut-short record are all ignored.
		channel.deliver(heights(2, 0, 0, 64, 64, (short) 123));
		channel.deliver(window(2, 0, 0, 1024, 63));
		assertTrue(Float.isNaN(lodHeight(63, 63, null)));
		channel.deliver(heights(2, 65530, 0, 40, 64, (short) 200));
		ByteBuffer cut = window(2, 0, 0, 63, 63);
		cut.limit(10);
		channel.deliver(cut);
		assertTrue(Float.isNaN(lodHeight(63, 63, null)));

		channel.deliver(window(2, 0, 0, 63, 63));
		assertEquals(12.3f, lodHeight(63, 63, null), EPS);
		// A new connection forgets everything.
		DistantTerrainRefinement.onConnecting();
		assertTrue(Float.isNaN(lodHeight(63, 63, null)));
	}

	/** One structure element record (18 bytes). */
	private static void element(ByteBuffer bb, int kind, int style, int tileX, int tileY, int heightDm) {
		bb.put((byte) kind).put((byte) style).put((byte) 1).put((byte) 1);
		bb.putShort((short) tileX).putShort((short) tileY);
		bb.putShort((short) 50).putShort((short) 50).putShort((short) heightDm).putInt(0);
	}

	private static ByteBuffer sectorPart(int sx, int sy, int hash, int part, int parts, int kind, int tileX) {
		ByteBuffer bb = ByteBuffer.allocate(1 + 4 + 4 + 2 + 2 + 2 + 18);
		bb.put(DistantStructures.MSG_SECTOR).putShort((short) sx).putShort((short) sy).putInt(hash);
		bb.putShort((short) part).putShort((short) parts).putShort((short) 1);
		element(bb, kind, kind == 1 ? 27 : 0, tileX, 1030, 30);
		bb.flip();
		return bb;
	}

	@Test
	void structureSectorsAndBigItemsAreStored() {
		connect();
		// Vision radius 40 tiles; the two unused fields follow.
		ByteBuffer config = ByteBuffer.allocate(11);
		config.put(DistantStructures.MSG_CONFIG).putShort((short) 40).putShort((short) 0).putShort((short) 0).putInt(0);
		config.flip();
		channel.deliver(config);
		// Sector (17, 16) in two parts: a wall and a fence 116 tiles east of the player at tile 1024.
		channel.deliver(sectorPart(17, 16, 0x77, 0, 2, 0, 1140));
		DistantStructures.tick();
		assertTrue(DistantStructures.describe().startsWith("sectors=1 elements=0 "), DistantStructures.describe());
		channel.deliver(sectorPart(17, 16, 0x77, 1, 2, 1, 1141));

		// A statue 200 m east of the player.
		byte[] model = "model.decoration.statue.test".getBytes(StandardCharsets.UTF_8);
		ByteBuffer items = ByteBuffer.allocate(1 + 2 + 8 + 5 * 4 + 2 + 1 + model.length);
		items.put(DistantItems.MSG_ITEMS).putShort((short) 1).putLong(0x5151L);
		items.putFloat(world.getPlayerPosX() + 200f).putFloat(world.getPlayerPosY()).putFloat(5f).putFloat(90f).putFloat(1f);
		items.putShort((short) 300).put((byte) model.length).put(model);
		items.flip();
		channel.deliver(items);

		// The cell renderer's tick takes them in.
		DistantStructures.tick();
		DistantItems.tick();
		assertEquals("sectors=1 elements=2 rendered=1 hiddenGroups=0 vision=40", DistantStructures.describe());
		assertTrue(DistantItems.describe().startsWith("bigItems=1 "), DistantItems.describe());

		ByteBuffer drop = ByteBuffer.allocate(5);
		drop.put(DistantStructures.MSG_DROP).putShort((short) 17).putShort((short) 16);
		drop.flip();
		channel.deliver(drop);
		DistantStructures.tick();
		assertTrue(DistantStructures.describe().startsWith("sectors=0 elements=0 rendered=0 "),
				DistantStructures.describe());

		// A new connection forgets the items too.
		DistantTerrainRefinement.onConnecting();
		DistantItems.tick();
		assertTrue(DistantItems.describe().startsWith("bigItems=0 "), DistantItems.describe());
	}
}
