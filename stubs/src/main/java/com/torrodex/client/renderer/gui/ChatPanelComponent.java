// Stand-in for the game client's ChatPanelComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class ChatPanelComponent extends ChatManager {
}
