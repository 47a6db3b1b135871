// Stand-in for the game client's ServerBrowserDirectConnect: only what the mod uses.
package com.torrodex.client.startup;

public class ServerBrowserDirectConnect {
}
