// Stand-in for the game client's WurmConsole: only what the mod uses.
package com.torrodex.client.console;

public class WurmConsole {
}
