// Stand-in for the game client's TargetWindow: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.cell.CreatureCellRenderable;

public class TargetWindow extends FlexComponent {
	public CreatureCellRenderable creature;

	public TargetWindow() {
		super("target window");
	}
}
