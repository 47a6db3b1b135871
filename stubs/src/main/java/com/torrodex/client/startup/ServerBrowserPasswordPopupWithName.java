// Stand-in for the game client's ServerBrowserPasswordPopupWithName: only what the mod uses.
package com.torrodex.client.startup;

public class ServerBrowserPasswordPopupWithName {
}
