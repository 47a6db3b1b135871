// Stand-in for the game client's Computer: only what the mod uses.
package com.torrodex.client.util;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Computer {
	private static final Logger logger = Logger.getLogger(Computer.class.getName());

	// Opens the address in the system browser; false when there is none to open it with.
	public static boolean openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not open " + url, e);
		}
		return false;
	}
}
