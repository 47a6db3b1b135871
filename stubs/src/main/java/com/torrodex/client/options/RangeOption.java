// Stand-in for the game client's RangeOption: only what the mod uses.
package com.torrodex.client.options;

public class RangeOption {
}
