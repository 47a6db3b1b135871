// Stand-in for the game client's Option: only what the mod uses.
package com.torrodex.client.options;

public class Option {
}
