// Stand-in for the game client's WurmClientBase: only what the mod uses.
package com.torrodex.client;

public class WurmClientBase {
}
