// Stand-in for the game client's BooleanOption: only what the mod uses.
package com.torrodex.client.options;

public class BooleanOption {
}
