// Stand-in for the game client's PickData: only what the mod uses.
package com.torrodex.client.renderer;

import java.util.ArrayList;
import java.util.List;

public class PickData {
	private final List<String> text = new ArrayList<>();
	private final List<String> devText = new ArrayList<>();

	public void reset() {
		text.clear();
		devText.clear();
	}

	public void addText(String line) {
		text.add(line);
	}

	public void addDevText(String line) {
		devText.add(line);
	}

	public List<String> getText() {
		return text;
	}

	public List<String> getDevText() {
		return devText;
	}
}
