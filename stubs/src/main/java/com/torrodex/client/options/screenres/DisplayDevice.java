// Stand-in for the game client's DisplayDevice: only what the mod uses.
package com.torrodex.client.options.screenres;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;

// The screen and the resolutions it offers. No LWJGL display is queried here (no natives);
// the desktop's modes come from AWT, or the window's default size when there is no screen.
public class DisplayDevice {
	protected DisplayResolution[] resolutions;

	public DisplayDevice() {
		if (GraphicsEnvironment.isHeadless()) {
			DisplayResolution r = new DisplayResolution(1280, 720);
			r.addRate(60);
			r.compile();
			resolutions = new DisplayResolution[] {r};
			return;
		}
		java.util.Map<String, DisplayResolution> byKey = new java.util.TreeMap<>();
		for (DisplayMode m : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayModes()) {
			DisplayResolution r = byKey.computeIfAbsent(m.getWidth() + "x" + m.getHeight(),
					k -> new DisplayResolution(m.getWidth(), m.getHeight()));
			r.addRate(m.getRefreshRate());
		}
		resolutions = byKey.values().toArray(new DisplayResolution[0]);
		java.util.Arrays.sort(resolutions);
		for (DisplayResolution r : resolutions) {
			r.compile();
		}
	}

	public DisplayResolution[] getResolutions() {
		return resolutions;
	}
}
