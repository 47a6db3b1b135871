// Stand-in for the game client's ServerBrowserUsernamePopup: only what the mod uses.
package com.torrodex.client.startup;

public class ServerBrowserUsernamePopup {
}
