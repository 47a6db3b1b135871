/*
 * The two action-menu channels. SkloGraphics:defaultActions teaches the client the server's
 * default-action catalogue (names, ranges, tools, per-model candidates, activatable-item rules)
 * and answers the client's item-template questions; SkloGraphics:toolMenu adds the server's tool
 * actions to a right-click menu the client asked for. No game server exists: the loader's channel
 * stand-in hands each listener the bytes a server would send and keeps what the client sends.
 */
package com.torlenor.mod.client.graphics.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.ModComm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.gui.DefaultActions;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.gui.ToolMenu;
import com.torrodex.shared.constants.PlayerAction;

class ActionChannelsTest {

	private static final byte V = DefaultActionCatalog.VERSION;

	private static Channel catalogue;
	private static Channel toolMenu;

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/** A message as the server's DataOutputStream writes it: the parsers read it with a DataInputStream. */
	private static ByteBuffer message(Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		body.write(new DataOutputStream(bytes));
		return ByteBuffer.wrap(bytes.toByteArray());
	}

	/** A catalogue message: type, version, body. */
	private static void send(byte type, Body body) throws IOException {
		catalogue.deliver(message(out -> {
			out.writeByte(type);
			out.writeByte(V);
			body.write(out);
		}));
	}

	/** One item or creature entry with its candidates (action, label, tools, unused int, flags). */
	private static void entry(DataOutputStream out, int template, String model, String name, Object[]... candidates)
			throws IOException {
		out.writeInt(template);
		out.writeUTF(model);
		out.writeUTF(name);
		out.writeByte(candidates.length);
		for (Object[] c : candidates) {
			out.writeShort((Short) c[0]);
			out.writeUTF((String) c[1]);
			out.writeInt((Integer) c[2]);
			out.writeInt(0);
			out.writeByte((Integer) c[3]);
		}
	}

	@BeforeAll
	static void registerChannels() {
		// What UiHooks.worldOverlay runs at init; a channel registered already stays as it is.
		if (ModComm.getChannel(DefaultActionCatalog.CHANNEL_NAME) == null) {
			DefaultActionCatalog.registerChannel();
		}
		if (ModComm.getChannel(ToolMenu.CHANNEL_NAME) == null) {
			ToolMenu.registerChannel();
		}
		catalogue = ModComm.getChannel(DefaultActionCatalog.CHANNEL_NAME);
		toolMenu = ModComm.getChannel(ToolMenu.CHANNEL_NAME);
	}

	@BeforeEach
	void connect() {
		// The login hook's reset, then the server taking both channels up.
		DefaultActionCatalog.onConnecting();
		ToolMenu.onConnecting();
		ModComm.serverConnected(Arrays.asList(DefaultActionCatalog.CHANNEL_NAME, ToolMenu.CHANNEL_NAME));
		catalogue.clearSentMessages();
		toolMenu.clearSentMessages();
	}

	@Test
	void serverCatalogueIsLearnedAndItemTemplatesAreAskedFor() throws IOException {
		send(DefaultActionCatalog.MSG_BEGIN, out -> out.writeInt(0x51));
		send(DefaultActionCatalog.MSG_ACTIONS, out -> {
			out.writeShort(2);
			out.writeShort(900);
			out.writeUTF("Polish");
			out.writeShort(2);
			out.writeBoolean(false);
			out.writeShort(901);
			out.writeUTF("Pray");
			out.writeShort(4);
			out.writeBoolean(true);
		});
		send(DefaultActionCatalog.MSG_TOOLS, out -> {
			out.writeShort(2);
			out.writeUTF("Iron Axe");
			out.writeInt(0x10);
			out.writeUTF("iron axe");
			out.writeInt(0x20);
		});
		send(DefaultActionCatalog.MSG_ITEMS, out -> {
			out.writeShort(2);
			entry(out, 1001, "model.food.fish.trout", "Trout", new Object[] {(short) 900, "", 0x10, 0});
			entry(out, 1002, "model.food.fish.trout", "Mountain Trout", new Object[] {(short) 6, "Take", 0, 0});
		});
		send(DefaultActionCatalog.MSG_RULES, out -> {
			out.writeShort(1);
			out.writeByte(17);
			out.writeInt(42);
			out.writeInt(555);
			out.writeShort(901);
		});
		assertFalse(DefaultActionCatalog.isComplete());
		send(DefaultActionCatalog.MSG_END, out -> out.writeInt(0x51));

		assertTrue(DefaultActionCatalog.isComplete());
		assertEquals("Polish", DefaultActionCatalog.actionName((short) 900));
		assertEquals(900, DefaultActionCatalog.actionId(" polish "));
		assertEquals(2, DefaultActionCatalog.actionRange((short) 900));
		assertEquals(Integer.MAX_VALUE, DefaultActionCatalog.actionRange((short) 901));
		// Both spellings of the name are one tool; a longer name falls back to its suffix.
		assertEquals(0x30, DefaultActionCatalog.toolBits("crude iron axe"));
		// The longest contained name picks the entry; the blank label takes the server's name.
		assertEquals(1002, DefaultActionCatalog.itemTemplate("model.food.fish.trout", "mountain trout"));
		assertEquals(1001, DefaultActionCatalog.itemTemplate("model.food.fish.trout", "big trout"));
		assertEquals("[900:Polish@10]", DefaultActionCatalog.item("model.food.fish.trout", "big trout").toString());
		assertEquals(901, DefaultActionCatalog.rule(17, 42, 555));

		// A rule on an activated item makes the client ask for that item's template, once.
		assertEquals(-1, DefaultActionCatalog.activatedTemplate(7777L));
		assertEquals(-1, DefaultActionCatalog.activatedTemplate(7777L));
		List<ByteBuffer> sent = catalogue.getSentMessages();
		assertEquals(1, sent.size());
		ByteBuffer want = sent.get(0);
		assertEquals(10, want.remaining());
		assertEquals(DefaultActionCatalog.MSG_WANT_TEMPLATE, want.get());
		assertEquals(V, want.get());
		assertEquals(7777L, want.getLong());

		send(DefaultActionCatalog.MSG_TEMPLATE, out -> {
			out.writeLong(7777L);
			out.writeInt(555);
		});
		assertEquals(555, DefaultActionCatalog.activatedTemplate(7777L));
	}

