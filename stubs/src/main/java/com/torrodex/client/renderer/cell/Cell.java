// Stand-in for the game client's Cell: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class Cell {
}
