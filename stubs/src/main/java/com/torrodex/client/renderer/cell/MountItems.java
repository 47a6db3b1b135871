// Stand-in for the game client's MountItems: only what the mod uses.
package com.torrodex.client.renderer.cell;

import java.util.ArrayList;
import java.util.List;

/** The gear a mount wears (saddle, barding, ...), refreshed each tick. */
public class MountItems {
	private final List<String> items = new ArrayList<String>();
	private int updates;

	public void updateItems() {
		updates++;
	}

	public List<String> getItems() {
		return items;
	}
}
