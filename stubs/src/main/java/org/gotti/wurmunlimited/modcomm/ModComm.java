// Stand-in for the mod loader's ModComm: channels between client mods and the game server, only what the mod uses.
package org.gotti.wurmunlimited.modcomm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the channels mods register by name. No game server exists here, so nothing connects by
 * itself: {@link #serverConnected} plays the server taking channels up on a connect,
 * {@link #serverDisconnected} the connection going away, and {@link Channel#deliver} a message
 * arriving on a channel.
 */
public final class ModComm {

	private static final Logger logger = Logger.getLogger(ModComm.class.getName());

	private static final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();

	private ModComm() {
	}

	/**
	 * Registers a channel under a name the server side knows too.
	 *
	 * @throws IllegalStateException when a channel of that name is registered already
	 */
	public static Channel registerChannel(String name, IChannelListener listener) {
		if (name == null || listener == null) {
			throw new IllegalArgumentException("A channel needs a name and a listener");
		}
		synchronized (channels) {
			if (channels.containsKey(name)) {
				throw new IllegalStateException("Channel " + name + " is registered already");
			}
			Channel channel = new Channel(name, listener);
			channels.put(name, channel);
			logger.info("Registered channel " + name);
			return channel;
		}
	}

	/** The channel registered under that name, or null. */
	public static Channel getChannel(String name) {
		synchronized (channels) {
			return channels.get(name);
		}
	}

	/** The names of all registered channels, in the order they were registered. */
	public static Collection<String> getChannelNames() {
		synchronized (channels) {
			return new ArrayList<String>(channels.keySet());
		}
	}

	/**
	 * A server connected that serves the named channels: those become active and their listeners
	 * hear onServerConnected; every other channel is inactive.
	 */
	public static void serverConnected(Collection<String> servedChannels) {
		Channel[] all;
		synchronized (channels) {
			all = channels.values().toArray(new Channel[0]);
		}
		for (Channel channel : all) {
			channel.setActive(servedChannels.contains(channel.getName()));
		}
		for (Channel channel : all) {
			if (channel.isActive()) {
				try {
					channel.getListener().onServerConnected();
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Channel " + channel.getName() + ": listener failed on connect", e);
				}
			}
		}
	}

	/** The connection has gone: every channel is inactive. */
	public static void serverDisconnected() {
		synchronized (channels) {
			for (Channel channel : channels.values()) {
				channel.setActive(false);
			}
		}
	}
}
