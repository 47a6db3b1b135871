// Stand-in for the game client's FriendsTab: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class FriendsTab {
}
