// Stand-in for the game client's MovementData: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class MovementData {
}
