// Stand-in for the game client's ChatManager: only what the mod uses.
package com.torrodex.client.renderer.gui;

public abstract class ChatManager {
	public abstract AbstractTab getActiveTab();

	public abstract void handleInput(String input);
}
