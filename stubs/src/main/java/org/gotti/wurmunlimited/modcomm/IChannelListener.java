// Stand-in for the mod loader's IChannelListener: only what the mod uses.
package org.gotti.wurmunlimited.modcomm;

import java.nio.ByteBuffer;

/**
 * Receives what arrives on a {@link Channel}. Both calls come from the connection: a message the
 * server sent on the channel, and the moment the server has taken the channel up.
 */
public interface IChannelListener {

	/** A message the server sent on this channel, positioned at its first byte. */
	default void handleMessage(ByteBuffer message) {
	}

	/** The server has connected and serves this channel: it is active from now on. */
	default void onServerConnected() {
	}
}
