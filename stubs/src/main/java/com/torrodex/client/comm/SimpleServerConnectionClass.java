// Stand-in for the game client's SimpleServerConnectionClass: only what the mod uses.
package com.torrodex.client.comm;

public class SimpleServerConnectionClass {
}
