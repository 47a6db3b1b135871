// Stand-in for the game client's Transform: only what the mod uses.
package com.torrodex.math;

public class Transform {
}
