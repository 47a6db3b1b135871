// Stand-in for the game client's CellRenderable: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.PickableUnit;

public class CellRenderable extends PickableUnit {
}
