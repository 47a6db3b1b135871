// Stand-in for the game client's DualQuaternionBuffer: only what the mod uses.
package com.torrodex.client.renderer;

public class DualQuaternionBuffer {
}
