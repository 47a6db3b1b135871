// Stand-in for the game client's FrameRate: only what the mod uses.
package com.torrodex.client.options.screenres;

public class FrameRate {
}
