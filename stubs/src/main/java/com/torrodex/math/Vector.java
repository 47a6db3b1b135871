// Stand-in for the game client's Vector: only what the mod uses.
package com.torrodex.math;

public class Vector {
}