	@Test
	void foreignVersionIsIgnoredAndNewCatalogueReplacesTheOld() throws IOException {
		send(DefaultActionCatalog.MSG_BEGIN, out -> out.writeInt(1));
		send(DefaultActionCatalog.MSG_ACTIONS, out -> {
			out.writeShort(1);
			out.writeShort(900);
			out.writeUTF("Polish");
			out.writeShort(2);
			out.writeBoolean(false);
		});
		send(DefaultActionCatalog.MSG_END, out -> out.writeInt(1));

		catalogue.deliver(message(out -> {
			out.writeByte(DefaultActionCatalog.MSG_BEGIN);
			out.writeByte(V + 1);
			out.writeInt(2);
		}));
		assertTrue(DefaultActionCatalog.isComplete());
		assertEquals("Polish", DefaultActionCatalog.actionName((short) 900));

		send(DefaultActionCatalog.MSG_BEGIN, out -> out.writeInt(3));
		assertFalse(DefaultActionCatalog.isComplete());
		assertNull(DefaultActionCatalog.actionName((short) 900));
	}

	@Test
	void skippedEntriesKeepTheStreamAlignedAndACutShortMessageKeepsWhatWasRead() throws IOException {
		send(DefaultActionCatalog.MSG_BEGIN, out -> out.writeInt(1));
		send(DefaultActionCatalog.MSG_CREATURES, out -> {
			out.writeShort(3);
			// No model: skipped, but its candidates are read past.
			entry(out, 1, "", "ghost", new Object[] {(short) 3, "Take", 0, 0});
			// The old "confirmed" flag drops that candidate only.
			entry(out, 2, "model.creature.quadraped.horse.", "horse",
					new Object[] {(short) 46, "Lead", 0, 0x04}, new Object[] {(short) 200, "Groom", 0, 0});
			// Cut short after its template id.
			out.writeInt(3);
		});

		assertEquals(2, DefaultActionCatalog.creatureTemplate("model.creature.quadraped.horse.foal", "horse"));
		assertEquals("[200:Groom]",
				DefaultActionCatalog.creature("model.creature.quadraped.horse", "horse").toString());
	}

	@Test
	void toolMenuAsksForTheOpenPopupAndAddsTheServersEntries() throws IOException {
		World world = new World(null, new SimpleServerConnectionClass(new ServerConnectionListenerClass()), "test",
				"Tester");
		HeadsUpDisplay hud = new HeadsUpDisplay(world, new WurmConsole(System.out), 1280, 720);
		hud.init();
		long rock = 0x1234L;
		hud.doPopupRequest(10, 10, "Rock", rock);

		// What the requestActions hook runs: only the HUD's current popup request is asked about.
		ToolMenu.requested((byte) 2, rock);
		assertTrue(toolMenu.getSentMessages().isEmpty());
		ToolMenu.requested((byte) 1, rock);
		List<ByteBuffer> sent = toolMenu.getSentMessages();
		assertEquals(1, sent.size());
		ByteBuffer want = sent.get(0);
		assertEquals(11, want.remaining());
		assertEquals(1, want.get()); // version
		assertEquals(1, want.get()); // WANT
		assertEquals(1, want.get()); // request id
		assertEquals(rock, want.getLong());

		toolMenu.deliver(message(out -> {
			out.writeByte(2); // MENU
			out.writeByte(1); // version
			out.writeByte(1);
			out.writeLong(rock);
			out.writeShort(1);
			out.writeShort(700);
			out.writeUTF("Sharpen");
			out.writeLong(-1L); // needs no tool item
			out.writeByte(1);
			out.writeUTF("Tools");
		}));

		// The server's reply to the request, as the addAvailableActions hook hands it over.
		List<PlayerAction> actions = new ArrayList<>();
		actions.add(new PlayerAction((short) 5, 0, "Examine", false));
		assertFalse(DefaultActions.consume((byte) 1, actions));
		assertEquals(3, actions.size());
		assertEquals("Examine", actions.get(0).getName());
		assertEquals(-1, actions.get(1).getId());
		assertEquals("Tools", actions.get(1).getName());
		assertEquals(700, actions.get(2).getId());
		assertEquals("Sharpen", actions.get(2).getName());
	}
}
