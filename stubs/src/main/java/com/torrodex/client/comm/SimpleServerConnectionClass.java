// Stand-in for the game client's SimpleServerConnectionClass: only what the mod uses.
package com.torrodex.client.comm;

import java.util.logging.Logger;

import com.torrodex.shared.constants.PlayerAction;

// The connection to the game server. No game server exists here: sends are logged and go nowhere.
public class SimpleServerConnectionClass {
	private static final Logger logger = Logger.getLogger(SimpleServerConnectionClass.class.getName());

	private final ServerConnectionListenerClass listener;
	private String playerName;
	private boolean connected;
	private boolean dev;

	public SimpleServerConnectionClass(ServerConnectionListenerClass listener) {
		this.listener = listener;
	}

	public void login(String name, String password, boolean dev) {
		this.playerName = name;
		this.dev = dev;
		this.connected = true;
		logger.info("Logged in as " + name);
	}

	public void sendReconn() {
		connected = true;
		logger.info("Reconnecting as " + playerName);
	}

	public ServerConnectionListenerClass getServerConnectionListener() {
		return listener;
	}

	public boolean isDev() {
		return dev;
	}

	// Flying is for developers only.
	public boolean canFly() {
		return dev;
	}

	public void requestActions(byte requestId, long source, long target) {
		send("request actions " + requestId + " source " + source + " target " + target);
	}

	public void sendAction(long source, long[] targets, PlayerAction action) {
		send("action " + action.getId() + " source " + source + " targets " + java.util.Arrays.toString(targets));
	}

	public void sendmessage5(String window, String message) {
		send("message to " + window + ": " + message);
	}

	private void send(String what) {
		if (connected)
			logger.fine("send " + what);
	}
}
