// Stand-in for the game client's PickableUnit: only what the mod uses.
package com.torrodex.client.renderer;

public class PickableUnit {
}
