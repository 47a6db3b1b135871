// Stand-in for the game client's MaterialUtilities: only what the mod uses.
package com.torrodex.shared.util;

public class MaterialUtilities {
}
