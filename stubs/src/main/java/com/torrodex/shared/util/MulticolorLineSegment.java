// Stand-in for the game client's MulticolorLineSegment: only what the mod uses.
package com.torrodex.shared.util;

public class MulticolorLineSegment {
}
