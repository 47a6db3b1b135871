// Stand-in for the game client's PlayerArmorBuilderComponent: only what the mod uses.
package com.torrodex.client.renderer.cell;

import java.util.ArrayList;
import java.util.List;

/** One worn piece: the texture names it paints onto the body texture. */
public class PlayerArmorBuilderComponent {
	private final List<String> textureList = new ArrayList<String>();

	public List<String> getTextureList() {
		return textureList;
	}
}
