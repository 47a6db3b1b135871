// Stand-in for the game client's Color: only what the mod uses.
package com.torrodex.client.renderer;

public class Color {
}
