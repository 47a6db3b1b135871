// Stand-in for the game client's profile manager: only what the mod uses.
package com.torrodex.client.settings;

import java.io.File;

// The player's profile folder; screenshots go to its screenshots folder.
public class ProfileManager {
	private final File screenshotDir;

	public ProfileManager(File profileDir) {
		this.screenshotDir = new File(profileDir, "screenshots");
	}

	public File getScreenshotFile() {
		screenshotDir.mkdirs();
		return new File(screenshotDir, "screenshot_" + System.currentTimeMillis() + ".png");
	}

	// Frame index of a numbered series, e.g. a timelapse.
	public File getScreenshotFileIncremental(long series, int index) {
		File dir = new File(screenshotDir, Long.toString(series));
		dir.mkdirs();
		return new File(dir, String.format("%d_%05d.png", series, index));
	}
}
