// Stand-in for the game client's Vector3f: only what the mod uses.
package com.torrodex.math;

public class Vector3f {
}
