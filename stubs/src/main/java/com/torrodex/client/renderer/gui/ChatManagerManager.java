// Stand-in for the game client's ChatManagerManager: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class ChatManagerManager {
}
