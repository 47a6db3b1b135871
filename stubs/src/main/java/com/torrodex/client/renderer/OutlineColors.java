// Stand-in for the game client's OutlineColors: only what the mod uses.
package com.torrodex.client.renderer;

public class OutlineColors {
}
