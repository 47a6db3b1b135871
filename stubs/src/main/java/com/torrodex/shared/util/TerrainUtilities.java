// Stand-in for the game client's TerrainUtilities: only what the mod uses.
package com.torrodex.shared.util;

public class TerrainUtilities {
}
