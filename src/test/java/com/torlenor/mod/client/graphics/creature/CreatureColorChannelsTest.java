/*
 * Server-sent creature colours. SkloGraphics:creatureColors carries one creature's exact paint
 * colour (the render colour hook then answers it), SkloGraphics:mountColors the dye colours of a
 * mount's barding, saddle, bridle and bags (the sub-mesh colour hook then paints those meshes).
 * No game server exists: the loader's channel stand-in hands each listener the server's bytes.
 */
package com.torlenor.mod.client.graphics.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.ModComm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;

class CreatureColorChannelsTest {

	private static final float EPS = 1e-3f;

	private static Channel tints;
	private static Channel mounts;

	@BeforeAll
	static void registerChannels() {
		// What CreatureHooks.colors runs at init; a channel registered already stays as it is.
		if (ModComm.getChannel(CreatureTint.CHANNEL_NAME) == null) {
			CreatureTint.registerChannel();
		}
		if (ModComm.getChannel(MountItemColors.CHANNEL_NAME) == null) {
			MountItemColors.registerChannel();
		}
		tints = ModComm.getChannel(CreatureTint.CHANNEL_NAME);
		mounts = ModComm.getChannel(MountItemColors.CHANNEL_NAME);
	}

	@BeforeEach
	void connect() {
		// The login hooks' resets, then the server taking both channels up.
		CreatureTint.onConnecting();
		MountItemColors.onConnecting();
		ModComm.serverConnected(Arrays.asList(CreatureTint.CHANNEL_NAME, MountItemColors.CHANNEL_NAME));
	}

	/** A creature the server said is coloured. */
	private static MobileModelRenderable colouredCreature(long id) {
		return new MobileModelRenderable(id, null, null, 0f, 0f, 0f, 0f, 0) {
			{
				hasColor = true;
			}
		};
	}

	private static ByteBuffer tint(long id, boolean present, int r, int g, int b, int a) {
		ByteBuffer bb = ByteBuffer.allocate(15);
		bb.put(CreatureTint.MSG_COLOR).putLong(id).put((byte) (present ? 1 : 0));
		bb.put((byte) r).put((byte) g).put((byte) b).put((byte) a);
		bb.flip();
		return bb;
	}

	/** A gear snapshot; each part is {present, r, g, b}. */
	private static ByteBuffer snapshot(long id, int[]... parts) {
		ByteBuffer bb = ByteBuffer.allocate(10 + 4 * parts.length);
		bb.put(MountItemColors.MSG_SNAPSHOT).putLong(id).put((byte) parts.length);
		for (int[] p : parts) {
			bb.put((byte) p[0]).put((byte) p[1]).put((byte) p[2]).put((byte) p[3]);
		}
		bb.flip();
		return bb;
	}

	private static void assertColor(float r, float g, float b, Color c) {
		assertEquals(r, c.r, EPS);
		assertEquals(g, c.g, EPS);
		assertEquals(b, c.b, EPS);
	}

	@Test
	void creatureColourIsAppliedAndCleared() {
		MobileModelRenderable creature = colouredCreature(501L);
		tints.deliver(tint(501L, true, 255, 0, 0, 128));

		// Red at half alpha is red blended halfway over white.
		Color c = CreatureTint.renderColor(creature);
		assertColor(1f, 1f - 128 / 255f, 1f - 128 / 255f, c);
		assertEquals(1f, c.a, EPS);
		// Another creature, or one the server did not colour, keeps the vanilla colour.
		assertNull(CreatureTint.renderColor(colouredCreature(502L)));
		assertNull(CreatureTint.renderColor(new MobileModelRenderable(501L, null, null, 0f, 0f, 0f, 0f, 0)));

		// A cut-short message changes nothing; alpha 0 clears.
		ByteBuffer cut = tint(501L, true, 0, 0, 255, 255);
		cut.limit(12);
		tints.deliver(cut);
		assertColor(1f, 1f - 128 / 255f, 1f - 128 / 255f, CreatureTint.renderColor(creature));
		tints.deliver(tint(501L, true, 0, 0, 255, 0));
		assertNull(CreatureTint.renderColor(creature));
	}

	@Test
	void mountGearColoursPaintTheirMeshes() {
		ModelResourceWrapper wrapper = ModelResourceLoader.getModel("model.creature.quadraped.horse.test");
		wrapper.setModelData(new AbstractColladaModelData(null));
		MobileModelRenderable horse = new MobileModelRenderable(601L, null, null, 0f, 0f, 0f, 0f, 0) {
			{
				modelWrapper = wrapper;
			}
		};
		Object data = wrapper.getModelData();
		TriangleMesh barding = new TriangleMesh("Leather_barding_01", TriangleMesh.MeshType.SubMesh, null);
		TriangleMesh saddle = new TriangleMesh("saddle_01", TriangleMesh.MeshType.SubMesh, null);
		TriangleMesh bridle = new TriangleMesh("bridle_01", TriangleMesh.MeshType.SubMesh, null);
		TriangleMesh bags = new TriangleMesh("saddle_bag_01", TriangleMesh.MeshType.SubMesh, null);
		Color stock = new Color(0.5f, 0.5f, 0.5f, 1f);

		mounts.deliver(snapshot(601L, new int[] {1, 200, 30, 30}, new int[] {1, 20, 120, 60}, new int[] {0, 0, 0, 0},
				new int[] {1, 40, 40, 160}));
		// A cut-short snapshot for the same horse stores nothing.
		ByteBuffer cut = snapshot(601L, new int[] {1, 0, 0, 255});
		cut.limit(12);
		mounts.deliver(cut);

		// What the render hooks run around the horse's draw; dyes get the ground-item lift.
		MountItemColors.begin(horse);
		try {
			assertColor(200 / 255f + 0.22f, 30 / 255f + 0.22f, 30 / 255f + 0.22f,
					MountItemColors.meshColor(data, barding, stock, ModelRenderMode.RENDER_NORMAL));
			assertColor(20 / 255f + 0.22f, 120 / 255f + 0.22f, 60 / 255f + 0.22f,
					MountItemColors.meshColor(data, saddle, stock, ModelRenderMode.RENDER_NORMAL));
			assertSame(stock, MountItemColors.meshColor(data, bridle, stock, ModelRenderMode.RENDER_NORMAL));
			// Saddle bags take the bag dye, though their mesh name also holds "saddle".
			assertColor(40 / 255f + 0.22f, 40 / 255f + 0.22f, 160 / 255f + 0.22f,
					MountItemColors.meshColor(data, bags, stock, ModelRenderMode.RENDER_NORMAL));
			assertSame(stock, MountItemColors.meshColor(data, barding, stock, ModelRenderMode.RENDER_SHADOW));
		} finally {
			MountItemColors.end();
		}

		// A snapshot with nothing dyed removes the horse's colours.
		mounts.deliver(snapshot(601L, new int[] {0, 0, 0, 0}));
		MountItemColors.begin(horse);
		try {
			assertSame(stock, MountItemColors.meshColor(data, barding, stock, ModelRenderMode.RENDER_NORMAL));
		} finally {
			MountItemColors.end();
		}
	}
}
