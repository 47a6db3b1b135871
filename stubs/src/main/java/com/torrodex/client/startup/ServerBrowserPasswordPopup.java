// Stand-in for the game client's ServerBrowserPasswordPopup: only what the mod uses.
package com.torrodex.client.startup;

public class ServerBrowserPasswordPopup {
}
