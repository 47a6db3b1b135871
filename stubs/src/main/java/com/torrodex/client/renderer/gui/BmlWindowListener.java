// Stand-in for the game client's BmlWindowListener: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class BmlWindowListener {
	public void submit(BmlWindowComponent source, String buttonId) {
	}

	public void cancel(BmlWindowComponent source) {
	}
}
