// Stand-in for the game client's ChatManager: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class ChatManager {
}
