// Stand-in for the game client's DisplayResolution: only what the mod uses.
package com.torrodex.client.options.screenres;

public class DisplayResolution {
}
