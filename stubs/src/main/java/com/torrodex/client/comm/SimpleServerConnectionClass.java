// Stand-in for the game client's SimpleServerConnectionClass: only what the mod uses.
package com.torrodex.client.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.torrodex.shared.constants.PlayerAction;

// The connection to the game server. No game server exists here: sends are logged and go nowhere,
// and action requests are answered from what was offered for each object.
public class SimpleServerConnectionClass {
	private static final Logger logger = Logger.getLogger(SimpleServerConnectionClass.class.getName());
	private static final short EMBARK = 331;

	private final ServerConnectionListenerClass listener;
	private String playerName;
	private boolean connected;
	private boolean dev;
	private final Map<Long, List<PlayerAction>> offers = new ConcurrentHashMap<>();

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

	// The server answers with the actions it offers for the target, an empty list for an object
	// it offers nothing for.
	public void requestActions(byte requestId, long source, long target) {
		send("request actions " + requestId + " source " + source + " target " + target);
		List<PlayerAction> offered = offers.get(target);
		listener.addAvailableActions(requestId, offered != null ? new ArrayList<>(offered) : new ArrayList<>());
	}

	// What the server offers to do with an object it told the client about.
	public void offer(long target, List<PlayerAction> actions) {
		offers.put(target, actions);
	}

	public void sendAction(long source, long[] targets, PlayerAction action) {
		send("action " + action.getId() + " source " + source + " targets " + java.util.Arrays.toString(targets));
		logger.info("Action " + action.getName() + " (" + action.getId() + ") on " + java.util.Arrays.toString(targets));
		// Embark: the server puts the player on the creature.
		if (action.getId() == EMBARK && connected) {
			listener.embark(targets[0]);
		}
	}

	// A chat line: the server sends it back to everyone in the window, the sender too.
	public void sendmessage5(String window, String message) {
		send("message to " + window + ": " + message);
		if (connected) {
			listener.textMessage(window, 1.0f, 1.0f, 1.0f, "<" + playerName + "> " + message, (byte) 0);
		}
	}

	private void send(String what) {
		if (connected)
			logger.fine("send " + what);
	}
}
