// Stand-in for the game client's MindLogicCalculator: only what the mod uses.
package com.torrodex.client.renderer.gui;

public class MindLogicCalculator {
	private int maxNumberOfActions = 1;

	public int getMaxNumberOfActions() {
		return maxNumberOfActions;
	}
}
