/*
 * The presence channel SkloGraphics:presence: registering it is how a server mod learns that the
 * player runs SkloGraphics. The server takes it up on connect; nothing is sent on it, and what
 * arrives is dropped. No game server exists: the loader's channel stand-in plays the connect.
 */
package com.torlenor.mod.client.graphics.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.ModComm;
import org.junit.jupiter.api.Test;

class ModPresenceChannelTest {

	@Test
	void presenceChannelIsTakenUpAndCarriesNothing() {
		// What SkloGraphics.init runs; a channel registered already stays as it is.
		if (ModComm.getChannel(ModPresence.CHANNEL_NAME) == null) {
			ModPresence.registerChannel();
		}
		Channel channel = ModComm.getChannel(ModPresence.CHANNEL_NAME);
		ModComm.serverConnected(Collections.singleton(ModPresence.CHANNEL_NAME));
		assertTrue(channel.isActive());

		channel.deliver(ByteBuffer.wrap(new byte[] {1, 2, 3}));
		assertTrue(channel.getSentMessages().isEmpty());
	}
}
