// Stand-in for the game client's PlayerAction: only what the mod uses.
package com.torrodex.shared.constants;

import java.util.ArrayList;
import java.util.List;

public class PlayerAction {
	public static final PlayerAction NO_TARGET = new PlayerAction((short) 0, 0, "No target", true);
	public static final PlayerAction SPAM_MODE = new PlayerAction((short) 1, 0, "Spam mode", true);
	public static final PlayerAction STOP = new PlayerAction((short) 2, 0, "Stop", true);
	public static final List<PlayerAction> emotes = new ArrayList<>();

	private final short id;
	private final int targetMask;
	private final String name;
	private final boolean atomic;

	public PlayerAction(short id, int targetMask, String name, boolean atomic) {
		this.id = id;
		this.targetMask = targetMask;
		this.name = name;
		this.atomic = atomic;
	}

	public short getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isAtomic() {
		return atomic;
	}
}
