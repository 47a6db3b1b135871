// Stand-in for the game client's BmlWindowComponent: only what the mod uses.
package com.torrodex.client.renderer.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A window built from BML text; the stand-in keeps the text and reads input values from it.
public class BmlWindowComponent extends WWindow {
	private static final Pattern INPUT = Pattern.compile("id\\s*=\\s*\"([^\"]*)\"\\s*;?\\s*text\\s*=\\s*\"([^\"]*)\"");

	private final String bml;
	private final BmlWindowListener listener;

	public BmlWindowComponent(String title, String bml, BmlWindowListener listener) {
		super(title);
		this.bml = bml;
		this.listener = listener;
	}

	public void setInitialSize(int width, int height, boolean centerX, boolean centerY, float relX, float relY) {
		int x = centerX ? (int) ((SCREEN_WIDTH - width) * relX) : this.x;
		int y = centerY ? (int) ((SCREEN_HEIGHT - height) * relY) : this.y;
		setLocation(x, y, width, height);
	}

	// The values of the window's id/text pairs, as the button press sends them.
	public Map<String, String> buildOutMap() {
		Map<String, String> out = new LinkedHashMap<>();
		Matcher m = INPUT.matcher(bml);
		while (m.find()) {
			out.put(m.group(1), m.group(2));
		}
		return out;
	}

	public void submit(String buttonId) {
		listener.submit(this, buttonId);
	}

	public void cancel() {
		listener.cancel(this);
	}
}
