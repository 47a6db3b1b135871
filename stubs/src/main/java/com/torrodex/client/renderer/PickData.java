// Stand-in for the game client's PickData: only what the mod uses.
package com.torrodex.client.renderer;

public class PickData {
}
