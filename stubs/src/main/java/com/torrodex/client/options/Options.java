// Stand-in for the game client's Options: only what the mod uses.
package com.torrodex.client.options;

public class Options {
}
