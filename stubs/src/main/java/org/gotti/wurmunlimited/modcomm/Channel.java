// Stand-in for the mod loader's Channel: a named channel to the game server, only what the mod uses.
package org.gotti.wurmunlimited.modcomm;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One channel registered with {@link ModComm}. No game server exists here: the channel keeps its
 * listener, is active only while {@link ModComm#serverConnected} has said the server serves it,
 * keeps what is sent on it (nothing carries it further), and receives only what
 * {@link #deliver} hands it.
 */
public class Channel {

	private static final Logger logger = Logger.getLogger(Channel.class.getName());

	private final String name;
	private final IChannelListener listener;
	private volatile boolean active;
	private final List<ByteBuffer> sent = Collections.synchronizedList(new ArrayList<ByteBuffer>());

	Channel(String name, IChannelListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	/** True while the connected server serves this channel. */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sends the message's remaining bytes to the server. Here they are kept, in order, for
	 * {@link #getSentMessages}.
	 *
	 * @throws IllegalStateException when the channel is not active
	 */
	public void sendMessage(ByteBuffer message) {
		if (!active) {
			throw new IllegalStateException("Channel " + name + " is not active");
		}
		ByteBuffer copy = ByteBuffer.allocate(message.remaining());
		copy.put(message.duplicate());
		copy.flip();
		sent.add(copy.asReadOnlyBuffer());
		logger.log(Level.FINE, "Channel " + name + ": sent " + copy.remaining() + " bytes");
	}

	/** Every message sent so far, oldest first, each a read-only buffer of its bytes. */
	public List<ByteBuffer> getSentMessages() {
		synchronized (sent) {
			List<ByteBuffer> copies = new ArrayList<ByteBuffer>(sent.size());
			for (ByteBuffer message : sent) {
				copies.add(message.duplicate());
			}
			return copies;
		}
	}

	public void clearSentMessages() {
		sent.clear();
	}

	/**
	 * Hands a message to the listener as if the server had sent it on this channel: the
	 * listener reads a copy of the message's remaining bytes, positioned at the first.
	 */
	public void deliver(ByteBuffer message) {
		ByteBuffer copy = ByteBuffer.allocate(message.remaining());
		copy.put(message.duplicate());
		copy.flip();
		listener.handleMessage(copy);
	}

	IChannelListener getListener() {
		return listener;
	}

	void setActive(boolean active) {
		this.active = active;
	}
}
