/*
 * The far-cave view over SkloGraphics:caveVision: on connect the client asks the server for its
 * caveViewDistance (clamped to 32..96), and the radius it then uses is the smaller of the request
 * and the server's grant. No game server exists: the loader's channel stand-in plays the connect,
 * keeps the request and hands the listener the grant.
 */
package com.torlenor.mod.client.graphics.cave;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.ModComm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.torlenor.mod.client.graphics.SkloGraphics;

class FarCavesChannelTest {

	private static Channel channel;
	private int setting;

	@BeforeAll
	static void registerChannel() {
		// What CaveHooks.farCaves runs at init; a channel registered already stays as it is.
		if (ModComm.getChannel(FarCaves.CHANNEL_NAME) == null) {
			FarCaves.registerChannel();
		}
		channel = ModComm.getChannel(FarCaves.CHANNEL_NAME);
	}

	@BeforeEach
	void keepSetting() {
		setting = SkloGraphics.caveViewDistance;
		FarCaves.onConnecting();
		channel.clearSentMessages();
	}

	@AfterEach
	void restoreSetting() {
		SkloGraphics.caveViewDistance = setting;
	}

	private static void connect() {
		ModComm.serverConnected(Collections.singleton(FarCaves.CHANNEL_NAME));
	}

	private static void grant(int radius) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.put(FarCaves.MSG_GRANT).put(FarCaves.PROTOCOL_VERSION).putShort((short) radius);
		bb.flip();
		channel.deliver(bb);
	}

	@Test
	void connectAsksForTheSettingAndTheGrantLimitsTheRadius() {
		SkloGraphics.caveViewDistance = 64;
		connect();

		List<ByteBuffer> sent = channel.getSentMessages();
		assertEquals(1, sent.size());
		ByteBuffer request = sent.get(0);
		assertEquals(4, request.remaining());
		assertEquals(FarCaves.MSG_REQUEST, request.get());
		assertEquals(FarCaves.PROTOCOL_VERSION, request.get());
		assertEquals(64, request.getShort());
		assertEquals(0, FarCaves.radius());

		grant(80);
		assertEquals(64, FarCaves.radius());
		grant(48);
		assertEquals(48, FarCaves.radius());
	}

	@Test
	void grantsAreClampedAndOnlyCountWhileConnected() {
		SkloGraphics.caveViewDistance = 500;
		// Before the server has taken the channel up a grant is dropped.
		grant(64);
		assertEquals(0, FarCaves.radius());

		connect();
		assertEquals(FarCaves.MAX_RADIUS, channel.getSentMessages().get(0).getShort(2));
		grant(200);
		assertEquals(FarCaves.MAX_RADIUS, FarCaves.radius());
		// A cut-short grant keeps the last one; one below the minimum switches the effect off.
		channel.deliver(ByteBuffer.wrap(new byte[] {FarCaves.MSG_GRANT, FarCaves.PROTOCOL_VERSION, 0}));
		assertEquals(FarCaves.MAX_RADIUS, FarCaves.radius());
		grant(20);
		assertEquals(0, FarCaves.radius());

		grant(64);
		FarCaves.onConnecting();
		assertEquals(0, FarCaves.radius());
	}
}
