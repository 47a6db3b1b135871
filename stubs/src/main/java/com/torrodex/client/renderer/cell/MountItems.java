// Stand-in for the game client's MountItems: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class MountItems {
}
