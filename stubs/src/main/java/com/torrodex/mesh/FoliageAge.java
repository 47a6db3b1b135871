// Stand-in for the game client's FoliageAge: only what the mod uses.
package com.torrodex.mesh;

public class FoliageAge {
}
