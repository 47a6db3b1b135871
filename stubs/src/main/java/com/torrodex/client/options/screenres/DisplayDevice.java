// Stand-in for the game client's DisplayDevice: only what the mod uses.
package com.torrodex.client.options.screenres;

public class DisplayDevice {
}
