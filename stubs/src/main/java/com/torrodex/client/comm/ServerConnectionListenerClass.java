// Stand-in for the game client's ServerConnectionListenerClass: only what the mod uses.
package com.torrodex.client.comm;

public class ServerConnectionListenerClass {
}
